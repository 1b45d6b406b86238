package io.selbelix.mobile;

public final class R {
  public static final class mipmap {
    public static final int ic_launcher=0x7f020000;
    public static final int ic_launcher_round=0x7f020001;
  }

  public static final class drawable {
    public static final int nav_bell=0x7f010000;
    public static final int nav_gift=0x7f010001;
    public static final int nav_groups=0x7f010002;
    public static final int nav_home=0x7f010003;
    public static final int password_eye=0x7f010004;
    public static final int password_eye_off=0x7f010005;
    public static final int selbelix_icon_background=0x7f010006;
    public static final int selbelix_mark_foreground=0x7f010007;
    public static final int selbelix_mark_monochrome=0x7f010008;
  }

  public static final class style {
    public static final int SelbelixBaseTheme=0x7f030000;
    public static final int SelbelixTheme=0x7f030001;
  }
}
