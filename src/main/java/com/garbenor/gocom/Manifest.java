/*
 * Holds two permission name strings as constants in a nested permission class.
 */
package com.garbenor.gocom;

public final class Manifest { 
    public static final class permission { 
        public static final String MIPUSH_RECEIVE="com.garbenor.gocom.permission.MIPUSH_RECEIVE"; 
        public static final String gocom="baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.xbcx.gocom"; 
    } 
}
