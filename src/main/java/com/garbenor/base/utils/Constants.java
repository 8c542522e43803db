/*
 * Holds app-wide integer codes: a photo request code and numeric identifiers for several phone
 * makers.
 */
package com.garbenor.base.utils;

/**
 * 本类用于定义本应用的常用常量.<br>
 */
public class Constants {

    public static final int GETPHOTO = 998;
    //魅族
    public final static int MEIZU = 1011;
    //三星
    public static final int SAMSUNG =1013;
    //小米
    public static final int XIAOMI=1014;
    //华为
    public final static int HUAWEI=1017;

}
