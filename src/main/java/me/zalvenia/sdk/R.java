package me.zalvenia.sdk;

public final class R {
    public static final class string {

        public static final int app_name = 2131165312;
        public static final int gcm_defaultSenderId = 2131165332;
    }

    public static final class color {
        public static final int bobble_green = 2131427347;
    }
}
