package com.selrinex;

public final class R {

    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int black = 2131034145;

        public static int ic_launcher_background = 2131034219;

        public static int purple_200 = 2131034881;

        public static int purple_500 = 2131034882;

        public static int purple_700 = 2131034883;

        public static int teal_200 = 2131034896;

        public static int teal_700 = 2131034897;

        public static int white = 2131034902;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher_background = 2131165350;

        public static int ic_launcher_foreground = 2131165351;

        public static int ic_logo = 2131165352;

        public static int sm_logo = 2131165433;
    }

    public static final class id {
        private id() {
        }

        public static int btnAddWallet = 2131230817;

        public static int btnBuySubscription = 2131230818;

        public static int btnCreateAccount = 2131230819;

        public static int btnLogin = 2131230820;

        public static int btnSaveAiKey = 2131230821;

        public static int etGeminiApiKey = 2131230895;

        public static int etMobile = 2131230896;

        public static int etPassword = 2131230897;

        public static int ivLockIcon = 2131230947;

        public static int ivLogo = 2131230948;

        public static int rbAdmin = 2131231076;

        public static int rbAgent = 2131231077;

        public static int rgRole = 2131231081;

        public static int swRemember = 2131231144;

        public static int tvAiStatus = 2131231198;

        public static int tvAppTitle = 2131231199;

        public static int tvForgotPassword = 2131231200;

        public static int tvNewsHeading = 2131231201;

        public static int tvSelfRegister = 2131231202;

        public static int tvSubtitle = 2131231203;

        public static int tvTitle = 2131231204;
    }

    public static final class layout {
        private layout() {
        }

        public static int activity_ai_settings = 2131427356;

        public static int activity_login = 2131427357;

        public static int activity_subscription = 2131427358;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131558400;

        public static int ic_launcher_foreground = 2131558401;

        public static int ic_launcher_round = 2131558402;
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131755038;

        public static int gcm_defaultSenderId = 2131755088;

        public static int google_api_key = 2131755089;

        public static int google_app_id = 2131755090;

        public static int google_crash_reporting_api_key = 2131755091;

        public static int google_storage_bucket = 2131755092;

        public static int project_id = 2131755281;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_StockManager = 2131821173;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131951616;

        public static int data_extraction_rules = 2131951617;
    }
}
