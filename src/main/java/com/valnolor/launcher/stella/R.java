package com.valnolor.launcher.stella;

public final class R {
    public static final class array {
        public static final int bundled_in_assets=0x7f060003;
        public static final int bundled_in_lib=0x7f060002;
        public static final int bundled_libs=0x7f060004;
        public static final int extra=0x7f060005;
        public static final int qt_libs=0x7f060001;
        public static final int qt_sources=0x7f060000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class layout {
        public static final int splash=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int create_ambience_label=0x7f050001;
        public static final int fatal_error_msg=0x7f050008;
        public static final int limited_notifications_body=0x7f050005;
        public static final int limited_notifications_summary=0x7f050004;
        public static final int ministro_needed_msg=0x7f050007;
        public static final int ministro_not_found_msg=0x7f050006;
        public static final int notifications_disabled_body=0x7f050003;
        public static final int notifications_disabled_summary=0x7f050002;
    }
    public static final class xml {
        public static final int notification_service_legacy=0x7f040000;
    }
}
