package com.briridor.virtuososdk;

public final class R {
   public static final class attr {
		public static final int adSize = 0x7f01004f;
		public static final int adSizes = 0x7f010050;
		public static final int adUnitId = 0x7f010051;
	}
   
   public static final class drawable {	
	}
	
	public static final class color {
	}
	
	public static final class integer {
		public static final int google_play_services_version = 0x7f0e0007;
	}
	
	public static final class string {
		public static final int common_google_play_services_enable_button = 0x7f090028;
		public static final int common_google_play_services_enable_text = 0x7f090029;
		public static final int common_google_play_services_enable_title = 0x7f09002a;
		public static final int common_google_play_services_install_button = 0x7f09002b;
		public static final int common_google_play_services_install_title = 0x7f09002d;
		public static final int common_google_play_services_unknown_issue = 0x7f09002f;
		public static final int common_google_play_services_unsupported_text = 0x7f090030;
		public static final int common_google_play_services_update_button = 0x7f090031;
		public static final int common_google_play_services_update_text = 0x7f090032;
		public static final int common_google_play_services_update_title = 0x7f090033;
		public static final int common_signin_button_text = 0x7f090037;
		public static final int common_signin_button_text_long = 0x7f090038;
	}
	
	public static final class id {
		public static final int none = 0x7f110021;
		public static final int normal = 0x7f110025;
	}
	
	public static final class styleable {
		public static final int[] AdsAttrs = { 0x7f01004f, 0x7f010050, 0x7f010051 };
		public static final int AdsAttrs_adSize = 0;
		public static final int AdsAttrs_adSizes = 1;
		public static final int AdsAttrs_adUnitId = 2;
	}
}
