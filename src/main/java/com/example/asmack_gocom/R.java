package com.example.asmack_gocom;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class drawable {
        /**
         * 此应用程序Application的图标。
         */
        public static final int ic_launcher=0x7f0201c3;
    }

    /**
     * 包含应用程序使用的一些字符串和一些样式背景等资源 
     */
    public static final class string {

        /**
         * 应用程序Application的名称。
         */
        public static final int app_name=0x7f0600a9;
    }
    public static final class style {
        
        public static final int AppBaseTheme=0x7f08000b;

        /** Application theme. 
            All customizations that are NOT specific to a particular API-level can go here. 
         */
        public static final int AppTheme=0x7f08009a;
    }
}
