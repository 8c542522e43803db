/*
 * Persists app-wide settings in the private SharedPreferences file named by SP_APP, through
 * key-name constants and a pair of generic put/get helpers. String values are AES-encrypted on
 * write with a fixed key and decrypted on read, while booleans, floats, ints and longs are stored
 * as they are. Many settings have a plain key and an _encrypt twin. Writing the twin deletes the
 * plain entry, and reading prefers the twin but falls back to the plain key. Values stored only
 * under a plain key therefore stay readable until the twin is written.
 */
package com.garbenor.gocom;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garbenor.core.XApplication;
import com.garbenor.utils.Encrypter;

/**
 * All members are static and work on the single sp instance, which is created when the class is
 * initialized, so XApplication.getApplication() must already return the application before any
 * method here is called.
 */
public class SharedPreferenceManager {

    /**
     * Name of the private preferences file that sp and getSharedPreferences both open.
     */
    public final static String SP_APP = "Gocom";
    public final static String SP_CONFIG = "config";

    /**
     * Plain keys such as this one pair with an _encrypt twin: putSPValue on the twin clears the
     * plain entry, and getSPValue takes both names so it can fall back to the plain one.
     */
    public final static String KEY_LAST_LOGINIP = "lastloginip";
    public static final String KEY_LAST_LOGINIP_ENCRPT = "lastloginip_encrypt";
    public static final String KEY_AUTOCOMPLETETEXT = "autocompletetext";
    public static final String KEY_CHANNELFOLD = "channelfold";
    public static final String KEY_MOMENTID_COUNT = "momentidcount";
    public static final String KEY_ADDRESSBOOKS = "addressbooks";
    public static final String KEY_DOMAIN = "domain";
    public static final String KEY_IP = "ip";
    public static final String KEY_PORT = "port";
    public static final String KEY_MOMENT_MINID = "momentminid";
    public static final String KEY_MOMENT_MAXID = "momentmaxid";
    public static final String KEY_MOMENT_MAXTIMESTEMP = "momentmaxtimestemp";
    public static final String KEY_USER = "user";
    public static final String KEY_PWD = "pwd";
    public static final String KEY_PWD_MD5 = "pwd_md5";
    public static final String KEY_TRUENAME = "truename";
    public static final String KEY_RIGHTS = "rights";
    public static final String KEY_SPEAKERON = "sperkeron";
    public static final String KEY_SOURCEFROM = "sourcefrom";
    public static final String KEY_MOMENT_DOT = "momentdot";
    public static final String KEY_CHAT_BG = "chatbg";
    public static final String KEY_IMG_TRANSFER = "pictransfertype";

    public static final String KEY_LOCKPWD = "gesturePsw";
    public static final String KEY_HTTPANDPORT = "httpAndPort";
    public static final String IP_AND_HTTPSPORT = "ipandhttps";

    public static final String TOP_TIMESTAMP = "top_timestamp";

    public static final String KEY_ISGROUPCHECK = "isgroupcheck";
    public static final String KEY_ISAllCompanyCHECK = "isallcompanycheck";
    public static final String KEY_DOTRECEIVENOTIFY = "dontreceivenotify";

    public static final String KEY_RECEIVENOTIFY = "receivenotify";
    public static final String KEY_RECEIVESOUNDNOTIFY = "receivesoundnotify";
    public static final String KEY_RECEIVEVIBRATENOTIFY = "receivevibratenotify";

    public static final String KEY_TOPRECENTCHATID = "toprecentchatid";

    public static final String AT_SOMEBODY_MAP = "at_somebody_map";
    public static final String RANGETEXTID = "rangetextid";
    public static final String RANGETEXT = "rangetext";
    public static final String CUSTOM_URL = "custom_url";

    public static final String IFNOTFIRSTLOGIN = "ifnotfirstlogin";
    public static final String SEARCH_HISTORY="search_history";
    public static final String IFWHITEISOPEN = "ifwhiteisopen";
    public static final String EMOTION_TIMESTAMP="emotion_timestamp";

    public static final String FONTSIZES="fontsizes";

    public static final String KEYWORDS = "keywords";
    public static final String KEYWORDS_ENCRPT = "keywords_encrypt";

    public final static String IS_INTRANSIT = "intransit";//是否离开办公中
    public static final String IS_INTRANSIT_ENCRPT = "intransit_encrypt";//是否离开办公中
    public static final String SERVICE_NUMBER = "service_number";//服务号列表（群）
    public static final String ONCECHECKFLAG="once_check";//檢測app更新

    public static final String ADD_GROUP= "addgroup";//创建群开关
    public static final String ADD_MEMBER_CHECK= "add_member_check";//邀请群员验证开关
    public static final String OFFLINE_ADD_MEMBER_CHECK= "offline_add_member_check";//离线 邀请群员验证开关

    public static final String GET_BACKGROUNDTIME = "GET_BACKGROUNDTIME";//在线时间
    public static final String GET_ISBACKGROUND = "GET_ISBACKGROUND";//是否离开后台
    public static final String GET_ISLOCKED = "getislocked";//是否锁屏

    public static final String IS_WORKPALCE_OPENED = "is_workpalce_opened";//工作台是否开通
    public static final String KEY_HTTPANDPORT_ENCRPT = "httpAndPort_encrypt";//ip和端口
    public static final String ADD_GROUPMEMBER_ENCRPT = "addgroupmember_encrypt";//群设置
    public static final String ADD_GROUPMEMBER = "addgroupmember";//群设置
    public static final String ADD_MEMBER_CHECK_ENCRPT = "add_member_check_encrypt";//群设置
    public static final String OFFLINE_ADD_MEMBER_CHECK_ENCRPT = "offline_add_member_check_encrypt";//群设置
    public static final String ADD_GROUP_ENCRPT = "addgroup_encrypt";//群设置
    public static final String IFNOTFIRSTLOGIN_ENCPRT = "ifnotfirstlogin_encrypt";//是否登陆过
    public static final String KEY_ADDRESSBOOKS_ENCRPT = "addressbooks_encrypt";
    public static final String KEY_LOCKPWD_ENCRPT = "gesturePsw_encrypt";//手势密码
    public static final String IS_SSL_USED = "isSSlUsed";//加密服务器
    public static final String KEY_IP_ENCRPT = "ip_encrypt";//加密服务器
    public static final String TOKEN_ACCESSTOKEN = "accesstoken";
    public static final String TOKEN_HTTPTOKEN = "httptoken";
    public static final String TOKEN_REFRESHTOKEN = "refreshtoken";
    public static final String KEY_USER_ENCRYPT = "user_encrypt";//用户
    public static final String KEY_DOMAIN_ENCRPT = "domain_encrypt";//公司
    public static final String KEY_PWD_ENCRYPT = "pwd_encrypt";//密码
    public static final String KEY_PWD_MD5_ENCRYPT = "pwd_md5_encrpt";//密码
    public static final String KEY_TRUENAME_ENCRPT = "truename_encrypt";
    public static final String KEY_RIGHTS_ENCRPT = "rights_encrypt";//用户权限
    public static final String KEY_SOURCEFROM_ENCRPT = "sourcefrom_encrypt";//渠道
    public static final String KEY_CHAT_BG_ENCRPT = "chatbg_encrypt";//聊天背景
    public static final String KEY_AUTOCOMPLETETEXT_ENCRPT = "autocompletetext_encrypt";
    public static final String ROOMKEY = "roomkey";
    public static final String ROOMKEY_ENCRPT = "roomkey_encrypt";
    public static final String GROUP_ID_MAP = "group_id";//相关页面取id用
    public static final String WP_SHARING_URL = "wp_sharing_url";//工作圈地址
    public static final String WP_GRP_URL = "wp_grpsettings_url";//工作圈地址
    public static final String WP_TOOLS_URL = "wp_tools_url";//工作圈地址
    public static final String RANGETEXTID_ENCRPT = "rangetextid_encrypt";//范围文档id
    public static final String RANGETEXT_ENCRPT = "rangetext_encrypt";
    
    public static final String STUNIP = "webrtc_stunip";//STUN和TURN服务器
    public static final String STUNPORT = "webrtc_stunport";//STUN和TURN服务器
    public static final String TURNIP = "webrtc_turnip";//STUN和TURN服务器
    public static final String TURNPORT = "webrtc_turnport";//STUN和TURN服务器
    public static final String TURNUSER = "webrtc_turnuser";//STUN和TURN服务器
    public static final String TURNPSWD = "webrtc_turnpswd";//STUN和TURN服务器
    
    public static final String LANGUAGE_ENCRPT = "language_encrypt";//语言
    public static final String LANGUAGE = "language";//语言
    public static final String IMPORT_MSG_STATEID = "import_msg_stateid";//导入聊天记录用

    public static final String ZHIDE_URL = "zhide_url";

    public static final String IS_SHOWTIPS = "is_show_tips";//是否显示提醒时间

    public final static String IS_EARPHONE_RMODE = "is_earphone_mode";//是否是听筒模式
    public static final String CHANNELFILEURL = "channelfileurl";
    public static final String CHANNELFILEURL_ENCRPT = "channelfileurl_encrypt";
    public static final String SHAKECLEAR = "shakeclear";//摇一摇清屏
    public static final String LARGEPHOTOPATH = "largephotopath";
    public static final String LARGEPHOTOPATH_ENCRPT = "largephotopath_encrypt";
    public static final String LITE_APP_BADGE = "lite_app_badge";
    public static final String IFFROMCHANNEL = "iffromchannel";//是否从渠道进入
    public static final String IFFROMGROUP = "iffromgroup";//是否从群组过渡而来
    public static final String IFFROMGROUP_ENCRPT = "iffromgroup_encrypt";//是否从群组过渡而来
    public static final String IFWHITEISOPEN_ENCRPT = "ifwhiteisopen_encrypt";//白名单开关

    // 保存信息的sp(应用总配置信息)
    private static SharedPreferences sp = XApplication.getApplication().getSharedPreferences(SP_APP, Context.MODE_PRIVATE);

    /**
     * Returns a handle to the same file as sp, but obtained through the given context, which must
     * be non-null.
     */
    public static SharedPreferences getSharedPreferences(Context context) {

        return context.getSharedPreferences(SP_APP, Context.MODE_PRIVATE);

    }


    /**
     * Returns the instance built at class initialization rather than doing a fresh lookup.
     */
    public static SharedPreferences getSP() {
        //获取保存信息的sp(应用总配置信息)
        return sp;
    }


    /**
     * Dispatches on the runtime type of value, and each branch uses commit(), which writes
     * synchronously. Other types, for example Double or null, are skipped without any write, and
     * the method returns true in every case, including when encryption throws.
     */
    public static boolean putSPValue(String key, Object value) {

        if (value instanceof Boolean) {
            sp.edit().putBoolean(key, (Boolean) value).commit();
        } else if (value instanceof String) {
            // Every String is encrypted whatever the key, so a String saved under a plain key must
            // also be read back through getSPValue to be decrypted.
            try {
                sp.edit().putString(key,
                        Encrypter.encryptByAes("YOUR_AES_KEY_16B", (String) value)).commit();
                // 写入加密项后删除对应的未加密项
                if (key.contains("_encrypt")) {
                    // Example: key user_encrypt becomes user, so the plaintext KEY_USER entry is
                    // removed only after the encrypted value is committed; replace strips every
                    // occurrence of the suffix.
                    key = key.replace("_encrypt", "");
                    clearSp(key);
                }
            } catch (Exception e) {
                // If encryption throws, neither the write nor the removal of the plain entry
                // happens, so stored data is left unchanged.
                e.printStackTrace();
            }
        } else if (value instanceof Float) {
            // Non-String values go under key unchanged, and no paired entry is removed.
            sp.edit().putFloat(key, (Float) value).commit();
        } else if (value instanceof Integer) {
            sp.edit().putInt(key, (Integer) value).commit();
        } else if (value instanceof Long) {
            sp.edit().putLong(key, (Long) value).commit();
        }
        return true;

    }

    /**
     * The runtime type of defValue picks the getter, so it must match the type stored under key,
     * or the typed SharedPreferences getter throws ClassCastException. keyEncrt is consulted only
     * for Strings, other types read key alone, and a null or unsupported defValue returns null.
     */
    public static Object getSPValue(String keyEncrt, String key, Object defValue) {

        if (defValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defValue);
        } else if (defValue instanceof String) {
            String ss = null;
            // 优先读取加密项，读取失败或为空时回退到未加密项
            try {
                // When keyEncrt is absent, defValue itself is passed to decryptByAes; an
                // exception, or an empty or default result, sends the read to the plain key.
                ss = sp.getString(keyEncrt, (String) defValue);
                ss = Encrypter.decryptByAes("YOUR_AES_KEY_16B", ss);
                // Example: the twin holds encrypted "abc", so "abc" is returned at once; if
                // decryption yields "" or defValue instead, the plain key's value or defValue is
                // returned.
                if (TextUtils.isEmpty(ss) || ss.equals(defValue))
                    ss = sp.getString(key, (String) defValue);
                else
                    return ss;
            } catch (Exception e) {
                // Any failure in reading or decrypting the twin, including a ClassCastException
                // when keyEncrt holds a non-String, falls back to the plain entry; this fallback
                // read sits outside the try, so its own errors reach the caller.
                ss = sp.getString(key, (String) defValue);
            }
            return ss;
        } else if (defValue instanceof Float) {
            return sp.getFloat(key, (Float) defValue);
        } else if (defValue instanceof Integer) {
            return sp.getInt(key, (Integer) defValue);
        } else if (defValue instanceof Long) {
            return sp.getLong(key, (Long) defValue);
        }
        return null;
    }

    /**
     * 清除key
     */
    public static void clearSp(String key) {
        // Removes a single entry and commits synchronously; removing a key that is not present
        // leaves the file unchanged.
        sp.edit().remove(key).commit();
    }
}
