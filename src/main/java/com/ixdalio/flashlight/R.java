package com.ixdalio.flashlight;

public final class R {
	public static final class anim {
		public static final int fadein = 0x7f040000;
		public static final int fadeout = 0x7f040001;
	}
	public static final class array {
		public static final int prefMinsLabel = 0x7f070000;
		public static final int prefMinsValues = 0x7f070001;
	}
	public static final class attr {
	}
	public static final class drawable {
		public static final int autostartoff = 0x7f020000;
		public static final int autostarton = 0x7f020001;
		public static final int backmiddle = 0x7f020002;
		public static final int bat1 = 0x7f020003;
		public static final int bat10 = 0x7f020004;
		public static final int bat2 = 0x7f020005;
		public static final int bat3 = 0x7f020006;
		public static final int bat4 = 0x7f020007;
		public static final int bat5 = 0x7f020008;
		public static final int bat6 = 0x7f020009;
		public static final int bat7 = 0x7f02000a;
		public static final int bat8 = 0x7f02000b;
		public static final int bat9 = 0x7f02000c;
		public static final int bottomledon = 0x7f02000d;
		public static final int bottomnoled = 0x7f02000e;
		public static final int bottomscreenon = 0x7f02000f;
		public static final int close = 0x7f020010;
		public static final int facebook_icon = 0x7f020011;
		public static final int handanim1 = 0x7f020012;
		public static final int handanim2 = 0x7f020013;
		public static final int icon = 0x7f020014;
		public static final int menuplus = 0x7f020015;
		public static final int myseekbar = 0x7f020016;
		public static final int options = 0x7f020017;
		public static final int power_mask_pos = 0x7f020018;
		public static final int poweroff = 0x7f020019;
		public static final int poweron = 0x7f02001a;
		public static final int poweronscreen = 0x7f02001b;
		public static final int shakeoff = 0x7f02001c;
		public static final int shakeon = 0x7f02001d;
		public static final int slideright = 0x7f02001e;
		public static final int sliderleft = 0x7f02001f;
		public static final int sonoff = 0x7f020020;
		public static final int sonon = 0x7f020021;
		public static final int taboff = 0x7f020022;
		public static final int tabon = 0x7f020023;
		public static final int topoff = 0x7f020024;
		public static final int topon = 0x7f020025;
		public static final int widget = 0x7f020026;
	}
	public static final class id {
		public static final int LayoutScreenLight = 0x7f090019;
		public static final int adView = 0x7f090002;
		public static final int background = 0x7f090001;
		public static final int content = 0x7f09000f;
		public static final int handle = 0x7f09000e;
		public static final int icon = 0x7f090016;
		public static final int imageView1 = 0x7f09001a;
		public static final int imageViewWidget = 0x7f09001c;
		public static final int ivBtonOffScreen = 0x7f09001b;
		public static final int ivSwitchService = 0x7f090012;
		public static final int ivSwitchServiceStatus = 0x7f090011;
		public static final int ivauto = 0x7f09000c;
		public static final int ivbattery = 0x7f090005;
		public static final int ivblocdown = 0x7f090006;
		public static final int ivbloctop = 0x7f090004;
		public static final int ivmainbt = 0x7f090008;
		public static final int ivmoreapps = 0x7f090009;
		public static final int ivsettings = 0x7f09000a;
		public static final int ivsound = 0x7f09000b;
		public static final int ivswitch = 0x7f090007;
		public static final int label = 0x7f090017;
		public static final int layoutbloctop = 0x7f090003;
		public static final int previewTorch = 0x7f090000;
		public static final int sdrawer = 0x7f09000d;
		public static final int seekBar = 0x7f090013;
		public static final int shakeimge = 0x7f090010;
		public static final int spacer = 0x7f090018;
		public static final int tvHelpShake = 0x7f090014;
		public static final int webview = 0x7f090015;
	}
	public static final class layout {
		public static final int list_launcher = 0x7f030000;
		public static final int main = 0x7f030001;
		public static final int moreapp = 0x7f030002;
		public static final int row = 0x7f030003;
		public static final int screen_light = 0x7f030004;
		public static final int widget_layout = 0x7f030005;
	}
	public static final class raw {
		public static final int beep = 0x7f060000;
		public static final int click_off = 0x7f060001;
		public static final int click_on = 0x7f060002;
		public static final int shake = 0x7f060003;
		public static final int snd = 0x7f060004;
	}
	public static final class string {
		public static final int AUTOSTOPLED = 0x7f08001b;
		public static final int AUTOSTOPLED_SUM = 0x7f08001c;
		public static final int INTERVAL = 0x7f08001a;
		public static final int Max = 0x7f080010;
		public static final int Min = 0x7f08000f;
		public static final int ON_LOCK_SCREEN = 0x7f080016;
		public static final int REMINDER = 0x7f080017;
		public static final int REMINDER_SND = 0x7f080018;
		public static final int WAIT_MINS = 0x7f080019;
		public static final int app_name = 0x7f080012;
		public static final int cancel = 0x7f080001;
		public static final int close = 0x7f080004;
		public static final int error = 0x7f080005;
		public static final int fb_post_ok = 0x7f080008;
		public static final int help_shake = 0x7f080011;
		public static final int led_prob_contact = 0x7f080014;
		public static final int led_prob_info = 0x7f080015;
		public static final int led_prob_title = 0x7f080013;
		public static final int ok = 0x7f080003;
		public static final int post_fb = 0x7f080007;
		public static final int rating_accept = 0x7f08000e;
		public static final int rating_cancel = 0x7f08000d;
		public static final int rating_later = 0x7f08000c;
		public static final int rating_text = 0x7f08000b;
		public static final int rating_title = 0x7f08000a;
		public static final int send = 0x7f080009;
		public static final int share_app = 0x7f080006;
		public static final int wait = 0x7f080000;
		public static final int yes = 0x7f080002;
	}
	public static final class xml {
		public static final int prefs = 0x7f050000;
		public static final int widgetinfo = 0x7f050001;
	}
}
