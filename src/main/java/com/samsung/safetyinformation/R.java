package com.samsung.safetyinformation;

public final class R {
    public static final class attr {
    }
    public static final class id {
        public static final int webview = 0x7f050000;
    }
    public static final class layout {
        public static final int main = 0x7f020000;
    }
    public static final class string {
        public static final int app_name = 0x7f030000;
        public static final int settings_safetylegal_activity_loading = 0x7f030001;
        public static final int settings_safetylegal_activity_title = 0x7f030002;
        public static final int settings_safetylegal_title = 0x7f030003;
        public static final int settings_safetylegal_title_usa = 0x7f030004;
        public static final int warranty = 0x7f030005;
        public static final int settings_safetylegal_activity_unreachable = 0x7f030006;
        public static final int stms_appgroup = 0x7f030007;
    }
    public static final class style {
        public static final int ActionBarTheme = 0x7f040000;
        public static final int AppTheme = 0x7f040001;
    }
}
