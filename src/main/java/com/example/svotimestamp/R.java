package com.example.svotimestamp;

public final class R {

    public static final class drawable {
        public static int brightness = 2130968578;
        public static int calibrate = 2130968580;
        public static int cancelicon = 2130968581;
        public static int capture = 2130968582;
        public static int capture_checked = 2130968583;
        public static int capturetimer = 2130968584;
        public static int clock = 2130968586;
        public static int clock_checked = 2130968587;
        public static int detail_icon_schedule_ball = 2130968588;
        public static int ic_action_delete = 2130968589;
        public static int ic_action_flash_automatic = 2130968590;
        public static int ic_action_flash_off = 2130968591;
        public static int ic_action_flash_on = 2130968592;
        public static int ic_action_flash_torch = 2130968593;
        public static int ic_action_print = 2130968594;
        public static int ic_action_share = 2130968595;
        public static int ic_action_switch_camera1 = 2130968596;
        public static int ic_action_switch_camera1_checked = 2130968597;
        public static int ic_action_upload = 2130968598;
        public static int ic_action_upload_checked = 2130968599;
        public static int ic_action_view_as_grid = 2130968600;
        public static int ic_launcher_background = 2130968607;
        public static int ic_launcher_foreground = 2130968608;
        public static int ic_menu_gallery = 2130968610;
        public static int lock = 2130968614;
        public static int luopandi = 2130968615;
        public static int luopanzhen = 2130968616;
        public static int notify_panel_notification_icon_bg = 2130968635;
        public static int pause = 2130968640;
        public static int playbutton = 2130968642;
        public static int record = 2130968644;
        public static int recording = 2130968645;
        public static int reddot = 2130968646;
        public static int resume = 2130968647;
        public static int righticon = 2130968648;
        public static int svo_logo = 2130968652;
        public static int tag_btn = 2130968653;
        public static int text_btn = 2130968654;
        public static int timer_10 = 2130968655;
        public static int timer_2 = 2130968656;
        public static int timer_5 = 2130968657;
        public static int timer_no = 2130968658;
        public static int ts_camera_icon = 2130968659;
        public static int unlock = 2130968661;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131296261;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_SVOTimestamp = 2131361801;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;
        public static int file_paths = 2131492866;

        private xml() {
        }
    }

    private R() {
    }
}
