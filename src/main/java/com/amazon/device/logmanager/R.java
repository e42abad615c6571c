package com.amazon.device.logmanager;

public final class R {
    public static final class anim {
        public static final int delay_fade_anim=0x7f080000;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int apimageview=0x7f060009;
        public static final int apparentlayout=0x7f060007;
        public static final int approgressbar=0x7f06000a;
        public static final int apspinner_progressbar=0x7f060006;
        public static final int apwebview=0x7f060008;
        public static final int uploadLogs=0x7f060000;
        public static final int uploadLogsButton=0x7f060002;
        public static final int uploadLogsStatusTextView=0x7f060001;
        /**  ScrollView containing TextView displaying log upload steps progress 
         */
        public static final int uploadStepsScrollView=0x7f060004;
        /**  TextView to show the log uploading steps 
         */
        public static final int uploadStepsTextView=0x7f060005;
        public static final int uploadTagTextView=0x7f060003;
    }
    public static final class layout {
        public static final int activity_main=0x7f030000;
        public static final int apwebviewlayout=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int menu_settings=0x7f050003;
        public static final int permdesc_LogManager=0x7f050002;
        public static final int permlabel_LogManager=0x7f050001;
        public static final int press_me=0x7f050005;
        public static final int send_logs=0x7f050004;
        /**  Text indicating the upload tag used by the log uploader 
         */
        public static final int upload_tag=0x7f050006;
    }
    public static final class style {
        public static final int fullscreen=0x7f070000;
    }
    public static final class xml {
        public static final int sso_class_configuration=0x7f040001;
        public static final int sub_authenticator=0x7f040000;
    }
}
