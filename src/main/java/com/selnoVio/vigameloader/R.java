package com.selnoVio.vigameloader;

public final class R {
    public static final class drawable {

        public static final int shap_permission=0x7f060103;

        public static final int shap_permission2=0x7f060104;

        public static final int wb_permission_bottom=0x7f060166;

        public static final int wb_permission_close=0x7f060167;

        public static final int wb_permission_goopen=0x7f060168;

        public static final int wb_permission_item=0x7f060169;


        public static final int wb_permission_open=0x7f06016a;


        public static final int wb_permission_phone=0x7f06016b;


        public static final int wb_permission_radio1=0x7f06016c;


        public static final int wb_permission_radio2=0x7f06016d;


        public static final int wb_permission_sdcard=0x7f06016e;



    }
    public static final class id {

        public static final int btn_close=0x7f070049;


        public static final int btn_confirm=0x7f07004b;


        public static final int textView=0x7f070154;

        public static final int tv_path=0x7f07018c;

        public static final int tv_permission_phone=0x7f07018d;

        public static final int tv_permission_storage=0x7f07018e;

    }
    public static final class layout {

        public static final int activity_permission=0x7f09001c;

        public static final int activity_permission2=0x7f09001d;

    }

    public static final class style {

        public static final int WbPermissionDialog=0x7f0d011e;

    }
}
