package com.elvavia.hybridwebapp;

public final class R {
    private R() {}

    public static final class color {
        public static int buttonBackground = 2131034156;
        public static int colorAccent = 2131034164;
        public static int colorPrimary = 2131034165;
        public static int colorPrimaryDark = 2131034166;
        public static int toastBackground = 2131034487;
        public static int toastStroke = 2131034488;
        public static int toastText = 2131034489;
        public static int waitingViewBackground = 2131034492;
        public static int waitingWheelBackground = 2131034493;
        public static int waitingWheelBar = 2131034494;
        public static int waitingWheelStroke = 2131034495;

        private color() {}
    }

    public static final class dimen {
        public static int bonusRemoteMargin = 2131099731;
        public static int toastTopOffset = 2131100233;

        private dimen() {}
    }

    public static final class drawable {
        public static int bgd_round_button = 2131165271;
        public static int bgd_toast = 2131165272;
        public static int bgd_waitingwheel = 2131165273;
        public static int ic_arrow_back_other_web_24dp = 2131165310;
        public static int ic_play_arrow_white_24dp = 2131165331;
        public static int ic_settings_black_48dp = 2131165332;
        public static int ic_settings_white_24dp = 2131165333;
        public static int ic_trending_down_black_48dp = 2131165335;
        public static int logo_imm_darkgrey_red = 2131165336;
        public static int logo_imm_white_black = 2131165337;
        public static int logo_imm_white_red = 2131165338;

        private drawable() {}
    }

    public static final class id {
        public static int angularUrl = 2131296342;
        public static int applyButton = 2131296347;
        public static int backButton = 2131296357;
        public static int cancelButton = 2131296401;
        public static int centerContainer = 2131296408;
        public static int container = 2131296434;
        public static int dataEdit = 2131296456;
        public static int launchScreen = 2131296567;
        public static int paramEdit = 2131296676;
        public static int phenixUrl = 2131296688;
        public static int screenShotView = 2131297233;
        public static int testCrashButton = 2131297324;
        public static int text = 2131297329;
        public static int waitingView = 2131297383;
        public static int webView = 2131297385;

        private id() {}
    }

    public static final class layout {
        public static int activity_hybrid = 2131492893;
        public static int activity_other_web = 2131492894;
        public static int activity_settings = 2131492895;
        public static int data_view = 2131492899;
        public static int launch_screen = 2131492920;
        public static int param_view = 2131492980;
        public static int view_toast = 2131493144;
        public static int view_waiting = 2131493145;

        private layout() {}
    }

    public static final class string {
        public static int angularUrlField = 2131820609;
        public static int apply = 2131820612;
        public static int call = 2131820615;
        public static int callback = 2131820616;
        public static int callbackTitle = 2131820617;
        public static int cancel = 2131820618;
        public static int consoleMessageTemplate = 2131820645;
        public static int consoleMessageTitle = 2131820646;
        public static int crashlytics = 2131820649;
        public static int data = 2131820650;
        public static int downloadFailed = 2131820652;
        public static int emptyField = 2131820653;
        public static int hybrid_ok = 2131820670;
        public static int nativeActionNotFoundTitle = 2131820735;
        public static int notImplementedYet = 2131820737;
        public static int onlyOneDwlAtATime = 2131820741;
        public static int param = 2131820743;
        public static int pdfReaderVersionName = 2131820749;
        public static int phenixUrlField = 2131820754;
        public static int productNotDeclared = 2131820756;
        public static int restorationFailure = 2131821136;
        public static int restorationSuccess = 2131821137;
        public static int settings = 2131821139;
        public static int settingsWarnings = 2131821140;
        public static int testCrash = 2131821143;

        private string() {}
    }
}
