package io.selbelix.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
