package io.selbelix.mobile;

public final class R {
	public static final class drawable {
		public static final int nav_home = 2130771971;
		public static final int nav_gift = 2130771969;
		public static final int nav_groups = 2130771970;
		public static final int nav_bell = 2130771968;
		public static final int nav_person = 2130771972;
		public static final int nav_present = 2130771973;
		public static final int selbelix_icon_background = 2130771976;
		public static final int selbelix_mark_foreground = 2130771977;
		public static final int selbelix_mark_monochrome = 2130771978;
		public static final int password_eye = 2130771974;
		public static final int password_eye_off = 2130771975;
	}

	public static final class mipmap {
		public static final int ic_launcher = 2130837504;
		public static final int ic_launcher_round = 2130837505;
	}

	public static final class style {
		public static final int SelbelixTheme = 2130903041;
		public static final int SelbelixBaseTheme = 2130903040;
	}
}
