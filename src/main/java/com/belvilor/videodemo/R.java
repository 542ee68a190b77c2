package com.belvilor.videodemo;

public final class R {
    public static final class anim {
        public static final int bottom_appear = 0x7f050002;
        public static final int bottom_disappear = 0x7f050003;
        public static final int left_appear = 0x7f050011;
        public static final int left_disappear = 0x7f050012;
        public static final int right_appear = 0x7f05001b;
        public static final int right_disappear = 0x7f05001c;
        public static final int top_appear = 0x7f050028;
        public static final int top_disappear = 0x7f050029;
    }
    public static final class color {
        public static final int black = 0x7f0a001f;
        public static final int colorAccent = 0x7f0a003a;
        public static final int colorPrimary = 0x7f0a003b;
        public static final int colorPrimaryDark = 0x7f0a003c;
        public static final int common_cover_light = 0x7f0a0040;
        public static final int darker_gray = 0x7f0a0055;
        public static final int transparent = 0x7f0a00af;
        public static final int white = 0x7f0a00b4;
    }
    public static final class dimen {
        public static final int activity_bottom_height = 0x7f070052;
        public static final int activity_horizontal_margin = 0x7f070004;
        public static final int activity_mainbtn_size = 0x7f070053;
        public static final int activity_vertical_margin = 0x7f070010;
        public static final int activity_video_bar_size = 0x7f070055;
        public static final int fab_margin = 0x7f07006f;
    }
    public static final class drawable {
        public static final int fullscreen = 0x7f0200db;
        public static final int fullscreen_exit = 0x7f0200dc;
        public static final int seekbar_small_progress = 0x7f02020b;
        public static final int seekbar_small_thumb = 0x7f02020c;
        public static final int sel_common_image_btn = 0x7f02020d;
        public static final int video_btn_back = 0x7f020251;
        public static final int video_btn_pause = 0x7f020252;
        public static final int video_btn_play = 0x7f020253;
        public static final int video_icon_volume = 0x7f020256;
        public static final int video_icon_volume_nor = 0x7f020257;
        public static final int video_icon_volume_pre = 0x7f020258;
        public static final int video_seekbar_bg = 0x7f02025a;
        public static final int video_seekbar_progress = 0x7f02025b;
        public static final int video_seekbar_thumb = 0x7f02025c;
        public static final int video_thumb_small = 0x7f02025d;
        public static final int video_thumb_volume = 0x7f02025e;
        public static final int vod_play_seekbar = 0x7f02025f;
    }
    public static final class id {
        public static final int bottom_layout = 0x7f0b03f6;
        public static final int button_fullscreen = 0x7f0b03fd;
        public static final int center_layout = 0x7f0b03f5;
        public static final int image_volume = 0x7f0b03f3;
        public static final int layout_top = 0x7f0b0129;
        public static final int left_layout = 0x7f0b03f1;
        public static final int player_btn_play = 0x7f0b03f8;
        public static final int right_layout = 0x7f0b03f4;
        public static final int top_layout = 0x7f0b03ee;
        public static final int top_relative = 0x7f0b01e1;
        public static final int video_back_btn = 0x7f0b03f0;
        public static final int video_holder = 0x7f0b03ec;
        public static final int video_title_text = 0x7f0b03ef;
        public static final int video_view = 0x7f0b03ed;
        public static final int view_video_play_webview = 0x7f0b01e2;
        public static final int vod_video_ctrl_layout = 0x7f0b03f7;
        public static final int vod_video_duration_tv = 0x7f0b03fb;
        public static final int vod_video_progress_layout = 0x7f0b03f9;
        public static final int vod_video_progress_tv = 0x7f0b03fa;
        public static final int vod_video_seekbar = 0x7f0b03fc;
        public static final int vod_volume_seekbar = 0x7f0b03f2;
    }
    public static final class layout {
        public static final int activity_video_main = 0x7f040051;
        public static final int content_main = 0x7f040080;
        public static final int view_video_play = 0x7f040102;
    }
    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }
    public static final class string {
        public static final int action_settings = 0x7f0d000b;
        public static final int app_name = 0x7f0d0011;
    }
    public static final class style {
        public static final int app_theme = 0x7f080020;
    }
}
