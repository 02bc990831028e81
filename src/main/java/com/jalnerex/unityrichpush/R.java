package com.jalnerex.unityrichpush;

public final class R {
    public static final class xml {
        public static final int shareimagepaths = 2131099648;
    }
    public static final class string {
        public static final int app_name = 2131165312;

        public static final int endpoint =2131165329;
    }
    public static final class drawable
    {
        public static final int large_icon = 2130837840;
        public static final int notif_cancel = 2130837870;
        public static final int notif_go = 2130837871;
        public static final int small_icon = 2130837927;
    }
}
