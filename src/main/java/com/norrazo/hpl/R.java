package com.norrazo.hpl;

public final class R {
    private R() {}

    public static final class attr {
        public static int JV_autoReCenterButton = 2130903040;
        public static int JV_backgroundColor = 2130903041;
        public static int JV_backgroundSizeRatio = 2130903042;
        public static int JV_borderAlpha = 2130903043;
        public static int JV_borderColor = 2130903044;
        public static int JV_borderWidth = 2130903045;
        public static int JV_buttonColor = 2130903046;
        public static int JV_buttonDirection = 2130903047;
        public static int JV_buttonImage = 2130903048;
        public static int JV_buttonSizeRatio = 2130903049;
        public static int JV_buttonStickToBorder = 2130903050;
        public static int JV_enabled = 2130903051;
        public static int JV_fixedCenter = 2130903052;

        private attr() {}
    }

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131034896;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165347;
        public static int ic_launcher_foreground = 2131165348;

        private drawable() {}
    }

    public static final class id {
        public static int btnMenu = 2131230826;
        public static int btnSelect = 2131230827;
        public static int btnStart = 2131230828;
        public static int btnState1 = 2131230829;
        public static int btnState2 = 2131230830;
        public static int btnState3 = 2131230831;
        public static int btnState4 = 2131230832;
        public static int btnqiehuan = 2131230833;
        public static int circleView = 2131230850;
        public static int containerView = 2131230862;
        public static int imageView = 2131230959;
        public static int imageview1 = 2131230960;
        public static int imageview2 = 2131230961;
        public static int imageview3 = 2131230962;
        public static int imageview4 = 2131230963;
        public static int joystickView = 2131230972;
        public static int menuView = 2131231012;
        public static int myLayout = 2131231047;
        public static int recyclerView = 2131231109;
        public static int textView = 2131231200;
        public static int toolbar = 2131231215;
        public static int webview = 2131231242;

        private id() {}
    }

    public static final class layout {
        public static int activity_app_set = 2131427356;
        public static int activity_file_manager = 2131427357;
        public static int activity_main = 2131427358;
        public static int activity_states = 2131427359;
        public static int item_game = 2131427379;

        private layout() {}
    }

    public static final class mipmap {
        public static int banben = 2131558400;
        public static int btn_ss = 2131558401;
        public static int close = 2131558402;
        public static int fanhui = 2131558403;
        public static int fenxiang = 2131558404;
        public static int ic_launcher = 2131558405;
        public static int joystick = 2131558406;
        public static int shuoming = 2131558407;
        public static int tousujianyi = 2131558408;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {}
    }

    public static final class style {
        public static int Base_Theme_Emugame = 2131755097;
        public static int Theme_Emugame = 2131755560;

        private style() {}
    }

    public static final class styleable {
        public static int JoystickView_JV_autoReCenterButton;
        public static int JoystickView_JV_backgroundColor = 1;
        public static int JoystickView_JV_backgroundSizeRatio = 2;
        public static int JoystickView_JV_borderAlpha = 3;
        public static int JoystickView_JV_borderColor = 4;
        public static int JoystickView_JV_borderWidth = 5;
        public static int JoystickView_JV_buttonColor = 6;
        public static int JoystickView_JV_buttonDirection = 7;
        public static int JoystickView_JV_buttonImage = 8;
        public static int JoystickView_JV_buttonSizeRatio = 9;
        public static int JoystickView_JV_buttonStickToBorder = 10;
        public static int JoystickView_JV_enabled = 11;
        public static int JoystickView_JV_fixedCenter = 12;
        public static int[] JoystickView = {2130903040, 2130903041, 2130903042, 2130903043, 2130903044, 2130903045,
                2130903046, 2130903047, 2130903048, 2130903049, 2130903050, 2130903051, 2130903052};

        private styleable() {}
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {}
    }
}
