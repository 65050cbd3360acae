package com.teltario.commonui;

public final class R {
	public static final class attr {
		public static final int darkStyle = 0x7f010003;
	}
	public static final class color {
		public static final int asus_commonui_list_background_color = 0x7f0c0018;
		public static final int blue = 0x7f0c0008;
		public static final int circle_background = 0x7f0c0001;
		public static final int date_picker_text_normal = 0x7f0c000c;
		public static final int numbers_text_color = 0x7f0c0006;
		public static final int transparent_black = 0x7f0c0007;
		public static final int white = 0x7f0c0000;
	}
	public static final class dimen {
		public static final int asus_commonui_min_lock = 0x7f090004;
		public static final int asus_commonui_min_swipe = 0x7f090002;
		public static final int asus_commonui_min_vert = 0x7f090003;
		public static final int date_picker_view_animator_height = 0x7f090013;
		public static final int day_number_select_circle_radius = 0x7f090017;
		public static final int day_number_size = 0x7f09001e;
		public static final int month_day_label_text_size = 0x7f090016;
		public static final int month_label_size = 0x7f09001d;
		public static final int month_list_item_header_height = 0x7f090015;
		public static final int month_select_circle_radius = 0x7f090018;
	}
	public static final class drawable {
		public static final int asus_commonui_ic_clear_dark = 0x7f020018;
		public static final int asus_commonui_ic_clear_light = 0x7f020019;
		public static final int asus_commonui_textfield_clearable_selector_dark =  		0x7f020032;
		public static final int asus_commonui_textfield_clearable_selector_full_dark =  0x7f020033;
		public static final int asus_commonui_textfield_clearable_selector_full_light = 0x7f020034;
		public static final int asus_commonui_textfield_clearable_selector_light = 		0x7f020035;
		public static final int asus_commonui_textfield_clearable_selector_right_focused_dark =  0x7f020036;
		public static final int asus_commonui_textfield_clearable_selector_right_focused_light = 0x7f020037;
	}
	public static final class id {
		public static final int asus_commonui_swipe_text = 0x7f100055;
		public static final int drag_list_item_image = 0x7f1000ae;
	}
	public static final class integer {
		public static final int asus_commonui_dismiss_animation_duration = 0x7f0b0005;
		public static final int asus_commonui_escape_animation_duration = 0x7f0b0001;
		public static final int asus_commonui_max_dismiss_velocity = 0x7f0b0003;
		public static final int asus_commonui_max_escape_animation_duration = 0x7f0b0002;
		public static final int asus_commonui_snap_animation_duration = 0x7f0b0004;
		public static final int asus_commonui_swipe_escape_velocity = 0x7f0b0000;
		public static final int asus_commonui_swipe_scroll_slop = 0x7f0b0006;
	}
	public static final class layout {
		public static final int asus_commonui_swipe_to_refresh = 0x7f040012;
	}
	public static final class string {
		public static final int asus_commonui_privacy_policy_url  = 0x7f0700a1;
		public static final int asus_commonui_terms_of_use_notice_url = 0x7f07009f;
		public static final int day_of_week_label_typeface = 0x7f07009c;
		public static final int item_is_selected = 0x7f070096;
		public static final int sans_serif = 0x7f07009b;
	}
	public static final class styleable {
		public static final int[] ButteryProgressBar={ 						0x7f010000, 0x7f010001, 0x7f010002 };
		public static final int[] ClearableEditTextLayout={ 0x7f010003 };
	}
}
