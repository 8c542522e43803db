/*
 * Extends the Smack XMPP connection with a request/reply protocol built from custom packet classes
 * (Sys, Sec, Msg, Grp, Org, Biz, Talk, Whitelist, Adb, LiteApp and others). Each one carries an
 * attribute map that a method fills before sending. Most blocking calls share one sequence:
 * register a PacketCollector with a filter on the packet class and often its type attribute, send,
 * wait up to the reply timeout with nextResult, pass the reply to checkResult, and cancel the
 * collector in finally. login is the call that fills this connection's HTTP, HTTPS and AS
 * endpoints and the static http token, blog URL and offline file size, and it saves tokens and
 * STUN/TURN settings through SharedPreferenceManager. sendMessage later reads mHttpIp, the ports
 * and the stored SSL flag to build the file server address, so it depends on login having run
 * first. Some calls only send and never read a reply, some swallow failures and return null, and
 * others let XMPPException reach the caller.
 */
package com.garbenor.gocom.improtocol;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.garbenor.base.utils.CommonUtils;
import com.garbenor.core.VersionManager;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.adapter.RecentChatAdapter;
import com.garbenor.gocom.im.GCIMSystem;
import com.garbenor.gocom.im.GCMessage;
import com.garbenor.gocom.im.GCUserBaseInfoProvider;
import com.garbenor.gocom.im.GoComIMConfig;
import com.garbenor.gocom.im.RecentChat;
import com.garbenor.im.XMessage;
import com.garbenor.im.messageviewprovider.ReplyModel;
import com.garbenor.im.messageviewprovider.TextViewLeftProvider;
import com.garbenor.recentchatprovider.ActivityType;
import com.garbenor.utils.Encrypter;
import com.garbenor.utils.StringUitls;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.proxy.DirectSocketFactory;
import org.jivesoftware.smack.util.AttributeHelper;

public class GoComConnection extends XMPPConnection {

	/**
	 * Reusable filters that match any packet of the given class whatever its type attribute, so
	 * the methods using them take the first Sys, Sec or Org packet that arrives after their
	 * collector is registered as the reply.
	 */
	private PacketTypeFilter mSysFilter = new PacketTypeFilter(Sys.class);
	private PacketTypeFilter mSecFilter = new PacketTypeFilter(Sec.class);
	private PacketTypeFilter mOrgFilter = new PacketTypeFilter(Org.class);
	private final Context mContext;
	static{
		// Registers a parser with Smack's ProviderManager for each custom root element name when
		// the class is loaded, before any connection exists, so incoming stanzas with these names
		// become the protocol's packet objects that the collectors below cast to; an element name
		// missing from this list is not parsed by these providers.
		ProviderManager.getInstance().addPacketProvider("sys", new SysPacketProvider());
		ProviderManager.getInstance().addPacketProvider("org", new OrgPacketProvider());
		ProviderManager.getInstance().addPacketProvider("grp", new GrpPacketProvider());
		ProviderManager.getInstance().addPacketProvider("msg", new MsgPacketProvider());
		ProviderManager.getInstance().addPacketProvider("pkg", new PkgPacketProvider());
		ProviderManager.getInstance().addPacketProvider("adb", new AdbPacketProvider());
		ProviderManager.getInstance().addPacketProvider("whitelist", new WhitelistPacketProvider());
		ProviderManager.getInstance().addPacketProvider("post", new PostPacketProvider());
		ProviderManager.getInstance().addPacketProvider("news", new NewsPacketProvider());
		ProviderManager.getInstance().addPacketProvider("sysmsg", new SysmsgPacketProvider());
		ProviderManager.getInstance().addPacketProvider("trs", new TrsPacketProvider());
		ProviderManager.getInstance().addPacketProvider("ack", new AckPacketProvider());
		ProviderManager.getInstance().addPacketProvider("talks", new TalksPacketProvider());
		ProviderManager.getInstance().addPacketProvider("va", new VAPacketProvider());
		ProviderManager.getInstance().addPacketProvider("sec", new SecPacketProvider());
		ProviderManager.getInstance().addPacketProvider("biz", new BizPacketProvider());
		ProviderManager.getInstance().addPacketProvider("blog", new BlogPacketProvider());
		ProviderManager.getInstance().addPacketProvider("liteapp", new LiteAppPacketProvider());
	}
	
	/**
	 * Endpoint and identity fields that login fills from the server reply; they stay null or zero
	 * until a login succeeds, and the getters below and sendMessage read them directly.
	 */
	private String mUser;
	private String mHttpIp;
	private int mHttpPort;
	private int mHttpsPort;
	private String mAsIp;
	private int mAsPort;
	private String mTrueName;
	/**
	 * Shared by every instance and read or written only through the synchronized static accessors
	 * below, which lock the class object; login sets it from the httptoken attribute.
	 */
	private static String httpToken;
	private SharedPreferences sp;
	/**
	 * Single shared formatter for the datetime attribute of outgoing chat packets, using the
	 * pattern year-month-day hour:minute:second in the device's default locale.
	 */
	public static SimpleDateFormat DF_MSGTIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
	/**
	 * Sent as msgtype for single-chat text, photo, voice and video messages and for non-BIZ_*
	 * service-number text in sendMessage; it is a public mutable field, so changing it changes all
	 * of those packets at once.
	 */
	public String MSGTYPE = "text";
	/**
	 * Static host:port string written by setHttpAndPort during login; it stays null until the
	 * first successful login in the process.
	 */
	public static String httpAndPort = null;
	private String sourcrFrom;
	/**
	 * Base URL for the work-world service, built during login with an http or https scheme
	 * depending on the sslused flag in the login reply.
	 */
	private static String blogIpPort;
	/**
	 * Keeps the context for reading the device identifier during login, opens the private
	 * preferences file named Gocom, and turns the Smack logger off by setting its level to OFF, so
	 * packet traffic is not written to the log.
	 */
	public GoComConnection(ConnectionConfiguration config,Context context) {
		super(config);
		mContext = context;
		sp = XApplication.getApplication().getSharedPreferences("Gocom", Context.MODE_PRIVATE);
		
		logger = Logger.getLogger("SMACK");
		logger.setLevel(Level.OFF);

	}
	/**
	 * Both accessors are static synchronized, so reads and writes of the shared token are
	 * serialized on the class, across all connection instances.
	 */
	public static synchronized String getHttpToken() {
		return httpToken;
	}
	public static synchronized void setHttpToken(String token) {
		GoComConnection.httpToken = token;
	}
	/**
	 * Sends a Sys packet of type challenge with the device attributes and returns the first Sys
	 * packet received within the reply timeout; checkResult turns a timeout (null) or a reply for
	 * which isResultAttrNo holds into an XMPPException.
	 */
	public Sys challenge() throws XMPPException{
		Sys sys = new Sys();
		sys.mAttris.addAttribute("type", "challenge");
		sys.addDeviceAttribute();
		
		// The collector is registered before sendPacket so a reply that arrives immediately is
		// still captured; cancel in finally unregisters it even when checkResult throws, so
		// collectors do not pile up on the connection.
		PacketCollector collector = createPacketCollector(mSysFilter);
		try{
			sendPacket(sys);
			Sys r = (Sys)collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
			checkResult(r);
			return r;
		}finally{
			collector.cancel();
		}
	}
	
	/**
	 * Sends the client's key and iv in a Sec packet and copies the key and iv attributes of the
	 * Sec reply into the reply's own setters before returning it, so callers read the server
	 * values through the Sec object rather than its attribute map.
	 */
	public Sec challengeRSA(String encryptKey,String encryptIv) throws XMPPException{
		Sec sec = new Sec();
		sec.mAttris.addAttribute("key",encryptKey);
		sec.mAttris.addAttribute("iv",encryptIv);
		
		PacketCollector collector = createPacketCollector(mSecFilter);
		try{
			sendPacket(sec);
			Sec r  = (Sec)collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
			checkResult(r);
			
			String key = r.mAttris.getAttributeValue("key");
			String iv = r.mAttris.getAttributeValue("iv");
			r.setKey(key);
			r.setIv(iv);
			return r;
		}finally{
			collector.cancel();
		}
	}
	
	/**
	 * Returns the reply only when isResultAttrOk holds; a reply that passes checkResult but is not
	 * marked ok yields null, so callers must handle both a null result and an exception.
	 */
	public Sys getGoComServer() throws XMPPException{
		Sys sys = new Sys();
		sys.mAttris.addAttribute("type", "getgocomserver");
		sys.addDeviceAttribute();
		
		PacketCollector collector = createPacketCollector(mSysFilter);
		try{
			
			sendPacket(sys);
			Sys r = (Sys)collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
			checkResult(r);
			if(r.isResultAttrOk()){
				return r;
			}else{
				return null;
			}
		}finally{
			collector.cancel();
		}
	}
	
	/**
	 * Registers a push channel id for the local user without waiting for a reply; any send failure
	 * is printed and swallowed, so the caller never learns whether the server received it.
	 */
	public void sendBaiduChannelId(String channelId) {
		Sys sys = new Sys();
		sys.mAttris.addAttribute("type", "pushtoken");
		sys.mAttris.addAttribute("userid", GCApplication.getLocalUser());
		sys.mAttris.addAttribute("brand", "baidu");
		sys.mAttris.addAttribute("baidutoken", channelId);
		try {
			sendPacket(sys);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Same as the previous method, but the brand comes from CommonUtils.getPhoneBrand and the
	 * token is sent under otherpushtoken; it does not wait and swallows send errors the same way.
	 */
	public void sendMobileToken(String otherpushtoken) {
		Sys sys = new Sys();
		sys.mAttris.addAttribute("type", "pushtoken");
		sys.mAttris.addAttribute("userid", GCApplication.getLocalUser());
		sys.mAttris.addAttribute("brand",CommonUtils.getPhoneBrand());
		sys.mAttris.addAttribute("otherpushtoken", otherpushtoken);
		try {
			sendPacket(sys);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces the standard XMPP login with a Sys login exchange. An empty password switches to
	 * token login with the stored access token; otherwise accesstoken is sent empty. On success it
	 * records the endpoints, tokens and media settings the rest of the class relies on, so
	 * sendMessage and the endpoint getters are meaningful only after it returns. It is
	 * synchronized on the connection, so two logins on one instance cannot interleave.
	 */
	@Override
	public synchronized void login(String username, String password, String resource)
			throws XMPPException {
		
		Sys sys = new Sys();
		sys.mAttris.addAttribute("type", "login");
		sys.mAttris.addAttribute("password", password);
		sys.mAttris.addAttribute("pushtoken", "");
		sys.mAttris.addAttribute("userid", username);
		sys.mAttris.addAttribute("clientversion", VersionManager.getVersionManager().getNow_version());
		// The device attributes come from Sys.addDeviceAttribute, and model, OS version and brand
		// are added as separate attributes; deviceid is the identifier CommonUtils reads through
		// the context kept by the constructor.
		sys.addDeviceAttribute();
		sys.mAttris.addAttribute("model", Build.MODEL);
		sys.mAttris.addAttribute("version", Build.VERSION.RELEASE);
		sys.mAttris.addAttribute("brand", CommonUtils.getPhoneBrand());
		String imei  =  CommonUtils.getDeviceIMEI(mContext);
		sys.mAttris.addAttribute("deviceid",imei);
		// Precondition: password must not be null, since equals is called on it directly. An empty
		// string selects token login with the accesstoken saved by an earlier successful login,
		// read with an empty default.
		if(password.equals("")){
			String accesstoken = (String) SharedPreferenceManager.getSPValue("accesstoken", "", "");
			sys.mAttris.addAttribute("accesstoken", accesstoken);
		}else{
			sys.mAttris.addAttribute("accesstoken","");
		}
		
		PacketCollector collector = createPacketCollector(mSysFilter);
		try{
			sendPacket(sys);
			Sys r = (Sys)collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
			// nextResult returns null when no Sys packet arrives within the timeout, and that case
			// is reported here as an exception instead of through checkResult.
			if(r == null){
				throw new XMPPException("No response from the server.");
			}
			// Any reply not marked ok fails the login, which is stricter than checkResult, where
			// only isResultAttrNo rejects. A non-empty reason is prefixed with
			// StringUitls.splitString before it becomes the exception message; an empty or missing
			// reason is passed on unchanged.
			if(!r.isResultAttrOk()){
				String reason = r.mAttris.getAttributeValue("reason");
				
				if(!TextUtils.isEmpty(reason)){
					reason = StringUitls.splitString + reason;
				}
				throw new XMPPException(reason);
			}
			
			// Resets the static GCIMSystem.unreadMessageRunnerFinish flag to false only after the
			// server has accepted the login.
			GCIMSystem.unreadMessageRunnerFinish = false;
			GoComIMConfig config = GCApplication.getGoComIMConfig();
			// Resolves the configured server host through DirectSocketFactory.mapIp and falls back
			// to the configured value when there is no mapping; this ip replaces any endpoint that
			// the server reports as local.
			String ip = DirectSocketFactory.mapIp.get(config.getIP());
			if(TextUtils.isEmpty(ip)){
				ip = config.getIP();
			}
			
			
			String accesstoken = r.mAttris.getAttributeValue("accesstoken");
			String refreshtoken = r.mAttris.getAttributeValue("refreshtoken");
			String httptoken = r.mAttris.getAttributeValue("httptoken");
			// The three tokens are saved before any endpoint is parsed, so they are already stored
			// even if a later parseInt throws and the login fails.
			SharedPreferenceManager.putSPValue("accesstoken",accesstoken);
			SharedPreferenceManager.putSPValue("refreshtoken", refreshtoken);
			SharedPreferenceManager.putSPValue("httptoken", httptoken);
			
			mHttpIp= r.mAttris.getAttributeValue("httpip");
			// A server value of local means the host the client connected to: for example httpip
			// local, configured host h and no mapping give mHttpIp h. The same rule is applied to
			// asip below.
			if(mHttpIp.equals("local")){
				mHttpIp = ip;
			}
			// parseInt throws NumberFormatException on a missing or non-numeric httpport; that
			// exception is unchecked, so it leaves login directly rather than as an XMPPException,
			// after the tokens above are already saved.
			mHttpPort = Integer.parseInt(r.mAttris.getAttributeValue("httpport"));
			// Sets the static httpAndPort and saves the same host:port string under
			// httpAndPort_encrypt, e.g. host h and port 8080 give h:8080.
			setHttpAndPort(mHttpIp, mHttpPort);
			
			SharedPreferenceManager.putSPValue("httpAndPort_encrypt", mHttpIp+":"+mHttpPort);
			mAsIp = r.mAttris.getAttributeValue("asip");
			if(mAsIp.equals("local")){
				mAsIp = ip;
			}
			mAsPort = Integer.parseInt(r.mAttris.getAttributeValue("asport"));
			mTrueName = r.mAttris.getAttributeValue("truename");
			sourcrFrom = r.mAttris.getAttributeValue("sourcefrom");
			SharedPreferenceManager.putSPValue("truename_encrypt", mTrueName);
			SharedPreferenceManager.putSPValue("sourcefrom_encrypt", sourcrFrom.toLowerCase());
			// mUser is assigned only at this point in a successful login; until then getUser falls
			// back to the configured username.
			mUser = username;
			// The STUN and TURN settings from the reply are saved under webrtc_ keys as received,
			// including null when an attribute is absent.
			SharedPreferenceManager.putSPValue("webrtc_stunip", r.mAttris.getAttributeValue("stunip"));
			SharedPreferenceManager.putSPValue("webrtc_stunport", r.mAttris.getAttributeValue("stunport"));
			SharedPreferenceManager.putSPValue("webrtc_turnip", r.mAttris.getAttributeValue("turnip"));
			SharedPreferenceManager.putSPValue("webrtc_turnport", r.mAttris.getAttributeValue("turnport"));
			SharedPreferenceManager.putSPValue("webrtc_turnuser", r.mAttris.getAttributeValue("turnuser"));
			SharedPreferenceManager.putSPValue("webrtc_turnpswd", r.mAttris.getAttributeValue("turnpswd"));
			
			String sHttpPort = r.mAttris.getAttributeValue("shttpport");
			// shttpport is optional: when it is empty, mHttpsPort keeps its previous value, which
			// is 0 on a new connection, and the ipandhttps value saved below then ends in :0.
			if (!TextUtils.isEmpty(sHttpPort)) {
				mHttpsPort = Integer.parseInt(sHttpPort);
			}
			
			/**是否开启ssl加密**/
			String sSlServer = r.mAttris.getAttributeValue("sslused");
			// Built before the SSL branch from the resolved http host and the https port, e.g. h
			// and 8443 give h:8443.
			String httpsport = mHttpIp+":"+mHttpsPort;
			if("true".equals(sSlServer)){
				blogIpPort = "https://"+r.mAttris.getAttributeValue("sworkworld");
			}else{
				blogIpPort = "http://"+r.mAttris.getAttributeValue("workworld");
			}
			// Written to the static field and then passed through its setter, which assigns the
			// same field again; readers use getOfflineFileSize.
			offlineFileSize = r.mAttris.getAttributeValue("offlinefilesize");
			setOfflineFileSize(offlineFileSize);
			
			// isSSlUsed is saved exactly as received; sendMessage later compares it with true to
			// choose the file server scheme.
			SharedPreferenceManager.putSPValue("isSSlUsed", sSlServer);
			SharedPreferenceManager.putSPValue("ipandhttps", httpsport);
			// The static http token is set from the same attribute that was already saved as
			// httptoken above, so memory and preferences hold the same value.
			setHttpToken(r.mAttris.getAttributeValue("httptoken"));
			String workplace = r.mAttris.getAttributeValue("workplace");
			SharedPreferenceManager.putSPValue("is_workpalce_opened", workplace);
		}finally{
			collector.cancel();
		}
	}
	/**
	 * Announces logout for the current user and does not wait for a reply; send failures are
	 * printed and swallowed, so it can be called on a connection that is already failing.
	 */
	public void loginOut(){
		Sys sys = new Sys();
		sys.mAttris.addAttribute("type","logout");
		sys.mAttris.addAttribute("username",getUser());
		try {
			sendPacket(sys);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Static, so one value is shared by all connections; it stays null until a login reply
	 * provides offlinefilesize.
	 */
	private static String offlineFileSize;
	public static void setOfflineFileSize(String offlineFileSize){
		GoComConnection.offlineFileSize = offlineFileSize;
	}
	public static String getOfflineFileSize(){
		return offlineFileSize;
	}
	
	/**
	 * Shared reply check: null, meaning a timeout, and a reply for which isResultAttrNo holds both
	 * throw, the latter with the reply's reason as message. A reply whose result is neither no nor
	 * ok passes, which is why several callers test isResultAttrOk again afterwards.
	 */
	protected void checkResult(GoComPacket r) throws XMPPException{
		if(r == null){
			throw new XMPPException("No response from the server.");
		}
		if( r.isResultAttrNo()){
			throw new XMPPException(r.mAttris.getAttributeValue("reason"));
		}
	}
	

	/**
	 * Timeout used by most requests, read from SmackConfiguration on each call so a change to the
	 * global reply timeout applies to the next request.
	 */
	protected long getReplayTimeOut(){
		return SmackConfiguration.getPacketReplyTimeout();
	}
	/**
	 * Returns the id unchanged; the call sites that build uid, to or from attributes through it
	 * would all change together if a subclass overrode it.
	 */
	public String addJidSuffix(String user){
		return user;
	}
	
	public String removeJidSuffix(String jid){
		return jid;
	}
		
	/**
	 * Falls back to the username in the application's GoComIMConfig while mUser is empty and
	 * caches it, so later calls skip the lookup; login overwrites it with the name used to log in.
	 */
	@Override
	public String getUser(){
		if(TextUtils.isEmpty(mUser)){
			GoComIMConfig config = GCApplication.getGoComIMConfig();
			mUser = config.getUsername();
		}
		return mUser;
	}	
	public String getHttpIp(){
		return mHttpIp;
	}
	public int getHttpPort(){
		return mHttpPort;
	}
	public int getHttpsPort() { 
		return mHttpsPort;
	}
	public String getAsIp(){
		return mAsIp;
	}
	public static String getBlogIpPort(){
		return blogIpPort;
	}
	public int getAsPort(){
		return mAsPort;
	}
	
	/**
	 * 获取未读消息
	 */
	public Msg getUnreadMessages(){
		
		// Requests offline messages of every type, grouped, for the current user, and waits for a
		// Msg whose type is offlinemsg. Any failure, including a timeout or a rejected result, is
		// printed and becomes a null return instead of an exception.
		Msg reqM = new Msg();
		reqM.mAttris.addAttribute("type", "getofflinemsg");
		reqM.mAttris.addAttribute("uid",addJidSuffix( getUser()));
		reqM.mAttris.addAttribute("msgtype", "all");
		reqM.mAttris.addAttribute("grouping", "1");
		
		PacketCollector collector = createPacketCollector(
				new GoComPacketFilter(Msg.class, "offlinemsg"));
		try{
			sendPacket(reqM);
			Msg r = (Msg)collector.nextResult(getReplayTimeOut());			
			checkResult(r);
			
			return r;
		}catch(Exception e){
			e.printStackTrace();
		}
		finally{
			collector.cancel();
		}
		
		return null;
	}
	
	/**
	 * 获取离线消息
	 * @param message
	 * @throws XMPPException
	 */
	public OfflineMsg getOfflineMessages(Msg message) throws XMPPException {
		// Builds a fetch for one conversation: uid is taken from the message's from attribute and,
		// when it has an appId, that is added after it. minmsgId and maxmsgId are both sent as 0.
		// Unlike getUnreadMessages, failures reach the caller as XMPPException.
		Msg reqM = new Msg();
		reqM.mAttris.addAttribute("type", "getofflinemsg");
		if(!TextUtils.isEmpty(message.mAttris.getAttributeValue("from"))){
			reqM.mAttris.addAttribute("uid", message.mAttris.getAttributeValue("from"));
		}
        if(!TextUtils.isEmpty(message.mAttris.getAttributeValue("appId"))){
            reqM.mAttris.addAttribute("uid", message.mAttris.getAttributeValue("appId"));
        }
		reqM.mAttris.addAttribute("minmsgId", "0");
		reqM.mAttris.addAttribute("maxmsgId", "0");
		String type=message.mAttris.getAttributeValue("type");
		// p2p conversations are fetched with msgtype msg; every other type value, including null,
		// is forwarded unchanged.
		if("p2p".equals(type)){
			reqM.mAttris.addAttribute("msgtype", "msg");
		} else {
			reqM.mAttris.addAttribute("msgtype", type);
		}
		
		// The collector matches any OfflineMsg packet regardless of its attributes, so the first
		// one to arrive after registration is taken as the reply.
		PacketCollector collector = createPacketCollector(new PacketTypeFilter(OfflineMsg.class));
		try {
			sendPacket(reqM);
			OfflineMsg r = (OfflineMsg) collector.nextResult(getReplayTimeOut());
			checkResult(r);
			return r;
		} finally {
			collector.cancel();
		}
	}
	
	/**
	 * Sends an updateofflinemsg request for one message type covering ids from 0 up to the given
	 * id, plus the id itself; no reply is awaited.
	 */
	public void updateOfflineMsg(String id,String type){
		Msg m = new Msg();
		m.mAttris.addAttribute("type", "updateofflinemsg");
		m.mAttris.addAttribute("msgtype", type);
		m.mAttris.addAttribute("id", id);
		m.mAttris.addAttribute("minid", "0");
		m.mAttris.addAttribute("maxid", id);
		sendPacket(m);
	}
	public void updateMsg(BaseMsg m,String msgtype){
		Msg  msg = new Msg();
		msg.mAttris.addAttribute("type", "updatemsg");
		msg.mAttris.addAttribute("msgtype", msgtype);
		// Picks the id from the first non-empty value among Id, msgId, msgid and id, in that
		// order; when all four are empty the request is sent with no id attribute.
		if(!TextUtils.isEmpty(m.mAttris.getAttributeValue("Id"))){
			msg.mAttris.addAttribute("id", m.mAttris.getAttributeValue("Id"));
		}else if(!TextUtils.isEmpty(m.mAttris.getAttributeValue("msgId"))){
			msg.mAttris.addAttribute("id", m.mAttris.getAttributeValue("msgId"));
		}else if(!TextUtils.isEmpty(m.mAttris.getAttributeValue("msgid"))){
			msg.mAttris.addAttribute("id", m.mAttris.getAttributeValue("msgid"));
		}else if(!TextUtils.isEmpty(m.mAttris.getAttributeValue("id"))){
			msg.mAttris.addAttribute("id", m.mAttris.getAttributeValue("id"));
		}
		sendPacket(msg);
	}
	/**
	 * Same lookup as updateMsg with msgtype fixed to biz, but without the lowercase msgid key, so
	 * a message carrying only msgid is sent with no id.
	 */
	public void updateMsgForNews(BaseMsg m){
		Msg  msg = new Msg();
		msg.mAttris.addAttribute("type", "updatemsg");
		msg.mAttris.addAttribute("msgtype", "biz");
		if(!TextUtils.isEmpty(m.mAttris.getAttributeValue("Id"))){
			msg.mAttris.addAttribute("id", m.mAttris.getAttributeValue("Id"));
		}else if(!TextUtils.isEmpty(m.mAttris.getAttributeValue("msgId"))){
			msg.mAttris.addAttribute("id", m.mAttris.getAttributeValue("msgId"));
		}else if(!TextUtils.isEmpty(m.mAttris.getAttributeValue("id"))){
			msg.mAttris.addAttribute("id", m.mAttris.getAttributeValue("id"));
		}
		sendPacket(msg);
	}
		
	/**
	 * 部门成员
	 */
	public List<Departmember> getDepartmembers(String parentId,String mDomain) throws XMPPException{
		// Lists members under parentId and adds domain only when it is non-null. A reply that
		// passes checkResult without being ok gives an empty list; an XMPPException is printed and
		// then rethrown unchanged.
		Org reqO = new Org();
		reqO.mAttris.addAttribute("type", "departmembers");
		reqO.mAttris.addAttribute("parentid", parentId);
		if(mDomain!=null){
			reqO.mAttris.addAttribute("domain", mDomain);
		}
		PacketCollector collector = createPacketCollector(mOrgFilter);
		try{
			sendPacket(reqO);
			Org r = (Org)collector.nextResult(getReplayTimeOut());
			checkResult(r);
			if(r.isResultAttrOk()){
				return r.getDepartMembers();
			}
		}catch(XMPPException e){
			e.printStackTrace();
			throw e;
		}
		finally{
			collector.cancel();
		}
		

		return Collections.emptyList();
	}
	
	/*
	 * 检查这个id是否在白名单中
	 * */
	public Boolean checkWhitelist(String id) throws XMPPException{
		// Asks whether uid is on the whitelist from the local user's side. A timeout returns
		// false, and Boolean.parseBoolean maps every value except true (ignoring case), including
		// a missing attribute, to false; checkResult is not applied to the reply.
		Whitelist reqW = new Whitelist();
		reqW.mAttris.addAttribute("type","checkwhitelist");
		reqW.mAttris.addAttribute("myid", GCApplication.getLocalUser());
		reqW.mAttris.addAttribute("uid", id);
		
		PacketCollector collector = createPacketCollector(new PacketTypeFilter(Whitelist.class));
		try{
			sendPacket(reqW);
			Whitelist r = (Whitelist)collector.nextResult(getReplayTimeOut());
			Boolean isIn = false;
			if(r!=null){
				isIn = Boolean.parseBoolean(r.mAttris.getAttributeValue("inlist"));
			}
			
			return isIn;
		}finally{
			collector.cancel();
		}
	}
	
	/**
	 * 检查白名单，返回是否在白名单中以及请求是否出错
	 * @param id
	 * @throws XMPPException
	 */
	public boolean[]  checkWhitelistForRight(String id) throws XMPPException{
		// Returns a two-element array: index 0 says whether the user is in the list and index 1
		// whether the check failed. Traces: a reply with inlist false gives [false,false]; a reply
		// without inlist gives [true,false]; a timeout gives [true,true]; any exception gives
		// [true,true], because isIn starts as true and is not changed in the catch block.
		Whitelist reqW = new Whitelist();
		reqW.mAttris.addAttribute("type","checkwhitelist");
		reqW.mAttris.addAttribute("myid", GCApplication.getLocalUser());
		reqW.mAttris.addAttribute("uid", id);
		boolean[] bb = new boolean[2];
		PacketCollector collector = createPacketCollector(new PacketTypeFilter(Whitelist.class));
		//崩了就直接不拦着了
		Boolean isIn = true;
		Boolean isCrash = false;
		try{
			sendPacket(reqW);
			Whitelist r = (Whitelist)collector.nextResult(getReplayTimeOut());
			
			if(r!=null){
				String inlist = r.mAttris.getAttributeValue("inlist");
				if(inlist!=null){
					isIn = Boolean.parseBoolean(r.mAttris.getAttributeValue("inlist"));
				}
			}else{
				//如果r为null，就是服务器端有问题，只能让用户继续操作
				isIn=true;
				isCrash=true;
			}
		}catch(Exception e){
			isCrash = true;
		}
		finally{
			collector.cancel();
		}
		bb[0]=isIn;
		bb[1]=isCrash;
		return bb;
	}
	
	
	
	/*
	 * 从fromId向toId发送请求白名单请求
	 * */
	public void requestWhitelist(String uid,String remark) throws XMPPException{
		// Sends a whitelist request from the local user to uid with the memo text and waits for
		// any Whitelist packet, which checkResult then validates.
		Whitelist reqW = new Whitelist();
		reqW.mAttris.addAttribute("type","whitelistrequest");
		reqW.mAttris.addAttribute("fromid",GCApplication.getLocalUser());
		reqW.mAttris.addAttribute("toid", uid);
		reqW.mAttris.addAttribute("memo", remark);
		
		PacketCollector collector = createPacketCollector(new PacketTypeFilter(Whitelist.class));
		try{
			sendPacket(reqW);
			Whitelist r = (Whitelist) collector.nextResult(getReplayTimeOut());
			checkResult(r);
		}finally{
			collector.cancel();
		}
	}
	
	/*
	 * 允许fromId加入白名单
	 * */
	public void WhitelistApprove(String uid) throws XMPPException{
		// The direction is the reverse of requestWhitelist: uid is the requester in fromid and the
		// local user the approver in toid.
		Whitelist reqW = new Whitelist();
		reqW.mAttris.addAttribute("type","whitelistapprove");
		reqW.mAttris.addAttribute("fromid",uid);
		reqW.mAttris.addAttribute("toid",GCApplication.getLocalUser());
		
		
		
		PacketCollector collector = createPacketCollector(new PacketTypeFilter(Whitelist.class));
		try{
			sendPacket(reqW);
			Whitelist r = (Whitelist) collector.nextResult(getReplayTimeOut());
			checkResult(r);
		}finally{
			collector.cancel();
		}
	}
	
	
	/**
	 * Same pattern as getDepartmembers for the local user's domains: ok returns the parsed list,
	 * any other passing result returns an empty list.
	 */
	public List<Departmember> getDomains() throws XMPPException{
		Org reqO = new Org();
		reqO.mAttris.addAttribute("type","getdomains");
		reqO.mAttris.addAttribute("uid",GCApplication.getLocalUser());
		
		PacketCollector collector = createPacketCollector(mOrgFilter);
		try{
			sendPacket(reqO);
			Org r = (Org)collector.nextResult(getReplayTimeOut());
			checkResult(r);
			if(r.isResultAttrOk()){
				return r.getDepartMembers();
			}
		}finally{
			collector.cancel();
		}
		

		return Collections.emptyList();
	}

	
	/**
	 * Returns the groups of the first Grp reply with type getmygroups; getDiscussions sends the
	 * same request but reads several replies.
	 */
	public List<Group> getGroups() throws XMPPException{
		Grp reqG = new Grp();
		reqG.mAttris.addAttribute("type", "getmygroups");
		reqG.mAttris.addAttribute("userid", getUser());
		
		PacketCollector collector = createPacketCollector(
				new GoComPacketFilter(Grp.class, "getmygroups"));
		try{
			sendPacket(reqG);
			Grp r = (Grp)collector.nextResult(getReplayTimeOut());
			checkResult(r);
			return r.getGroups();
		}finally{
			collector.cancel();
		}
	}
	
	/**
	 * The filter is given the request's attribute set, type getmembers and guid, rather than the
	 * type string alone, so GoComPacketFilter receives the guid of the group being queried.
	 */
	public Grp getGroupMembers(String gid) throws XMPPException{
		Grp reqG = new Grp();
		reqG.mAttris.addAttribute("type", "getmembers");
		reqG.mAttris.addAttribute("guid", gid);
		
		AttributeHelper ah = new AttributeHelper();
		ah.addAttributesByAttrs(reqG.mAttris);
		
		PacketCollector collector = createPacketCollector(
				new GoComPacketFilter(Grp.class, ah));
		try{
			sendPacket(reqG);
			Grp r = (Grp)collector.nextResult(getReplayTimeOut());
			checkResult(r);
			return r;
		}finally{
			collector.cancel();
		}
	}
	/**
	 * 修改群管理员
	 * @param managers
	 * @param gid
	 * @throws XMPPException
	 */
	public void setGrpManager(List<User> managers, String gid) throws XMPPException{
		// Manager entries are added through addGrpManagers before the attributes; the filter is
		// built from the request's attributes, type and guid, in the same way as getGroupMembers.
		Grp reqG = new Grp();
		reqG.addGrpManagers(managers);
		reqG.mAttris.addAttribute("type", "updatemanager");
		reqG.mAttris.addAttribute("guid", gid);
		
		AttributeHelper ah = new AttributeHelper();
		ah.addAttributesByAttrs(reqG.mAttris);
		
		PacketCollector collector = createPacketCollector(
				new GoComPacketFilter(Grp.class, ah));
		try{
			sendPacket(reqG);
			Grp r = (Grp)collector.nextResult(getReplayTimeOut());
			checkResult(r);
		}finally{
			collector.cancel();
		}
	}
	/**
	 * Builds the Group directly from the reply's attribute map, so every attribute the server
	 * returns for the group is available to it.
	 */
	public Group getGroupInfo(String gid) throws XMPPException{
		Grp reqG = new Grp();
		reqG.mAttris.addAttribute("type", "getgrpinfo");
		reqG.mAttris.addAttribute("guid", gid);
		
		AttributeHelper ah = new AttributeHelper();
		ah.addAttributesByAttrs(reqG.mAttris);
		
		PacketCollector collector = createPacketCollector(
				new GoComPacketFilter(Grp.class, ah));
		try{
			sendPacket(reqG);
			Grp r = (Grp)collector.nextResult(getReplayTimeOut());
			checkResult(r);
			return new Group(r.mAttris);
		}finally{
			collector.cancel();
		}
	}
	
	/**
	 * The domain is derived from the local user id by getDomain, so a local user must be set
	 * before searching.
	 */
	public List<Departmember> searchDepartmembers(String key) throws XMPPException{
		Org reqO = new Org();
		reqO.mAttris.addAttribute("type", "search");
		reqO.mAttris.addAttribute("key", key);
		reqO.mAttris.addAttribute("domain", getDomain());
		
		PacketCollector collector = createPacketCollector(new OrgTypePacketFilter("search"));
		try{
			sendPacket(reqO);
			Org r = (Org)collector.nextResult(getReplayTimeOut());
			checkResult(r);
			
			return r.getDepartMembers();
		}finally{
			collector.cancel();
		}
	}
	
	
	/**
	 * Returns the talk states of the first Talk reply whose type is state for the given group.
	 */
	public List<TalkState> getTalkStates(String gid) throws XMPPException{
		Talk reqT = new Talk();
		reqT.mAttris.addAttribute("type", "state");
		reqT.mAttris.addAttribute("guid", gid);

		PacketCollector collector = createPacketCollector(new GoComPacketFilter(Talk.class, "state"));
		try{
			sendPacket(reqT);

			Talk r = (Talk)collector.nextResult(getReplayTimeOut());
			checkResult(r);
			return r.getTalk();
		}finally{
			collector.cancel();
		}
		
	}
	/**
	 * The room id is sent under the guid attribute, and the reply is matched with
	 * TalkTypePacketFilter on info.
	 */
	public List<TalkState> getTalkingDetail(String roomId) throws XMPPException{
		Talk reqT = new Talk();
		reqT.mAttris.addAttribute("type", "info");
		reqT.mAttris.addAttribute("guid", roomId);

		PacketCollector collector = createPacketCollector(new TalkTypePacketFilter("info"));
		try{
			sendPacket(reqT);

			Talk r = (Talk)collector.nextResult(getReplayTimeOut());
			checkResult(r);
			return r.getTalk();
		}finally{
			collector.cancel();
		}
		
	}
	/**
	 * Always sends type wantjoin with a fixed sdk value and from android, whatever the method name
	 * suggests, and returns the talk states of the wantjoin reply.
	 */
	public List<TalkState> wantJoinOrExitTalking(String groupId, String groupname,String roomId, String gocomId, String userName,String media,String mode) throws XMPPException{
		Talk reqT = new Talk();
		reqT.mAttris.addAttribute("type", "wantjoin");
		reqT.mAttris.addAttribute("sdk", "agora");
		reqT.mAttris.addAttribute("groupid", groupId);
		reqT.mAttris.addAttribute("groupname", groupname);
		reqT.mAttris.addAttribute("roomid", roomId);
		reqT.mAttris.addAttribute("gocomid", gocomId);
		reqT.mAttris.addAttribute("username", userName);
		reqT.mAttris.addAttribute("media", media);
		reqT.mAttris.addAttribute("from", "android");
		reqT.mAttris.addAttribute("mode", mode);
		PacketCollector collector = createPacketCollector(new TalkTypePacketFilter("wantjoin"));
		try{
			sendPacket(reqT);
			Talk r = (Talk)collector.nextResult(getReplayTimeOut());
			checkResult(r);
			return r.getTalk();
		}finally{
			collector.cancel();
		}
		
	}

	/**
	 * 见证模式下，要汇报数字会后台
	 * @param joinOrExit
	 * @param gUid
	 * @param roomId
	 * @param sdk
	 * @param userId
	 * @throws XMPPException
	 */
	public void reportJoinOrExitTalking(String joinOrExit, String gUid,String roomId, String sdk, String userId) throws XMPPException {
		// Exactly join sends witnessjoin; any other value, including null, sends witnessexit. The
		// collector filter uses the same type, so a reply of the other kind is not taken as this
		// answer.
		Talk reqT = new Talk();
		reqT.mAttris.addAttribute("sdk", sdk);
		reqT.mAttris.addAttribute("groupid", gUid);
		reqT.mAttris.addAttribute("roomid", roomId);
		reqT.mAttris.addAttribute("userid", userId);
		reqT.mAttris.addAttribute("from", "android");
		
		PacketCollector collector;
		if("join".equals(joinOrExit)){
			reqT.mAttris.addAttribute("type", "witnessjoin");	
			collector =  createPacketCollector(new TalkTypePacketFilter("witnessjoin"));
		} else {
			reqT.mAttris.addAttribute("type", "witnessexit");	
			collector =  createPacketCollector(new TalkTypePacketFilter("witnessexit"));
		}
		
		try{
			sendPacket(reqT);
			Talk r = (Talk)collector.nextResult(getReplayTimeOut());
			checkResult(r);
		}finally{
			collector.cancel();
		}
	}
	public List<TalkState>  openTalking(String groupId,String groupname, String media,String sdk,String creatorid,String creatorname) throws XMPPException{
		Talk reqT = new Talk();
		reqT.mAttris.addAttribute("type", "open");
		reqT.mAttris.addAttribute("groupid", groupId);
		reqT.mAttris.addAttribute("groupname",groupname);
		reqT.mAttris.addAttribute("media", media);
		reqT.mAttris.addAttribute("sdk", sdk);
		reqT.mAttris.addAttribute("creatorid", creatorid);
		reqT.mAttris.addAttribute("creatorname", creatorname);
		reqT.mAttris.addAttribute("from", "android");		
		PacketCollector collector = createPacketCollector(new TalkTypePacketFilter("open"));
		// r is declared outside the try so the catch block can still read a reply that failed
		// checkResult.
		Talk r = null;
		try{
			sendPacket(reqT);
			r = (Talk)collector.nextResult(getReplayTimeOut());
			checkResult(r);
			return r.getTalk();
		}catch(XMPPException e){
			//有回包时即使结果失败也返回其中的会话状态
			if(r == null){
				// r is null only on a timeout, where checkResult threw for the missing reply, so
				// that exception is passed on to the caller.
				throw e;
			}
			return r.getTalk();
		}finally{
			collector.cancel();
		}
		
		
	}
	/**
	 * The collector filter is built from the caller's type parameter, so the reply is matched by
	 * that value.
	 */
	public List<TalkState>  closeTalking(String type,String sdk,String groupId,String groupname,String roomId, String goComId,String userId,String username, String media) throws XMPPException{
		Talk reqT = new Talk();
	
		reqT.mAttris.addAttribute("type", type);
		reqT.mAttris.addAttribute("sdk", sdk);
		reqT.mAttris.addAttribute("groupid", groupId);
		reqT.mAttris.addAttribute("groupname",groupname);
		reqT.mAttris.addAttribute("roomid", roomId);
		reqT.mAttris.addAttribute("gocomid", goComId);
		reqT.mAttris.addAttribute("userid", userId);
		reqT.mAttris.addAttribute("username", username);
		reqT.mAttris.addAttribute("type", "close");
		reqT.mAttris.addAttribute("from", "android");
		reqT.mAttris.addAttribute("media", media);
		PacketCollector collector = createPacketCollector(new TalkTypePacketFilter(type));
		try{
			sendPacket(reqT);
			Talk r = (Talk)collector.nextResult(getReplayTimeOut());
			checkResult(r);
			return r.getTalk();
		}finally{
			collector.cancel();
		}
	}
	/**
	 * Exactly join sends join and any other value sends exit, with the filter matching the same
	 * type; unlike the other talk calls, from is supplied by the caller.
	 */
	public void JoinOrExitTalking(String type,String gUid,String media, String sdk,String roomid,String gocomid,String userid,String username, String from, String groupName) throws XMPPException {
		Talk reqT = new Talk();
		reqT.mAttris.addAttribute("sdk", sdk);
		reqT.mAttris.addAttribute("groupid", gUid);
		reqT.mAttris.addAttribute("media", media);
		reqT.mAttris.addAttribute("roomid", roomid);
		reqT.mAttris.addAttribute("gocomid", gocomid);
		reqT.mAttris.addAttribute("groupname", groupName);
		reqT.mAttris.addAttribute("userid", userid);
		reqT.mAttris.addAttribute("username", username);
		reqT.mAttris.addAttribute("from", from);
		
		PacketCollector collector ;
		if("join".equals(type)){
			reqT.mAttris.addAttribute("type", "join");	
			collector =  createPacketCollector(new TalkTypePacketFilter("join"));
		} else {
			reqT.mAttris.addAttribute("type", "exit");	
			collector =  createPacketCollector(new TalkTypePacketFilter("exit"));
		}
		
		try{
			sendPacket(reqT);
			Talk r = (Talk)collector.nextResult(getReplayTimeOut());
			checkResult(r);
		}finally{
			collector.cancel();
		}
	}
	
	/**
	 * Sends the profile fields from vcard for the current user and waits for a Sys reply that
	 * SysTypePacketFilter matches on updateuser.
	 */
	public void setVCard(GoComVCard vcard) throws XMPPException{
		Sys reqS = new Sys();
		reqS.mAttris.addAttribute("type ", "updateuser");//属性名末尾带空格
		reqS.mAttris.addAttribute("sign ", vcard.mSign);//属性名末尾带空格
		reqS.mAttris.addAttribute("bp", vcard.mFaxNumber);
		reqS.mAttris.addAttribute("birthday", vcard.birthday);
		reqS.mAttris.addAttribute("sex", "男");
		reqS.mAttris.addAttribute("faxnumber", vcard.mFaxNum);
		reqS.mAttris.addAttribute("officepos", vcard.mWorkCell);
		reqS.mAttris.addAttribute("zip", "10076");
		reqS.mAttris.addAttribute("uid", getUser());
		reqS.mAttris.addAttribute("duty", vcard.mDuty);
		reqS.mAttris.addAttribute("mobile", vcard.mMobile);
		reqS.mAttris.addAttribute("email",vcard.mEmail);
		reqS.mAttris.addAttribute("gender",vcard.mGender);
		reqS.mAttris.addAttribute("needapprove",vcard.mNeedapprove);
		reqS.mAttris.addAttribute("isopen",vcard.mIsopen);
		reqS.mAttris.addAttribute("cansearch",vcard.mCansearch);
		PacketCollector collector = createPacketCollector(new SysTypePacketFilter("updateuser"));
		try{
			sendPacket(reqS);
			Sys r = (Sys) collector.nextResult(getReplayTimeOut());
			checkResult(r);
		}finally{
			collector.cancel();
		}
	}
	
	/**
	 * The id is passed through reverseEscapeStr and then replaceStr, and this transformed id is
	 * used both in the request and as the vcard's constructor argument. The filter receives the
	 * request's attribute set, type and uid.
	 */
	public GoComVCard getVCard(String user) throws XMPPException{
		user = StringUitls.reverseEscapeStr(user);
		user = StringUitls.replaceStr(user);
		Sys reqS = new Sys();
		reqS.mAttris.addAttribute("type", "getuserinfo");
		reqS.mAttris.addAttribute("uid", user);
		
		AttributeHelper ah = new AttributeHelper();
		ah.addAttributesByAttrs(reqS.mAttris);
		
		PacketCollector collector = createPacketCollector(new GoComPacketFilter(Sys.class, ah));
		try{
			sendPacket(reqS);
			Sys r = (Sys) collector.nextResult(getReplayTimeOut());
			checkResult(r);
			GoComVCard vcard = new GoComVCard(user);
			// Copies the reply attributes into the vcard; where a field is assigned more than once
			// the later assignment wins, e.g. mDepart ends with the department value, not depart.
			vcard.mName = r.mAttris.getAttributeValue("name");
			vcard.mDepart = r.mAttris.getAttributeValue("depart");
			vcard.mDuty = r.mAttris.getAttributeValue("duty");
			vcard.mMobile = r.mAttris.getAttributeValue("mobile");
			vcard.mEmail = r.mAttris.getAttributeValue("email");
			vcard.mWorkCell = r.mAttris.getAttributeValue("officepos");
			vcard.mFaxNum = r.mAttris.getAttributeValue("faxnumber");
			vcard.mCPhone = r.mAttris.getAttributeValue("cphone");
			vcard.mSex = r.mAttris.getAttributeValue("sex");
			String userDetail = r.mAttris.getAttributeValue("userdetail");
			vcard.mType = r.mAttris.getAttributeValue("type");
			vcard.mResult = r.mAttris.getAttributeValue("result");
			vcard.mUid= r.mAttris.getAttributeValue("uid");
			vcard.mUsername = r.mAttris.getAttributeValue("username");
			vcard.mDepart= r.mAttris.getAttributeValue("department");
			vcard.mSign= r.mAttris.getAttributeValue("sign");
			vcard.mTimestamp= r.mAttris.getAttributeValue("timestamp");
			vcard.mGender = r.mAttris.getAttributeValue("gender");
			vcard.mNeedapprove= r.mAttris.getAttributeValue("needapprove");
			vcard.mFaxNumber= r.mAttris.getAttributeValue("bp");
			vcard.mIsopen= r.mAttris.getAttributeValue("isopen");
			vcard.mCansearch= r.mAttris.getAttributeValue("cansearch");
			vcard.mGender = r.mAttris.getAttributeValue("gender");
			//needapprove为空时默认为true
			String need = r.mAttris.getAttributeValue("needapprove");
			if(TextUtils.isEmpty(need))
			{
				need = "true";
			}
			vcard.mNeedapprove = need;					
			vcard.mIsopen= r.mAttris.getAttributeValue("isopen");
			vcard.mCansearch= r.mAttris.getAttributeValue("cansearch");
			vcard.mFullPath=r.mAttris.getAttributeValue("fullpath");
			vcard.birthday = r.mAttris.getAttributeValue("birthday");
			// setUserDetail is called last with the raw userdetail attribute read earlier.
			vcard.setUserDetail(userDetail);
			
			
			return vcard;
		}finally{
			collector.cancel();
		}
	}
	
	/**
	 * Besides checkResult, any reply not marked ok raises an XMPPException with no message.
	 */
	public void setSign(String sign) throws XMPPException{
		Sys reqS = new Sys();
		reqS.mAttris.addAttribute("type", "sign");
		reqS.mAttris.addAttribute("uid", addJidSuffix(this.getUser()));
		reqS.mAttris.addAttribute("sign", sign);
		
		PacketCollector collector = createPacketCollector(new SysTypePacketFilter("sign"));
		try{
			sendPacket(reqS);
			Sys r = (Sys) collector.nextResult(getReplayTimeOut());
			checkResult(r);
			if(!r.isResultAttrOk()){
				throw new XMPPException();
			}
		}finally{
			collector.cancel();
		}
	}
	/**
	 * Sends an updatetimestamp request for the given user and returns without waiting for a reply.
	 */
	public void updateTimestamp(String user) throws XMPPException{
		Sys reqS = new Sys();
		reqS.mAttris.addAttribute("type","updatetimestamp");
		reqS.mAttris.addAttribute("uid", addJidSuffix(user));
		sendPacket(reqS);
	}
	
	/**
	 * Returns the whitelist users only for an ok reply; any other passing result gives an empty
	 * list.
	 */
	public List<User> getWhitelist(String user) throws XMPPException{
		Whitelist reqW = new Whitelist();
		reqW.mAttris.addAttribute("type", "getwhitelist");
		reqW.mAttris.addAttribute("uid", user);
		PacketCollector collector = createPacketCollector(new PacketTypeFilter(Whitelist.class));
		try{
			
			sendPacket(reqW);
			Whitelist r = (Whitelist)collector.nextResult(getReplayTimeOut());
			checkResult(r);
			if(r.isResultAttrOk()){
				return r.getWhiteListUsers();
			}
			
		}finally{
			collector.cancel();
		}
		return Collections.emptyList();
	}
	/**
	 * 是否开启了白名单开关
	 * @throws XMPPException
	 */
	public String ifWhiteListOpen() throws XMPPException{
		// Reads the server variable whitelistopen with a getsrvar request and returns its value
		// string as received, null when absent; getWorkPlaceUrl uses the same request for another
		// name.
		Sys sys = new Sys();
		sys.mAttris.addAttribute("type", "getsrvar");
		sys.mAttris.addAttribute("name", "whitelistopen");
		AttributeHelper ah = new AttributeHelper();
		ah.addAttributesByAttrs(sys.mAttris);
		PacketCollector collector = createPacketCollector(
				new GoComPacketFilter(Sys.class, ah));
		try{
			sendPacket(sys);
			Sys r = (Sys)collector.nextResult(getReplayTimeOut());
			//服务器有没有已经开启White List
			checkResult(r);
			return r.mAttris.getAttributeValue("value");
		}finally{
			collector.cancel();
		}
	}
	
	
	/**
	 * Fetches one channel's info by bizid and returns the whole Biz reply after checkResult.
	 */
	public Biz getChannelInfo(String bizid) throws XMPPException{
//		取频道服务号或者订阅号信息
		Biz req = new Biz();
		req.mAttris.addAttribute("type", "getbizinfo");
		req.mAttris.addAttribute("bizid", bizid);
		PacketCollector collector = createPacketCollector(
				new GoComPacketFilter(Biz.class, "getbizinfo"));
		try{
			
			sendPacket(req);
			Biz r = (Biz)collector.nextResult(getReplayTimeOut());
			checkResult(r);
			return r;
		}finally{
			collector.cancel();
		}
		
	}
	/**
	 * The filter is built from the request attributes through the AttributeHelper constructor,
	 * type getsign and uid, and the method returns the reply's sign value.
	 */
	public String getSign(String userid) throws XMPPException{
		Sys sys = new Sys();
		sys.mAttris.addAttribute("type", "getsign");
		sys.mAttris.addAttribute("uid", addJidSuffix(userid));
			
		PacketCollector collector = createPacketCollector(
				new GoComPacketFilter(Sys.class, new AttributeHelper(sys.mAttris)));
		try{
			sendPacket(sys);
			Sys r = (Sys)collector.nextResult(getReplayTimeOut());
			checkResult(r);
			
			return r.mAttris.getAttributeValue("sign");
		}finally{
			collector.cancel();
		}
	}
	
	
	/**
	 * Waits for any Sys packet, checks it with checkResult, and then returns the Notify singleton.
	 */
	public Notify getReceiveNewMessageNotify(String user) throws XMPPException{
		Sys sys = new Sys();
		sys.mAttris.addAttribute("type", "getnotifysettings");
		sys.mAttris.addAttribute("userid", addJidSuffix(user));
		
		PacketCollector collector = createPacketCollector(mSysFilter);
		try{
			sendPacket(sys);
			Sys r = (Sys)collector.nextResult(getReplayTimeOut());
			checkResult(r);
			
			
			return Notify.getInstance();
		}finally{
			collector.cancel();
		}
	}
	
	/**
	 * usertype user sends the suffixed id with no usertype attribute; global sends id global with
	 * usertype user; any other value sends id and usertype as given. Precondition: usertype must
	 * not be null, since equals is called on it.
	 */
	public void setReceiveNewMessageNotify(String id,String usertype,String receive,String userid) throws XMPPException{
		Sys sys = new Sys();
		sys.mAttris.addAttribute("type", "updatenotifysetting");
		sys.mAttris.addAttribute("userid", addJidSuffix(userid));
		if(usertype.equals("user")){
			sys.mAttris.addAttribute("id", addJidSuffix(id));
			
		}else if(usertype.equals("global")){
			sys.mAttris.addAttribute("id", "global");
			sys.mAttris.addAttribute("usertype", "user");
		}else{
			sys.mAttris.addAttribute("id", id);
			sys.mAttris.addAttribute("usertype", usertype);
		}
		sys.mAttris.addAttribute("notify", receive);
		
		PacketCollector collector = createPacketCollector(mSysFilter);
		try{
			sendPacket(sys);
			Sys r = (Sys)collector.nextResult(getReplayTimeOut());
			checkResult(r);
		}finally{
			collector.cancel();
		}
		
	}
	
	
	/**
	 * Builds AddressBooks from the reply's departments, users, groups and discussions, in that
	 * constructor order.
	 */
	public AddressBooks getAddressBooks() throws XMPPException{
		Adb adb = new Adb();
		adb.mAttris.addAttribute("type", "getaddressbooks");
		adb.mAttris.addAttribute("uid", getUser());
		
		PacketCollector collector = createPacketCollector(
				new GoComPacketFilter(Adb.class, "getaddressbooks"));
		try{
			sendPacket(adb);
			Adb r = (Adb)collector.nextResult(getReplayTimeOut());
			checkResult(r);
			
			return new AddressBooks(r.getDepartmemberts(),
					r.getUsers(),r.getGroups(),r.getDiscussions());
		}finally{
			collector.cancel();
		}
	}
	
	public String getKeyWords(String version) throws XMPPException{
		Sys sys = new Sys();
		sys.mAttris.addAttribute("type","getkeywords");
		sys.mAttris.addAttribute("version", version);
		
		PacketCollector collector = createPacketCollector(mSysFilter);
		try{
			sendPacket(sys);
			Sys r = (Sys)collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
			if(!r.isResultAttrNo()){
				return null;
			}
			
			// Joins version and keys with the separator !~~~~!, e.g. version 7 and keys a,b give
			// 7!~~~~!a,b.
			return r.mAttris.getAttributeValue("version")+"!~~~~!"+ r.mAttris.getAttributeValue("keys");
		}finally{
			collector.cancel();
		}
		
	}
	/**
	 * 修改WhiteList
	 * @param addId 加入白名单的名单
	 * @param deleteId 不加入白名单的名单
	 */
	public void modifyWhiteList(ArrayList<String> addId, ArrayList<String> deleteId) throws XMPPException{
		// Null or empty id lists are skipped, so only non-empty additions and removals are sent;
		// any reply not marked ok throws an XMPPException with no message.
		Whitelist wl = new Whitelist();
		wl.mAttris.addAttribute("type", "modifywhitelist");
		wl.mAttris.addAttribute("uid", getUser());
		if( addId!=null && addId.size()>0 ){
			wl.mAddWhiteList.addAll(addId);
		}
		if( deleteId!=null && deleteId.size()>0 ){
			wl.mDeleteWhiteList.addAll(deleteId);
		}
		
		PacketCollector collector = createPacketCollector(
				new GoComPacketFilter(Whitelist.class, "modifywhitelist"));
		try{
			sendPacket(wl);
			Whitelist r = (Whitelist)collector.nextResult(getReplayTimeOut());
			checkResult(r);
			if(!r.isResultAttrOk()){
				throw new XMPPException();
			}
		}finally{
			collector.cancel();
		}
	}
	
	/**
	 * 修改通讯录
	 */
	public void modifyAddressBooks(Collection<String> addDeparts,Collection<String> addUsers,
			Collection<String> addGroups,Collection<String> addDiscussions,Collection<String> deleteDeparts,
			Collection<String> deleteUsers,Collection<String> deleteGroups,Collection<String> deleteDiscussions,String domain) throws XMPPException{
		Adb adb = new Adb();
		adb.mAttris.addAttribute("type", "modifyaddressbooks");
		adb.mAttris.addAttribute("uid", getUser());
		// The domain is attached only when departments are added or deleted; user, group and
		// discussion changes do not set it.
		if(addDeparts!=null){
			adb.mAddDeparts.addAll(addDeparts);
			adb.mDomain = domain;
		}
		if(addUsers!=null){
			// Removes the current user from the caller's own collection, so the caller sees it
			// changed and a collection that does not support remove throws here.
			addUsers.remove(getUser());
			adb.mAddUsers.addAll(addUsers);
		}
		if(addGroups!=null){
			adb.mAddGroups.addAll(addGroups);
		}
		if(addDiscussions!=null){
			adb.mAddDiscussions.addAll(addDiscussions);
		}
		if(deleteDeparts!=null){
			adb.mDeleteDeparts.addAll(deleteDeparts);
			adb.mDomain = domain;
		}
		if(deleteUsers!=null){
			adb.mDeleteUsers.addAll(deleteUsers);
		}
		if(deleteGroups!=null){
			adb.mDeleteGroups.addAll(deleteGroups);
		}
		if(deleteDiscussions!=null){
			adb.mDeleteDiscussions.addAll(deleteDiscussions);
		}
		
		PacketCollector collector = createPacketCollector(
				new GoComPacketFilter(Adb.class, "modifyaddressbooks"));
		try{

			sendPacket(adb);
			Adb r = (Adb)collector.nextResult(getReplayTimeOut());
			checkResult(r);
			if(!r.isResultAttrOk()){
				throw new XMPPException();
			}
		}finally{
			collector.cancel();
		}
	}
	
	
	/**
	 * 获取服务号菜单
	 * @param appid
	 */
	public ServiceMenuMsg getAppMenu(String appid){
		// Fetches a service number's menu; a timeout or a rejected result gives null, and
		// checkResult's exception is printed instead of being thrown.
		Biz msgBiz = new Biz();		
		msgBiz.mAttris.addAttribute("type", "getappmenu");
		msgBiz.mAttris.addAttribute("appid", appid);

		PacketCollector collector = createPacketCollector(
				new GoComPacketFilter(Biz.class, "getappmenu"));
		try{
			sendPacket(msgBiz);
			Biz r = (Biz)collector.nextResult(getReplayTimeOut());	
			try {
				checkResult(r);
			} catch (XMPPException e) {
				e.printStackTrace();
			}

			// r is tested for null again because checkResult's exception was swallowed above and
			// execution continues after it.
			return (r == null || r.isResultAttrNo()) ? null : r.getServiceMenuMsg();
		}finally{
			collector.cancel();
		}
	}
	

	/**
	 * Sends a menu click event with code 3 and the key and type, and does not wait; datetime is
	 * the current time in milliseconds as a string.
	 */
	public void MenuEventClick(String appId,String type,String key){//菜单点击事件
		Biz msgBiz = new Biz();
		msgBiz.mAttris.addAttribute("type", "p2b");
		msgBiz.mAttris.addAttribute("appid",appId);
		msgBiz.mAttris.addAttribute("msgtype","event");
		// The tag is a fixed literal that all of the menu event requests below send.
		msgBiz.mAttris.addAttribute("tag","3324324");
		msgBiz.mAttris.addAttribute("datetime", String.valueOf(System.currentTimeMillis()));
		msgBiz.mAttris.addAttribute("sender",GCApplication.getLocalUser());
		msgBiz.setSubscribe(3, key, type, "", "", "", "", "", "");
		sendPacket(msgBiz);
	}
	
	/**
	 * Same event as MenuEventClick but with code 4, and it waits for a p2b reply; a failed check
	 * is only printed, so the caller sees no error.
	 */
	public void MenuEventUrl(String appId,String type,String key){//菜单点击事件（URL类型）
		Biz msgBiz = new Biz();
		msgBiz.mAttris.addAttribute("type", "p2b");
		msgBiz.mAttris.addAttribute("appid",appId);
		msgBiz.mAttris.addAttribute("msgtype","event");
		msgBiz.mAttris.addAttribute("tag","3324324");
		msgBiz.mAttris.addAttribute("datetime", String.valueOf(System.currentTimeMillis()));
		msgBiz.mAttris.addAttribute("sender",GCApplication.getLocalUser());
		msgBiz.setSubscribe(4, key, type, "", "", "", "", "", "");
		
		PacketCollector collector = createPacketCollector(
				new GoComPacketFilter(Biz.class, "p2b"));
		try {
			sendPacket(msgBiz);
			Biz r = (Biz) collector.nextResult(getReplayTimeOut());
			try {
				checkResult(r);
			} catch (XMPPException e) {
				e.printStackTrace();
			}
		} finally {
			collector.cancel();
		}
	}

	/**
	 * status exactly grp asks the group-app service through a Grp packet; anything else, including
	 * null, uses a Biz packet. Every failure ends in a null return.
	 */
	public String MenuEventGetToken(String appId,String status) {//菜单点击事件(获取access_token)
		String token_toh5=null;
		if(!TextUtils.isEmpty(status)&&status.equals("grp")){
			//群应用
			Grp reqB = new Grp();
			reqB.mAttris.addAttribute("type", "getusertoken");
			reqB.mAttris.addAttribute("appid", appId);
			reqB.mAttris.addAttribute("userid",GCApplication.getLocalUser());
			PacketCollector collector = createPacketCollector(new GoComPacketFilter(Grp.class, "getusertoken"));
			try{
				sendPacket(reqB);
				Grp r = (Grp) collector.nextResult(getReplayTimeOut());
				checkResult(r);
				token_toh5 = r.mAttris.getAttributeValue("token");
				return token_toh5;
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				collector.cancel();
			}
		}else{
			Biz biz = new Biz();
			biz.mAttris.addAttribute("type", "getusertoken");
			biz.mAttris.addAttribute("appid", appId);
			biz.mAttris.addAttribute("userid",GCApplication.getLocalUser());
			PacketCollector collector = createPacketCollector(new GoComPacketFilter(Biz.class, "getusertoken"));
			try{
				sendPacket(biz);
				Biz r = (Biz) collector.nextResult(getReplayTimeOut());
				try {
					checkResult(r);
				} catch (XMPPException e) {
					e.printStackTrace();
					return null;
				}
				token_toh5 = r.mAttris.getAttributeValue("token");
				return token_toh5;
			}finally{
				collector.cancel();
			}
		}
		
		// Reached only when the grp branch caught an exception, and token_toh5 is still null at
		// that point.
		return token_toh5;
	}
	
	/**
	 * Uses code 3 like MenuEventClick, but the key is first passed through StringUitls.replaceStr
	 * and the call waits for a p2b reply.
	 */
	public void MenuEventView(String appId,String type,String key){//菜单点击事件（View类型）
		Biz msgBiz = new Biz();
		msgBiz.mAttris.addAttribute("type", "p2b");
		msgBiz.mAttris.addAttribute("appid",appId);
		msgBiz.mAttris.addAttribute("tag","3324324");
		msgBiz.mAttris.addAttribute("datetime", String.valueOf(System.currentTimeMillis()));
		msgBiz.mAttris.addAttribute("sender",GCApplication.getLocalUser());
		msgBiz.mAttris.addAttribute("msgtype", "event");
		String transKey = StringUitls.replaceStr(key);
		msgBiz.setSubscribe(3, transKey, type, "", "", "", "", "", "");
		
		PacketCollector collector = createPacketCollector(
				new GoComPacketFilter(Biz.class, "p2b"));
		try {
			sendPacket(msgBiz);
			Biz r = (Biz) collector.nextResult(getReplayTimeOut());
			try {
				checkResult(r);
			} catch (XMPPException e) {
				e.printStackTrace();
			}
		} finally {
			collector.cancel();
		}
	}
	
	/**
	 * The event carries the MD5 of the file at picPath as md5Name and urlName with .png appended
	 * as picName, e.g. urlName p1 gives p1.png; code 6, and no reply is awaited.
	 */
	public void MenuEventSendPhoto(String appId,String type,String key,String urlName,String picPath){//菜单点击事件(拍照)
		Biz msgBiz = new Biz();
		msgBiz.mAttris.addAttribute("type", "p2b");
		msgBiz.mAttris.addAttribute("appid",appId);
		msgBiz.mAttris.addAttribute("tag","3324324");
		msgBiz.mAttris.addAttribute("datetime", String.valueOf(System.currentTimeMillis()));
		msgBiz.mAttris.addAttribute("sender",GCApplication.getLocalUser());
		msgBiz.mAttris.addAttribute("msgtype", "event");
		
		File file = new File(picPath);
		String md5Name = Encrypter.getFileMD5(file);
		String picName = urlName+".png";
		
		msgBiz.setSubscribe(6, key, type, picName, md5Name, "", "", "", "");
		sendPacket(msgBiz);
	}
	
	/**
	 * Sends latitude, longitude, map scale and address as setSubscribe arguments with code 7,
	 * without waiting for a reply.
	 */
	public void MenuEventSendLocation(String appId,String type,String key,String latitude,String longitude,String map_scale,String locationAdress){//菜单点击事件（地理位置）
		Biz msgBiz = new Biz();
		msgBiz.mAttris.addAttribute("type", "p2b");
		msgBiz.mAttris.addAttribute("appid",appId);
		msgBiz.mAttris.addAttribute("tag","3324324");
		msgBiz.mAttris.addAttribute("datetime", String.valueOf(System.currentTimeMillis()));
		msgBiz.mAttris.addAttribute("sender",GCApplication.getLocalUser());
		msgBiz.mAttris.addAttribute("msgtype", "event");
		msgBiz.setSubscribe(7, key, type, "", "",latitude,longitude,map_scale,locationAdress);
		sendPacket(msgBiz);
	}
			
	/**
	 * 发送消息
	 */
	public void sendMessage(XMessage m){

		// Turns an XMessage into one outgoing packet in three stages: pick the packet class and
		// type or msgtype from the conversation kind (single chat Msg, group and discussion Grp,
		// service number Biz), add the body or attributes for the message type, then add the
		// common sender, tag, resend, from, fromname, receipt and datetime attributes. No reply is
		// awaited.
		GoComPacket msg = null;		
		int type = m.getType();
		if(m.getFromType() == XMessage.FROMTYPE_SINGLE){// 单聊
			msg = new Msg();
			msg.mAttris.addAttribute("type", "p2p");
			msg.mAttris.addAttribute("to",addJidSuffix(m.getOtherSideId()));
			msg.mAttris.addAttribute("toname",m.getUserName());
			if(type == XMessage.TYPE_TEXT){
				msg.mAttris.addAttribute("msgtype", MSGTYPE);
			}else if(type == XMessage.TYPE_PHOTO){
				msg.mAttris.addAttribute("msgtype", MSGTYPE);
			}else if(type == XMessage.TYPE_LOCATION) { // 位置
				msg.mAttris.addAttribute("msgtype", "location");
			}else if(type == XMessage.TYPE_VOICE){
				msg.mAttris.addAttribute("msgtype", MSGTYPE);
			}else if(type == XMessage.TYPE_VIDEO){
				msg.mAttris.addAttribute("msgtype", MSGTYPE);
			}else if(type == XMessage.TYPE_FILE){
				// Single-chat files go out with msgtype offline_send, and location and emotion
				// messages have their own msgtype values.
				msg.mAttris.addAttribute("msgtype", "offline_send");
			}else if(type == XMessage.TYPE_EMOTION){
				msg.mAttris.addAttribute("msgtype", "emotion");
			}else if(type == XMessage.TYPE_INFO){// 详细信息
				// Precondition: info messages must be GCMessage instances, since the cast throws
				// ClassCastException otherwise.
				GCMessage gm = (GCMessage)m;
				Msg Msg = (Msg)msg;
				Msg.mAttris.addAttribute("msgtype", "information");

				// Extension strings 2, 3 and 4 become sourceid, source and memo; strings 0 and 1,
				// the second set's index 1 and the web, Android and iOS URLs go into the info sub
				// element.
				Msg.mAttris.addAttribute("sourceid", gm.getExtString(2));
				Msg.mAttris.addAttribute("source", gm.getExtString(3));
				Msg.mAttris.addAttribute("memo", gm.getExtString(4));
				Msg.mAttris.addAttribute("forward", "true");
				Msg.addSubElement(PlainDomStruct.buildInfoSubElement(gm.getExtString(0), 
						gm.getExtString(1), gm.getWebUrl(), gm.getExtString2(1), gm.getAndroidUrl(), gm.getIosUrl()));
			}
		}else if(m.getFromType() == XMessage.FROMTYPE_GROUP){// 群
			// Group packets carry guid and groupname, and the message kind goes in the type
			// attribute instead of msgtype.
			msg = new Grp();
			msg.mAttris.addAttribute("guid", m.getOtherSideId());
			msg.mAttris.addAttribute("groupname", m.getGroupName());
			if(type == XMessage.TYPE_TEXT){
				msg.mAttris.addAttribute("type", "msg");
			}else if(type == XMessage.TYPE_PHOTO){
				msg.mAttris.addAttribute("type", "msg");
			}else if(type == XMessage.TYPE_LOCATION) { // 位置
				msg.mAttris.addAttribute("type", "location");
			}else if(type == XMessage.TYPE_VOICE){
				msg.mAttris.addAttribute("type", "msg");
			}else if(type == XMessage.TYPE_VIDEO){
				msg.mAttris.addAttribute("type", "msg");
			}else if(type == XMessage.TYPE_FILE){
				msg.mAttris.addAttribute("type", "offline_send");
			}else if(type == XMessage.TYPE_EMOTION){
				msg.mAttris.addAttribute("type", "emotion");
			}else if(type == XMessage.TYPE_INFO){// 详细信息
				msg.mAttris.addAttribute("type", "information");
				GCMessage gm = (GCMessage)m;
				Grp grp = (Grp)msg;
				grp.mAttris.addAttribute("msgtype", "information");
				grp.mAttris.addAttribute("sourceid", gm.getExtString(2));
				grp.mAttris.addAttribute("source", gm.getExtString(3));
				grp.mAttris.addAttribute("memo", gm.getExtString(4));
				grp.mAttris.addAttribute("forward", "true");
				grp.addSubElement(PlainDomStruct.buildInfoSubElement(gm.getExtString(0), 
						gm.getExtString(1), gm.getWebUrl(), gm.getExtString2(1), gm.getAndroidUrl(), gm.getIosUrl()));
			}
		}else if(m.getFromType() == XMessage.FROMTYPE_DISCUSSION){// 讨论组
			// Discussions carry only guid and have no location or emotion branch, so those message
			// types get no type attribute here.
			msg = new Grp();
			msg.mAttris.addAttribute("guid", m.getOtherSideId());
			if(type == XMessage.TYPE_TEXT){
				msg.mAttris.addAttribute("type", "msg");
			}else if(type == XMessage.TYPE_PHOTO){
				msg.mAttris.addAttribute("type", "msg");
			}else if(type == XMessage.TYPE_VOICE){
				msg.mAttris.addAttribute("type", "msg");
			}else if(type == XMessage.TYPE_VIDEO){
				msg.mAttris.addAttribute("type", "msg");
			}else if(type == XMessage.TYPE_FILE){
				msg.mAttris.addAttribute("type", "offline_send");
			}else if(type == XMessage.TYPE_INFO){// 详细信息
				msg.mAttris.addAttribute("type", "information");
				GCMessage gm = (GCMessage)m;
				Grp grp = (Grp)msg;
				grp.mAttris.addAttribute("msgtype", "information");
				grp.mAttris.addAttribute("sourceid", gm.getExtString(2));
				grp.mAttris.addAttribute("source", gm.getExtString(3));
				grp.mAttris.addAttribute("memo", gm.getExtString(4));
				grp.mAttris.addAttribute("forward", "true");
				grp.addSubElement(PlainDomStruct.buildInfoSubElement(gm.getExtString(0), 
						gm.getExtString(1), gm.getWebUrl(), gm.getExtString2(1), gm.getAndroidUrl(), gm.getIosUrl()));
			}
			
		}else if (m.getFromType() == XMessage.FROMTYPE_BIZ) {// 服务号
			msg = new Biz();
			// The BIZ_* kinds address the service number through m.getOtherSideId(), while all
			// other kinds use m.getUserId() as appid.
			if(type == XMessage.TYPE_BIZ_HTML || type == XMessage.TYPE_BIZ_IMAGE || type == XMessage.TYPE_BIZ_TEXT){
				msg.mAttris.addAttribute("appid", m.getOtherSideId());
				msg.mAttris.addAttribute("type", "p2b");
				if(type == XMessage.TYPE_TEXT){
					msg.mAttris.addAttribute("msgtype", "text");
				}else if(type == XMessage.TYPE_PHOTO){
					msg.mAttris.addAttribute("msgtype", "custompic");
				}else if(type == XMessage.TYPE_VOICE){
					msg.mAttris.addAttribute("msgtype", "voice");
				}else if(type == XMessage.TYPE_VIDEO){
					msg.mAttris.addAttribute("msgtype", "video");
				}else if(type == XMessage.TYPE_FILE){
					msg.mAttris.addAttribute("msgtype", "file");
				}
			}else{
				msg.mAttris.addAttribute("type", "p2b");
				msg.mAttris.addAttribute("appid",m.getUserId());
				if(type == XMessage.TYPE_TEXT){
					msg.mAttris.addAttribute("msgtype", MSGTYPE);
				}else if(type == XMessage.TYPE_PHOTO){
					msg.mAttris.addAttribute("msgtype", "pic");
					msg.mAttris.addAttribute("filename", m.getFileName());
					// filetype is the text after the last dot: a.b.png gives png, and a name
					// without a dot gives the whole name because lastIndexOf returns -1.
					msg.mAttris.addAttribute("filetype", m.getFileName().substring(m.getFileName().lastIndexOf(".")+1));
				}else if(type == XMessage.TYPE_VOICE){
					msg.mAttris.addAttribute("msgtype", "voice");
					// Voice file names get .amr appended; video names get .mp4 plus a .jpeg
					// thumbnail name built from the same base.
					msg.mAttris.addAttribute("filename", m.getFileName()+".amr");
					msg.mAttris.addAttribute("filetype","amr");
				}else if(type == XMessage.TYPE_VIDEO){
					msg.mAttris.addAttribute("msgtype", "video");
					msg.mAttris.addAttribute("filename", m.getFileName()+".mp4");
					msg.mAttris.addAttribute("filetype","mp4");
					msg.mAttris.addAttribute("thumburl", m.getFileName()+".jpeg");
				}else if(type == XMessage.TYPE_FILE){
					GCMessage gm = (GCMessage)m;
					msg.mAttris.addAttribute("msgtype", "file");
					msg.mAttris.addAttribute("displayname", gm.getExtString2(0));
					// displayname and filetype both come from the second extension set's index 0,
					// e.g. report.pdf gives filetype pdf.
					msg.mAttris.addAttribute("filetype",gm.getExtString2(0).substring(gm.getExtString2(0).lastIndexOf(".") + 1));
					// A tag name whose last dot is after index 0 is treated as already having an
					// extension. Otherwise the display name's extension is appended: tag abc and
					// display report.pdf give abc.pdf. When the display name has no usable
					// extension, the bare tag is sent, and a dot at index 0 does not count.
					if(m.getFileTagName().lastIndexOf(".")>0){
						msg.mAttris.addAttribute("filename", m.getFileTagName());
					}else{  
						if(m.getDisplayName().lastIndexOf(".")>0){
							msg.mAttris.addAttribute("filename", m.getFileTagName()+"."+m.getDisplayName().substring(m.getDisplayName().lastIndexOf(".")+1));
						}else{
							msg.mAttris.addAttribute("filename", m.getFileTagName());
						}
					}
				}
			}
			
		}
		if(type == XMessage.TYPE_TEXT){// 消息
			String content = m.getContent();
			if(m.getFromType() == XMessage.FROMTYPE_SINGLE) {
				Msg m1 = (Msg)msg;
				// Content accepted by TextViewLeftProvider.isGoodJson is parsed by Gson into a
				// ReplyModel. A model with empty content sends the raw JSON as text; otherwise the
				// plain text and a return element built from the model are both added.
				if(!TextUtils.isEmpty(content) && TextViewLeftProvider.isGoodJson(content)) {
					Gson gson = new Gson();
					ReplyModel replyModel = gson.fromJson(content, ReplyModel.class);
					String text = replyModel.getContent();
					if(TextUtils.isEmpty(text)) {
						m1.addSubElement(PlainDomStruct.buildTextSubElement(content));
					} else {
						m1.addSubElement(PlainDomStruct.buildTextSubElement(text));
						m1.addSubElement(PlainDomStruct.buildReturnSubElement(replyModel));
					}
					
				} else {
					m1.addSubElement(PlainDomStruct.buildTextSubElement(content));
				}
				
			}else if(m.getFromType() == XMessage.FROMTYPE_GROUP || m.getFromType() == XMessage.FROMTYPE_DISCUSSION) {
				Grp grp = (Grp)msg;
				if(m.getFromType() == XMessage.FROMTYPE_GROUP) {
					if(!TextUtils.isEmpty(content) && TextViewLeftProvider.isGoodJson(content)) {
						Gson gson = new Gson();
						ReplyModel replyModel = gson.fromJson(content, ReplyModel.class);
						String text = replyModel.getContent();
						if(TextUtils.isEmpty(text)) {
							grp.addSubElement(PlainDomStruct.buildTextSubElement(content));
						} else {
							grp.addSubElement(PlainDomStruct.buildTextSubElement(text));
							grp.addSubElement(PlainDomStruct.buildReturnSubElement(replyModel));
						}
						
					} else {
						grp.addSubElement(PlainDomStruct.buildTextSubElement(content));
					}
				} else {
					// Discussion text is always sent as plain text and is never parsed as a reply
					// model.
					grp.addSubElement(PlainDomStruct.buildTextSubElement(content));
				}			
			}else if(m.getFromType() == XMessage.FROMTYPE_BIZ) {
				Biz biz = (Biz)msg;
				// Service-number text goes into the Biz body instead of a sub element.
				biz.setBody(m.getContent());
			}

		}else if(type != XMessage.TYPE_INFO){
			//文件服务器  
			String sSslServer = (String) SharedPreferenceManager.getSPValue("isSSlUsed", "", "");
			if("true".equals(sSslServer)){
				msg.mAttris.addAttribute("fileserver", "https://"+mHttpIp+":"+mHttpsPort);
			}else{
				msg.mAttris.addAttribute("fileserver", mHttpIp+":"+mHttpPort);
			}
		}
		if(type == XMessage.TYPE_PHOTO){// 图片
			if(m.getFromType() == XMessage.FROMTYPE_SINGLE) {
				Msg m1 = (Msg)msg;
				m1.addSubElement(PlainDomStruct.buildPhotoSubElement(m.getFileName()));
			}else if(m.getFromType() == XMessage.FROMTYPE_GROUP
					|| m.getFromType() == XMessage.FROMTYPE_DISCUSSION) {
				Grp g = (Grp)msg;
				g.addSubElement(PlainDomStruct.buildPhotoSubElement(m.getFileName()));
			}

		}else if(type == XMessage.TYPE_LOCATION){// 位置
			// Location messages carry the map image name, coordinates, scale and address label as
			// attributes rather than as a sub element.
			msg.mAttris.addAttribute("image", m.getFileName());
			msg.mAttris.addAttribute("x", String.valueOf(m.getLatitude_x()));
			msg.mAttris.addAttribute("y", String.valueOf(m.getLongitude_y()));
			msg.mAttris.addAttribute("scale", String.valueOf(m.getMap_scale()));
			msg.mAttris.addAttribute("label", m.getLocationAdress());
		} else if(type == XMessage.TYPE_EMOTION) { // 表情
			msg.mAttris.addAttribute("emotionid", m.getEmotionId());
			msg.mAttris.addAttribute("icon", m.getEmotionIcon());
			String content = m.getContent();
			if(!TextUtils.isEmpty(content)) {
				// Square brackets are stripped from the emotion name, e.g. [smile] becomes smile;
				// null or empty content is sent as it is.
				content = content.replace("[", "");
				content = content.replace("]", "");
			}
			msg.mAttris.addAttribute("emotionname", content);
		} else if(type == XMessage.TYPE_VOICE){// 语音
			if(m.getFromType() == XMessage.FROMTYPE_SINGLE) {
				Msg m1 = (Msg)msg;
				// The sound element gets the file name with .amr, the duration in seconds as a
				// string and the format amr.
				m1.addSubElement(PlainDomStruct.buildSoundSubElement(m.getFileName()+".amr", 
						String.valueOf(m.getVoiceSeconds()), "amr"));
			}else if(m.getFromType() == XMessage.FROMTYPE_GROUP
					|| m.getFromType() == XMessage.FROMTYPE_DISCUSSION) {
				Grp g = (Grp)msg;
				g.addSubElement(PlainDomStruct.buildSoundSubElement(m.getFileName()+".amr", 
						String.valueOf(m.getVoiceSeconds()), "amr"));
			}

		}else if(type == XMessage.TYPE_VIDEO){// 视频
			if(m.getFromType() == XMessage.FROMTYPE_SINGLE) {
				Msg m1 = (Msg)msg;
				// The file name is passed as both name arguments of the movie element, together
				// with the duration in seconds and the format mp4.
				m1.addSubElement(PlainDomStruct.buildMovieSubElement(m.getFileName(), m.getFileName(), 
						String.valueOf(m.getVideoSeconds()), "mp4"));
			}else if(m.getFromType() == XMessage.FROMTYPE_GROUP
					|| m.getFromType() == XMessage.FROMTYPE_DISCUSSION) {
				Grp g = (Grp)msg;
				g.addSubElement(PlainDomStruct.buildMovieSubElement(m.getFileName(), m.getFileName(), 
						String.valueOf(m.getVideoSeconds()), "mp4"));
			}

		}else if(type == XMessage.TYPE_FILE){// 文件
			if(m.getFromType() == XMessage.FROMTYPE_SINGLE) {
				msg.mAttris.addAttribute("filename", m.getDisplayName());
				msg.mAttris.addAttribute("url", m.getFilePath());
				msg.mAttris.addAttribute("filesize", String.valueOf(m.getFileSize()));
				// A new random UUID is generated on each call, so sending the same message again
				// produces a different uuid.
				msg.mAttris.addAttribute("uuid", UUID.randomUUID().toString());
				if(m.getFileTagName().lastIndexOf(".")>0){
					msg.mAttris.addAttribute("filetag", m.getFileTagName());
				}else{
					if(m.getDisplayName().lastIndexOf(".")>0){
						msg.mAttris.addAttribute("filetag", m.getFileTagName()+"."+m.getDisplayName().substring(m.getDisplayName().lastIndexOf(".")+1));
					}else{
						msg.mAttris.addAttribute("filetag", m.getFileTagName());
					}
				}
				
			}else if(m.getFromType() == XMessage.FROMTYPE_GROUP
					|| m.getFromType() == XMessage.FROMTYPE_DISCUSSION) {
				Grp g = (Grp)msg;
				g.mAttris.addAttribute("filename", m.getDisplayName());
				g.mAttris.addAttribute("url", m.getFilePath());
				g.mAttris.addAttribute("filesize", String.valueOf(m.getFileSize()));
				g.mAttris.addAttribute("uuid", UUID.randomUUID().toString());
				if(m.getFileTagName().lastIndexOf(".")>0){
					g.mAttris.addAttribute("filetag", m.getFileTagName());
				}else{
					if(m.getDisplayName().lastIndexOf(".")>0){
						g.mAttris.addAttribute("filetag", m.getFileTagName()+"."+m.getDisplayName().substring(m.getDisplayName().lastIndexOf(".")+1));
					}else{
						g.mAttris.addAttribute("filetag", m.getFileTagName());
					}
				}
			}

		}
		// These attributes are common to every message kind and are added after the type-specific
		// ones.
		msg.mAttris.addAttribute("sender", GCApplication.getLocalUser());
		msg.mAttris.addAttribute("tag", m.getId());
		msg.mAttris.addAttribute("resend",m.getResendTime());

		msg.mAttris.addAttribute("from", addJidSuffix(this.getUser()));

		// fromname is the true name that login saved under truename_encrypt, read with the other
		// two arguments given here.
		String fromName = (String) SharedPreferenceManager.getSPValue("truename_encrypt", "truename", "");
		msg.mAttris.addAttribute("fromname", fromName);
  
		msg.mAttris.addAttribute("receipt", "false");

		// datetime is the message's send time in milliseconds, formatted with DF_MSGTIME.
		msg.mAttris.addAttribute("datetime", DF_MSGTIME.format(new Date(m.getSendTime())));
		sendPacket(msg);
	}
	
	public List<Discussion> getDiscussions() throws XMPPException{
			
			Grp grp = new Grp();
			grp.mAttris.addAttribute("type", "getmygroups");
			grp.mAttris.addAttribute("userid", getUser());
			
			// Accepts Grp packets whose type is getmygroups or sendok, so both the entries and the
			// end marker reach the same collector.
			PacketCollector collector = createPacketCollector( new PacketFilter() {

				@Override
				public boolean accept(Packet packet) {
					if(packet instanceof Grp){
						Grp grp = (Grp)packet;
						String type = grp.mAttris.getAttributeValue("type");
						if("getmygroups".equals(type)||"sendok".equals(type)){
							return true;
						}
					}
					return false;
				}
			});
			try{
				sendPacket(grp);
				List<Discussion> discussions = new ArrayList<Discussion>();
				
				// Each iteration waits up to the full reply timeout, so the total wait grows with
				// the number of discussions. A pause longer than the timeout yields null, which
				// checkResult turns into an exception that discards the entries already collected.
				// The sendok packet ends the list and is not added to it.
				while(true){
					Grp r = (Grp)collector.nextResult(getReplayTimeOut());
					checkResult(r);
					String type = r.mAttris.getAttributeValue("type");
					if("sendok".equals(type)){
						break;
					}else{
						discussions.add(new Discussion(r.mAttris));
					}
				}
				return discussions;
			}finally{
				collector.cancel();
			}
		}


		/**
		 * 创建讨论组，群组
		 */
		public String createGroup(String groupName,List<String> mIds,HashMap<String, String> mapInfo) throws XMPPException {			
			// The group id is generated on the client and returned only after the server accepts
			// the request; count is mIds.size(), each user's name is mapInfo.get(id), and any
			// exception gives null.
			String guid = UUID.randomUUID().toString();
			Grp req = new Grp();
			
			req.mAttris.addAttribute("type", "newgroup");
			req.mAttris.addAttribute("guid", guid);
			req.mAttris.addAttribute("name", groupName);
			req.mAttris.addAttribute("creator", getUser());
			req.mAttris.addAttribute("domain", getDomain());
			req.mAttris.addAttribute("grptype", "1");
			req.mAttris.addAttribute("open", "true");
			req.mAttris.addAttribute("count", String.valueOf(mIds.size()));
			req.mAttris.addAttribute("catalog", "其他");
			req.mAttris.addAttribute("from", "client");
			for(String id : mIds){
				req.mUsers.add(new User(id, mapInfo.get(id)));
			}
			
			PacketCollector collector = createPacketCollector(
					new GoComPacketFilter(Grp.class, "newgroup"));
			try{
				sendPacket(req);
				Grp r = (Grp)collector.nextResult(getReplayTimeOut());
				checkResult(r);
			}catch(Exception e){
				e.printStackTrace();
				return null;
			}
			finally{
				collector.cancel();
			}
			
			return guid;
		}
		
		/**
		 * 返回认证后字段
		 * @param gid
		 * @param invite
		 * @param remove
		 * @param group
		 * @throws XMPPException
		 */
		public String reviseGroup(String gid,List<String> invite,Collection<String> remove,Group group) throws XMPPException{
			Grp req = new Grp();
			
			PacketCollector collector = null;
			if(invite!=null && invite.size()>0){
				req.mAttris.addAttribute("type", "invite");
				req.mAttris.addAttribute("guid", gid);
				req.mAttris.addAttribute("from", "client");
				req.mAttris.addAttribute("inviterid", getUser());
				String invitername = (String) SharedPreferenceManager.getSPValue("truename_encrypt",
						"truename", "");
				req.mAttris.addAttribute("invitername", invitername);
				// The manager attribute is added only when a group is given and isManager reports
				// true.
				if(group!=null && group.isManager()){
					req.mAttris.addAttribute("manager", getUser());
				}
				int i=0;
				StringBuffer sb = new StringBuffer();
				// Joins the ids with commas and no trailing separator, e.g. u1, u2, u3 give
				// u1,u2,u3.
				for(String id:invite){
					if(i==0){
						sb.append(id);
					}else{
						sb.append(",").append(id);
					}
					i++;
				}
				req.mAttris.addAttribute("userid", sb.toString());
				
				
				collector = createPacketCollector(
						new GoComPacketFilter(Grp.class, "invite"));
				
			}
			// A non-null but empty remove collection still sends removeuser, with an empty userid.
			if(remove!=null){
				
				req.mAttris.addAttribute("type", "removeuser");
				req.mAttris.addAttribute("guid", gid);
				req.mAttris.addAttribute("manager", getUser());
				req.mAttris.addAttribute("from", "client");
				
				int i=0;
				StringBuffer sb = new StringBuffer();
				for(String id:remove){
					if(i==0){
						sb.append(id);
					}else{
						sb.append(",").append(id);
					}
					i++;
				}
				req.mAttris.addAttribute("userid", sb.toString());
				
				collector = createPacketCollector(
						new GoComPacketFilter(Grp.class, "removeuser"));
				
			}
			
			try{
				sendPacket(req);
				Grp r = (Grp)collector.nextResult(getReplayTimeOut());
				checkResult(r);
				
				// Returns the reply's result attribute after checkResult has rejected timeouts and
				// isResultAttrNo replies.
				return r.mAttris.getAttributeValue("result");
			}finally{
				collector.cancel();
			}
		}
		
		//退出讨论或者群
		public void exitGroup(String gid) throws XMPPException {
			// Sends quitgroup for the current user and waits for the matching reply; a failure
			// reaches the caller as XMPPException.
			Grp req = new Grp();
			req.mAttris.addAttribute("type", "quitgroup");
			req.mAttris.addAttribute("guid", gid);
			req.mAttris.addAttribute("userid", getUser());
			req.mAttris.addAttribute("from", "client");
			
			PacketCollector collector = createPacketCollector(
					new GoComPacketFilter(Grp.class, "quitgroup"));
			try{
				sendPacket(req);
				Grp r = (Grp)collector.nextResult(getReplayTimeOut());
				checkResult(r);
			}finally{
				collector.cancel();
			}
		}
		/**
		 * 解散群
		 */
		public void dismissGroup(String gid) throws XMPPException{
			
			// Same exchange as exitGroup with type dismissgroup.
			Grp req = new Grp();
			req.mAttris.addAttribute("type", "dismissgroup");
			req.mAttris.addAttribute("guid", gid);
			req.mAttris.addAttribute("userid", getUser());
			req.mAttris.addAttribute("from", "client");
			
			
			PacketCollector collector = createPacketCollector(
					new GoComPacketFilter(Grp.class, "dismissgroup"));
			try{
				sendPacket(req);
				Grp r = (Grp)collector.nextResult(getReplayTimeOut());
				checkResult(r);	
			}finally{
				collector.cancel();
			}
			
		}
		   
		/*
		 * 修改群信息，返回结果字段
		 * */
		public String changeGroupInfo(String newName, Group mGroup,String field) throws XMPPException {
			// Unchanged fields are copied from mGroup's attributes so the update carries the full
			// group state next to the new name; field tells the server which value is being
			// changed.
			Grp grp = new Grp();
			grp.mAttris.addAttribute("type", "updategroup");
			grp.mAttris.addAttribute("guid", mGroup.getId());
			grp.mAttris.addAttribute("name", newName);
			grp.mAttris.addAttribute("grptype",mGroup.getAttris().getAttributeValue("grptype"));
			grp.mAttris.addAttribute("open", mGroup.getOpen());
			grp.mAttris.addAttribute("count", String.valueOf(mGroup.getTotalCount()));
			grp.mAttris.addAttribute("catalog", mGroup.getAttris().getAttributeValue("catalog"));
			grp.mAttris.addAttribute("from", "client");
			grp.mAttris.addAttribute("descrption", mGroup.getAttris().getAttributeValue("descrption"));
			grp.mAttris.addAttribute("field", field);
			
			PacketCollector collector = createPacketCollector(
				new GoComPacketFilter(Grp.class, "updategroup"));
			
			try{
				sendPacket(grp);
				Grp r = (Grp)collector.nextResult(getReplayTimeOut());
				checkResult(r);
				if(r==null){
					return null;
				}
				return r.mAttris.getAttributeValue("result");
				
			} finally{
				collector.cancel();
			}
		}
		/**
		 * version 版本号
		 * 手机版本更新
		 */
		public void appUpdata(String version){
			// Reports the app version with only the device type attribute added, and does not
			// wait.
			Sys c = new Sys();
			c.mAttris.addAttribute("version",version);
			c.mAttris.addAttribute("type", "mobileversion");
			c.addOnlyDevicetype();
			sendPacket(c);
		}
		/**
		 * Applies only to single chats, where the message has no group id; it tells the sender the
		 * file was received on mobile and uses the message id as uuid.
		 */
		public void sendReceiveFile(GCMessage xMessage){
			if(TextUtils.isEmpty(xMessage.getGroupId())){
				Msg trs = new Msg();
				String to = addJidSuffix(xMessage.getUserId());
				String from = addJidSuffix(GCApplication.getLocalUser());
				String filename = xMessage.getDisplayName();
				String fromname = GCUserBaseInfoProvider.getInstance().loadUserName(GCApplication.getLocalUser());
				
				trs.mAttris.addAttribute("type", "p2p");
				trs.mAttris.addAttribute("msgtype", "offline_success_receive");
				trs.mAttris.addAttribute("from",from);
				trs.mAttris.addAttribute("to",to);
    			trs.mAttris.addAttribute("receivetype","mobile");
				trs.mAttris.addAttribute("filename", filename);
				trs.mAttris.addAttribute("fromname", fromname);
				trs.mAttris.addAttribute("filetag", xMessage.getFileTagName());
				trs.mAttris.addAttribute("filesize", String.valueOf(xMessage.getFileSize()));
				trs.mAttris.addAttribute("uuid", xMessage.getId());
				trs.mAttris.addAttribute("device", "mobile");
				sendPacket(trs);
			}
		}
		
		/**
		 * 检查服务器是否有未读消息
		 */
		public void checkPost(){
			// Sends a check request of type check and returns at once; any reply is not read here.
			// The three methods below do the same for Mail, News and Sysmsg.
			Post post = new Post();
			post.mAttris.addAttribute("type", "check");
			sendPacket(post);
		}
		public void checkMail(){
			Mail mail = new Mail();
			mail.mAttris.addAttribute("type", "check");
			sendPacket(mail);
		}
		public void checkNews(){
			News news = new News();
			news.mAttris.addAttribute("type", "check");
			sendPacket(news);
		}
		public void checkSysmsg(){
			Sysmsg sys = new Sysmsg();
			sys.mAttris.addAttribute("type", "check");
			sendPacket(sys);
		}
		
		/**
		 * 修改密码
		 * @param sys
		 */
		public void changPWD(Sys sys){
			// Sends a Sys packet that the caller has built and does not wait for a reply.
			sendPacket(sys);
		}
		/**
		 * 获取权限值
		 * @param userId
		 */
		public String getRights(String userId){
			// Returns the rights string, or null on a timeout or rejected result, because the
			// XMPPException is printed and swallowed.
			Sys sys = new Sys();
			sys.mAttris.addAttribute("type", "getrights");
			sys.mAttris.addAttribute("uid", userId);
			
			String rights = null;
			PacketCollector collector = createPacketCollector(
					new GoComPacketFilter(Sys.class, new AttributeHelper(sys.mAttris)));
			try{

				sendPacket(sys);
				Sys r = (Sys)collector.nextResult(getReplayTimeOut());
				checkResult(r);
				rights = r.mAttris.getAttributeValue("rights");
			} catch(XMPPException e){
				e.printStackTrace();
			} finally{
				collector.cancel();
			}
			return rights;
		}
		/**
		 * 获取用户domain
		 */
		public String getDomain() {
			// Returns the text after the first @ of the local user id, e.g. u1@d1 gives d1;
			// without an @, indexOf returns -1, so the whole id is returned.
			String user = GCApplication.getLocalUser();
			return user.substring(user.indexOf("@") + 1);
		}
		/**
		 * 取消服务号订阅
		 * @param id 服务号appid
		 * @throws XMPPException
		 */
		public String unsubscribeServiceNumber(String id) throws XMPPException{
			// Sends a p2b event with code 2 and returns the reply's result attribute; every
			// exception is printed and gives null, even though the signature declares
			// XMPPException.
			String result = null;
			Biz msgBiz = new Biz();
			msgBiz.mAttris.addAttribute("type", "p2b");
			msgBiz.mAttris.addAttribute("msgtype","event");
			msgBiz.mAttris.addAttribute("appid",id);
			msgBiz.mAttris.addAttribute("datetime", String.valueOf(System.currentTimeMillis()));
			msgBiz.mAttris.addAttribute("sender",getUser());
			msgBiz.setSubscribe(2, "", "", "", "", "", "", "", "");
			PacketCollector collector = createPacketCollector(
					new GoComPacketFilter(Biz.class, "p2b"));
			try{
				sendPacket(msgBiz);
				Biz r = (Biz)collector.nextResult(getReplayTimeOut());
				checkResult(r);
				result = r.mAttris.getAttributeValue("result");
				
			}catch(Exception e){
				e.printStackTrace();
			}
			
			collector.cancel();
			return result;
		}
		/**
		 * 订阅服务号
		 * @param id 服务号appid
		 * @throws XMPPException
		 */
		public String subscribeServiceNumber(String id) throws XMPPException{
			// Same exchange as unsubscribeServiceNumber with code 1, and the collector is
			// cancelled in finally.
			String result = null;
			Biz msgBiz = new Biz();
			msgBiz.mAttris.addAttribute("type", "p2b");
			msgBiz.mAttris.addAttribute("msgtype","event");
			msgBiz.mAttris.addAttribute("appid",id);
			msgBiz.mAttris.addAttribute("datetime", String.valueOf(System.currentTimeMillis()));
			msgBiz.mAttris.addAttribute("sender",getUser());
			msgBiz.setSubscribe(1, "", "", "", "", "", "", "", "");
			PacketCollector collector = createPacketCollector(
					new GoComPacketFilter(Biz.class, "p2b"));
			try{
				sendPacket(msgBiz);
				Biz r = (Biz)collector.nextResult(getReplayTimeOut());
				checkResult(r);
				result = r.mAttris.getAttributeValue("result");
				
			} catch(Exception e){
				e.printStackTrace();
			}finally{
				collector.cancel();
			}
			return result;
		}
		/**
		 * 服务号详情
		 * @param id 服务号appid
		 * @throws XMPPException
		 */

		public ServiceNumber getServiceNumberInfo(String id) throws XMPPException{
			// subscribed is true unless the attribute is exactly false, so a missing attribute
			// counts as subscribed; any exception gives null.
			ServiceNumber serviceNumber = null;
			Biz biz = new Biz();
			biz.mAttris.addAttribute("type", "getappinfo");
			biz.mAttris.addAttribute("appid", id);
			biz.mAttris.addAttribute("userid", getUser());
			PacketCollector collector = createPacketCollector(
					new GoComPacketFilter(Biz.class, "getappinfo"));
			try{
				sendPacket(biz);
				Biz r = (Biz)collector.nextResult(getReplayTimeOut());
				checkResult(r);
				serviceNumber = new ServiceNumber();
				serviceNumber.setmId(r.mAttris.getAttributeValue("appid"));
				serviceNumber.setName(r.mAttris.getAttributeValue("name"));
				serviceNumber.setMemo(r.mAttris.getAttributeValue("memo"));
				String subscribed =	r.mAttris.getAttributeValue("subscribed");
				if("false".equals(subscribed)){
					serviceNumber.setSubscribed(false);
				}else{
					serviceNumber.setSubscribed(true);
				}
				serviceNumber.setSubscribemod(r.mAttris.getAttributeValue("subscribemod"));
				
				
			} catch(Exception e){
				e.printStackTrace();
				serviceNumber = null;
			}finally{
				collector.cancel();
			}
			return serviceNumber;
		}
		
		/**
		 * 群组应用详情
		 * @param appId
		 * @param groupId
		 * @throws XMPPException
		 */
		public GroupApp getGroupAppInfo(String appId,String groupId) throws XMPPException{
			// installed becomes 1 only for exactly 1, otherwise 0. isopen changes the open flag
			// only for 0 or 1, so any other value leaves GroupApp's default.
			GroupApp groupMobileApp = null;
			Grp grp = new Grp();
			grp.mAttris.addAttribute("type", "getappinfo");
			grp.mAttris.addAttribute("appid", appId);
			grp.mAttris.addAttribute("groupid", groupId);
			PacketCollector collector = createPacketCollector(
					new GoComPacketFilter(Grp.class, "getappinfo"));
			try{
				sendPacket(grp);
				Grp r = (Grp)collector.nextResult(getReplayTimeOut());
				checkResult(r);
				groupMobileApp = new GroupApp();
				groupMobileApp.setmId(r.mAttris.getAttributeValue("appid"));
				groupMobileApp.setName(r.mAttris.getAttributeValue("name"));
				groupMobileApp.setMemo(r.mAttris.getAttributeValue("memo"));
				String installed =	r.mAttris.getAttributeValue("installed");
				if("1".equals(installed)){
					groupMobileApp.setIfInstalled("1");
				}else{
					groupMobileApp.setIfInstalled("0");
				}
				String isopen = r.mAttris.getAttributeValue("isopen");
				if("0".equals(isopen)){
					groupMobileApp.setOpen(false);
				}else if("1".equals(isopen)){
					groupMobileApp.setOpen(true);
				}
			}catch(Exception e){
				e.printStackTrace();
				groupMobileApp = null;
			}finally{
				collector.cancel();
			}
			return groupMobileApp;
		}
		/**
		 * 群应用安装，卸载
		 * @param appId
		 * @param groupId
		 * @param userId
		 * @param installOrNot
		 * @throws XMPPException
		 */
		public GroupApp installOrUninstallApp(String appId,String groupId,String userId,boolean installOrNot) throws XMPPException{
			GroupApp groupMobileApp = null;
			Grp grp = new Grp();
			grp.mAttris.addAttribute("type","g2b");
			grp.mAttris.addAttribute("msgtype","event");
			grp.mAttris.addAttribute("datetime",String.valueOf(System.currentTimeMillis()));
			grp.mAttris.addAttribute("appid",appId);
			grp.mAttris.addAttribute("groupid",groupId);
			grp.mAttris.addAttribute("sender",userId);
			// Install sends code 1 and uninstall code 2, both with the g2b marker.
			if(installOrNot){ 
				grp.setSubscribe(1,"g2b");
			}else{ 
				grp.setSubscribe(2,"g2b");
			}
			PacketCollector collector = createPacketCollector(new GoComPacketFilter(Grp.class,"g2b"));
			try{
				sendPacket(grp);
				Grp r = (Grp)collector.nextResult(getReplayTimeOut());
				checkResult(r);
				String result=r.mAttris.getAttributeValue("result");
				// Only an ok result creates a GroupApp, which takes type and key from the reply's
				// buttonMap when present; any other result returns null.
				if("ok".equals(result)){
					groupMobileApp = new GroupApp();
					Map menu = r.buttonMap;
					if(menu.containsKey("type")){
						groupMobileApp.setType((String) menu.get("type"));
					}			
					if(menu.containsKey("key")){
						groupMobileApp.setKey((String) menu.get("key"));
					}
				}
			}catch(Exception e){
				e.printStackTrace();
				groupMobileApp = null;
			}finally{
				collector.cancel();
			}
			return groupMobileApp;
		}
		
		/**
		 * 所有群应用列表
		 * @param type
		 * @param groupId
		 * @throws XMPPException
		 */
		public List<GroupApp> getGroupApp(String type,String groupId) throws XMPPException{
			// The caller's type becomes the scope attribute; failures are printed and give null.
			List<GroupApp> mGroupAllAppList = null;
			Grp grp = new Grp();
			grp.mAttris.addAttribute("type", "getapplist");
			grp.mAttris.addAttribute("scope", type);
			grp.mAttris.addAttribute("groupid", groupId);
			PacketCollector collector = createPacketCollector(new GoComPacketFilter(Grp.class, "getapplist"));
			try{
				sendPacket(grp);
				Grp r = (Grp)collector.nextResult(getReplayTimeOut());
				checkResult(r);
				mGroupAllAppList = r.mGroupAllAppList;
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				collector.cancel();
			}
			return mGroupAllAppList;
		}
		
		/**
		 * 获取已用群应用
		 * @param groupId
		 * @throws XMPPException
		 */
		public List<AppExt> getAppExt(String groupId) throws XMPPException{
			// Returns the group's mGroupAppExt list from the reply, or null after any failure.
			List<AppExt> mGroupAppExt = null;
			Grp grp = new Grp();
			grp.mAttris.addAttribute("type", "getappext");
			grp.mAttris.addAttribute("groupid", groupId);
			PacketCollector collector = createPacketCollector(new GoComPacketFilter(Grp.class, "getappext"));
			try{
				sendPacket(grp);
				Grp r = (Grp)collector.nextResult(getReplayTimeOut());
				checkResult(r);
				mGroupAppExt = r.mGroupAppExt;
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				collector.cancel();
			}
			return mGroupAppExt;
		}
		/**
		 * 频道应用列表
		 * @throws XMPPException
		 */
		public List<AppExt> getChannelAppExt() throws XMPPException{
			// Same pattern for channel apps, keyed by the current user instead of a group.
			List<AppExt> mChannelAppExt = null;
			Biz biz = new Biz();
			biz.mAttris.addAttribute("type", "getappext");
			biz.mAttris.addAttribute("userid", getUser());
			PacketCollector collector = createPacketCollector(new GoComPacketFilter(Biz.class, "getappext"));
			try{
				sendPacket(biz);
				Biz r = (Biz)collector.nextResult(getReplayTimeOut());
				checkResult(r);
				mChannelAppExt = r.mChannelAppExt;
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				collector.cancel();
			}
			return mChannelAppExt;
		}
		/**
		 * 发送频道应用
		 * @param appExt
		 * @throws XMPPException
		 */
		public AppExtResult sendChannelAppExt(AppExt appExt) throws XMPPException {
			// Text extensions go into mTextAppExt and every other msgtype into mFileAppExt. On ok
			// the content is the first entry of mAppExtResult; on no the reason is kept; any other
			// result gives null. A timeout leaves r null, the access throws, and the catch returns
			// null.
			AppExtResult appExtResult = null;
			Biz biz = new Biz();
			biz.mAttris.addAttribute("type", "sendappext");
			biz.mAttris.addAttribute("userid",getUser());
			biz.mAttris.addAttribute("extid", appExt.getExtId());
			biz.mAttris.addAttribute("msgtype", appExt.getMsgType());
		
			String msgType = appExt.getMsgType();
			if("text".equals(msgType)){
				biz.mTextAppExt.add(appExt);
			}else{
				biz.mFileAppExt.add(appExt);
			}
			PacketCollector collector = createPacketCollector(
					new GoComPacketFilter(Biz.class, "sendappext"));
			try{
				sendPacket(biz);
				Biz r = (Biz)collector.nextResult(getReplayTimeOut());
				String result = r.mAttris.getAttributeValue("result");
				if("ok".equals(result)){
					appExtResult = new AppExtResult();
					appExtResult.setContent(r.mAppExtResult.get(0));
					appExtResult.setResultType(r.mAttris.getAttributeValue("resulttype"));
				}else if("no".equals(result)){
					appExtResult = new AppExtResult();
					appExtResult.setReason(r.mAttris.getAttributeValue("reason"));
				}
			}catch(Exception e){
				e.printStackTrace();
				appExtResult = null;
			}finally{
				collector.cancel();
			}
			return appExtResult;
		}
		/**
		 * 发送群应用
		 * @param appExt
		 * @throws XMPPException
		 */
		public AppExtResult sendAppExt(AppExt appExt) throws XMPPException{
			// Same as sendChannelAppExt but sent as a Grp packet that also carries the extension's
			// group id.
			AppExtResult appExtResult = null;
			Grp grp = new Grp();
			grp.mAttris.addAttribute("type", "sendappext");
			grp.mAttris.addAttribute("groupid", appExt.getGroupId());
			grp.mAttris.addAttribute("userid", getUser());
			grp.mAttris.addAttribute("extid", appExt.getExtId());
			grp.mAttris.addAttribute("msgtype", appExt.getMsgType());
			String msgtype = appExt.getMsgType();
			if("text".equals(msgtype)){
				grp.mTextAppExt.add(appExt);
			}else{
				grp.mFileAppExt.add(appExt);
			}
			PacketCollector collector = createPacketCollector(
					new GoComPacketFilter(Grp.class, "sendappext"));
			try{
				sendPacket(grp);
				Grp r = (Grp) collector.nextResult(getReplayTimeOut());
				String result = r.mAttris.getAttributeValue("result");	
				if("ok".equals(result)){
					appExtResult = new AppExtResult();
					appExtResult.setContent(r.mAppExtResult.get(0));
					appExtResult.setResultType(r.mAttris.getAttributeValue("resulttype"));
				}else if("no".equals(result)){
					appExtResult = new AppExtResult();
					appExtResult.setReason(r.mAttris.getAttributeValue("reason"));
				}
			}catch(Exception e){
				e.printStackTrace();
				appExtResult = null;
			}finally{
				collector.cancel();
			}
			return appExtResult;
		}
		/**
		 * 用户订阅的服务号列表
		 * @throws XMPPException
		 */
		public List<ServiceNumber> getServiceNumber() throws XMPPException{
			// Requests subscribed service apps for the user and domain and returns
			// mServiceNumbers, or null after a failure.
			List<ServiceNumber> mServiceNumbers = null;
			Biz biz = new Biz();
			biz.mAttris.addAttribute("type", "getapplist");
			biz.mAttris.addAttribute("userid", getUser());
			biz.mAttris.addAttribute("domain", getDomain());
			biz.mAttris.addAttribute("apptype", "service");
			biz.mAttris.addAttribute("scope", "subscribed");
			PacketCollector collector = createPacketCollector(
					new GoComPacketFilter(Biz.class, "getapplist"));
			try{
				sendPacket(biz);
				Biz r = (Biz)collector.nextResult(getReplayTimeOut());
				checkResult(r);
				mServiceNumbers = r.mServiceNumbers;
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				collector.cancel();
			}
			return mServiceNumbers;
		}
		
		/**
		 * 获取所有服务号
		 * @throws XMPPException
		 */
		public List<ServiceNumber> getAllServiceNumber() throws XMPPException{
			// Identical to getServiceNumber except scope all, and the result is read from
			// mAllServiceNumbers.
			List<ServiceNumber> mAllServiceNumbers = null;
			Biz biz = new Biz();
			biz.mAttris.addAttribute("type", "getapplist");
			biz.mAttris.addAttribute("userid", getUser());
			biz.mAttris.addAttribute("domain", getDomain());
			biz.mAttris.addAttribute("apptype", "service");
			biz.mAttris.addAttribute("scope", "all");
			PacketCollector collector = createPacketCollector(
					new GoComPacketFilter(Biz.class, "getapplist"));
			try{
				sendPacket(biz);
				Biz r = (Biz)collector.nextResult(getReplayTimeOut());
				checkResult(r);
				mAllServiceNumbers = r.mAllServiceNumbers;
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				collector.cancel();
			}
			return mAllServiceNumbers;
		}
		
		/**
		 * 搜索服务号
		 * @param key
		 */
		public List<ServiceNumber> searchServiceNumber(String key){
			// Searches service apps by key and returns mServiceNumbers; every failure gives null.
			List<ServiceNumber> mServiceNumbers = null;
			Biz biz = new Biz();
			biz.mAttris.addAttribute("type", "search");
			biz.mAttris.addAttribute("words", key);
			biz.mAttris.addAttribute("userid", getUser());
			biz.mAttris.addAttribute("domain", getDomain());
			biz.mAttris.addAttribute("apptype", "service");
			PacketCollector collector = createPacketCollector(
					new GoComPacketFilter(Biz.class, "search"));
			try{
				sendPacket(biz);
				Biz r = (Biz)collector.nextResult(getReplayTimeOut());
				checkResult(r);
				mServiceNumbers = r.mServiceNumbers;
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				collector.cancel();
			}
			return mServiceNumbers;
			
		}
		
		/**
		 * 群应用列表检查，返回md5 校验码
		 * @param groupId
		 * @throws XMPPException
		 */
		public String checkGroupAppList(String groupId) throws XMPPException{
			// Returns the applistmd5 value from the reply, or null on any failure.
			String md5 = null;
			Grp grp = new Grp();
			grp.mAttris.addAttribute("type", "checkapplist");
			grp.mAttris.addAttribute("groupid", groupId);
			PacketCollector collector = createPacketCollector(
					new GoComPacketFilter(Grp.class, "checkapplist"));
			try{
				sendPacket(grp);
				Grp r = (Grp)collector.nextResult(getReplayTimeOut());
				checkResult(r);
				md5 = r.mAttris.getAttributeValue("applistmd5");
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				collector.cancel();
			}
			return md5;
		}
		/**
		 * 群应用 获取token
		 * @param appid
		 * @throws XMPPException
		 */
		public String getGroupAppToken(String appid) throws XMPPException{
			// Unlike the group branch of MenuEventGetToken, this request has no userid attribute;
			// failures give null.
			String token_toh5 = null;
			Grp reqB = new Grp();
			reqB.mAttris.addAttribute("type", "getusertoken");
			reqB.mAttris.addAttribute("appid", appid);
			PacketCollector collector = createPacketCollector(
					new GoComPacketFilter(Grp.class, "getusertoken"));
			try{
				sendPacket(reqB);
				Grp r = (Grp) collector.nextResult(getReplayTimeOut());
				checkResult(r);
				token_toh5 = r.mAttris.getAttributeValue("token");
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				collector.cancel();
			}
			return token_toh5;
		}
		/**
		 * 夹子应用列表
		 * @throws XMPPException
		 */
		public List<LiteAppGroup> getLiteAppList() throws XMPPException{
			// Returns the app groups parsed from the LiteApp reply, or null after any failure.
			List<LiteAppGroup> mAppGroupList=null;
			LiteApp liteApp = new LiteApp();
			liteApp.mAttris.addAttribute("type", "getapplist");
			PacketCollector collector = createPacketCollector(
					new GoComPacketFilter(LiteApp.class, "getapplist"));
			try{
				sendPacket(liteApp);
				LiteApp r = (LiteApp) collector.nextResult(getReplayTimeOut());
				checkResult(r);
				mAppGroupList=r.mAppGroupList;
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				collector.cancel();
			}
			return mAppGroupList;
		}
		/**
		 * 夹子应用banner
		 * @throws XMPPException
		 */
		public List<BannerItem> getLiteAppBanner() throws XMPPException{
			// Returns the banner items from the LiteApp reply, or null after any failure.
			List<BannerItem>  mBannerList=null;
			LiteApp liteApp = new LiteApp();
			liteApp.mAttris.addAttribute("type", "getbanner");
			PacketCollector collector = createPacketCollector(
					new GoComPacketFilter(LiteApp.class, "getbanner"));
			try{
				sendPacket(liteApp);
				LiteApp r = (LiteApp) collector.nextResult(getReplayTimeOut());
				checkResult(r);
				mBannerList=r.mBannerList;
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				collector.cancel();
			}
			return mBannerList;
		}
		/**
		 * 夹子应用获取token
		 * @param appid
		 * @throws XMPPException
		 */
		public String getLiteAppToken(String appid) throws XMPPException{
			// Returns the token from a LiteApp getusertoken reply, or null after any failure.
			String token_toh5=null;
			LiteApp liteApp = new LiteApp();
			liteApp.mAttris.addAttribute("type", "getusertoken");
			liteApp.mAttris.addAttribute("appid", appid);
			
			PacketCollector collector = createPacketCollector(
					new GoComPacketFilter(LiteApp.class, "getusertoken"));
			try{
				sendPacket(liteApp);
				LiteApp r = (LiteApp) collector.nextResult(getReplayTimeOut());
				checkResult(r);
				token_toh5 = r.mAttris.getAttributeValue("token");
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				collector.cancel();
			}
			return token_toh5;
		}
		
		/**
		 * 关闭或打开摄像头
		 */
		public List<TalkState> closeOrOpenCamear(String type,String sdk,String groupid ,String roomid,String gocomid,String userId,String tomode,String from) throws XMPPException{
			// The type parameter sets both the request type and the reply filter. Only a timeout
			// throws; checkResult is not called, so a rejected result still returns its talk
			// states.
			Talk reqT = new Talk();
			reqT.mAttris.addAttribute("type", type);
			reqT.mAttris.addAttribute("sdk", sdk);
			reqT.mAttris.addAttribute("groupid", groupid);
			reqT.mAttris.addAttribute("roomid", roomid);
			reqT.mAttris.addAttribute("gocomid", gocomid);
			reqT.mAttris.addAttribute("userid", userId);
			reqT.mAttris.addAttribute("tomode", tomode);
			reqT.mAttris.addAttribute("from", from);

			PacketCollector collector = createPacketCollector(new TalkTypePacketFilter(type));
			try {
				sendPacket(reqT);
				Talk r = (Talk) collector.nextResult(getReplayTimeOut());
				if(r == null){
					throw new XMPPException("No response from the server.");
				}
				return r.getTalk();
			} finally {
				collector.cancel();
			}
			
		}
	
		/**
		 * 用户重新加入会议
		 * @param type
		 * @param sdk
		 * @param groupid
		 * @param groupName
		 * @param roomid
		 * @param gocomid
		 * @param userId
		 * @param media
		 */
		public List<TalkState>  userReJoin(String type,String sdk,String groupid,String groupName,String roomid,String gocomid,String userId,String userName,String media,String from) {
		
			// Returns null on a timeout instead of throwing, and no result check is applied to the
			// reply.
			Talk reqT = new Talk();	
			reqT.mAttris.addAttribute("type", type);
			reqT.mAttris.addAttribute("sdk", sdk);
			reqT.mAttris.addAttribute("groupid", groupid);
			reqT.mAttris.addAttribute("groupname", groupName);
			reqT.mAttris.addAttribute("roomid", roomid);
			reqT.mAttris.addAttribute("gocomid", gocomid);
			reqT.mAttris.addAttribute("userid", userId);
			reqT.mAttris.addAttribute("username", userName);
			reqT.mAttris.addAttribute("media", media);
			reqT.mAttris.addAttribute("from", from);			
			
			PacketCollector collector = createPacketCollector(
					new TalkTypePacketFilter(type));
			try{
				sendPacket(reqT);
				Talk r = (Talk)collector.nextResult(getReplayTimeOut());
				if(r==null){
					return null;
				}
				return r.getTalk();
			}finally{
				collector.cancel();
			}
			
		}
		
		/**
		 * 传递出来不同的type得到，统计加入和出这次会议的见证人数
		 * @param type
		 * @param sdk
		 * @param groupid
		 * @param roomid
		 * @param userId
		 * @param from
		 */
		public void witnessJoinOrExit(String type,String sdk,String groupid,String roomid,String userId,String from) {
			// Only sends the witness report; the collector is cancelled right after sending and no
			// reply is read.
			Talk reqT = new Talk();	
			reqT.mAttris.addAttribute("type", type);
			reqT.mAttris.addAttribute("sdk", sdk);
			reqT.mAttris.addAttribute("groupid", groupid);
			reqT.mAttris.addAttribute("roomid", roomid);
			reqT.mAttris.addAttribute("userid", userId);
			reqT.mAttris.addAttribute("from", from);
			
			PacketCollector collector = createPacketCollector(new TalkTypePacketFilter(type));
			try {
				sendPacket(reqT);
			} finally {
				collector.cancel();
			}
		}
		
		/**
		 * Sends the caller's presence value for a user in a room and returns the talk states of
		 * the first Talk reply whose type matches.
		 */
		public List<TalkState>  presenceOfStatus(String type,String groupid, String roomid,String gocomid,String userId,String presence){
			Talk reqT = new Talk();
			reqT.mAttris.addAttribute("type", type);
			reqT.mAttris.addAttribute("groupid", groupid);
			reqT.mAttris.addAttribute("roomid", roomid);
			reqT.mAttris.addAttribute("gocomid", gocomid);
			reqT.mAttris.addAttribute("userid", userId);
			reqT.mAttris.addAttribute("presence", presence);
			
			PacketCollector collector = createPacketCollector(new TalkTypePacketFilter(type));
			try {
				sendPacket(reqT);
				Talk r = (Talk) collector.nextResult(getReplayTimeOut());
					return r.getTalk();
			} finally {
				collector.cancel();
			}
		}
		
		/**
		 * 消息撤销,单聊消息撤销
		 * @return MsgRevoke 
		 */
		public MsgRevoke P2PMessageRevoke(String type,String msgtype,String target,String from,String fromname,String to,String tag) throws XMPPException{
			// Waits for a Msg of type p2p:revoke-resp and returns its parsed revoke result.
			Msg msg = new Msg();
			msg.mAttris.addAttribute("type", type);
			msg.mAttris.addAttribute("msgtype", msgtype);
			msg.mAttris.addAttribute("target", target);
			msg.mAttris.addAttribute("from", from);
			msg.mAttris.addAttribute("fromname", fromname);
			msg.mAttris.addAttribute("to", to);
			msg.mAttris.addAttribute("tag", tag);
			
			PacketCollector collector = createPacketCollector(new GoComPacketFilter(Msg.class, "p2p:revoke-resp"));
			try {
				sendPacket(msg);
				Msg r = (Msg) collector.nextResult(getReplayTimeOut());
				return r.getMsgRevoke();
			} finally {
				collector.cancel();
			}
		}
		/**
		 * 消息撤销,群聊消息撤销
		 * @return MsgRevoke
		 */
		public MsgRevoke groupMessageRevoke(String type,String groupId,String groupName,String from,String fromName,String target,String tag){
			// Group version of the revoke: waits for a Grp of type msg-revoke-resp and returns its
			// revoke result.
			Grp grp = new Grp();
			grp.mAttris.addAttribute("type", type);
			grp.mAttris.addAttribute("groupid", groupId);
			grp.mAttris.addAttribute("groupname", groupName);
			grp.mAttris.addAttribute("from", from);
			grp.mAttris.addAttribute("fromname", fromName);
			grp.mAttris.addAttribute("target", target);
			grp.mAttris.addAttribute("tag", tag);
			
			PacketCollector collector = createPacketCollector(new GoComPacketFilter(Grp.class, "msg-revoke-resp"));
			try {
				sendPacket(grp);
				Grp r = (Grp) collector.nextResult(getReplayTimeOut());
				return r.getMsgRevoke();
			} finally {
				collector.cancel();
			}
		}
		
		/**
		 * 搜索用户、用户的群以及用户群的成员
		 * @param key  搜索关键字
		 * @throws XMPPException
		 */
		public Map<String,List> searchX(String key) throws XMPPException{
			// Returns a map with the keys user, group and member holding the three parsed lists,
			// or null on a timeout.
			Msg msg = new Msg();
			msg.mAttris.addAttribute("type", "searchx");
			msg.mAttris.addAttribute("key", key);
			
			PacketCollector collector = createPacketCollector(new GoComPacketFilter(Msg.class, "searchx-resp"));
			try {
				sendPacket(msg);
				Msg r = (Msg) collector.nextResult(getReplayTimeOut());
				
				if( r == null ){
					return null;
				}
				
				Map<String,List> mMap = new HashMap<String,List>();
				mMap.put("user", r.getSearchUserList());
				mMap.put("group", r.getSearchGroupList());
				mMap.put("member", r.getGroupMember());
				
				return mMap;
			} finally {
				collector.cancel();
			}
		}
		
		/**
		 * 搜索自己的群以及群成员
		 * @param key 搜索关键字
		 * @throws XMPPException
		 */
		public Map<String,List> searchMyGroups(String key) throws XMPPException{
			// Returns a map with the keys group and member, or null on a timeout.
			Grp grp = new Grp();
			grp.mAttris.addAttribute("type", "searchmygroups");
			grp.mAttris.addAttribute("keywords", key);
			
			PacketCollector collector = createPacketCollector(new GoComPacketFilter(Grp.class, "searchmygroups-resp"));
			try {
				sendPacket(grp);
				Grp r = (Grp) collector.nextResult(getReplayTimeOut());
				if( r == null ){
					return null;
				}
				
				Map<String,List> mMap = new HashMap<String,List>();
				mMap.put("group", r.getGroups());
				mMap.put("member", r.getSearchGroupMembers());
				
				return mMap;
			} finally {
				collector.cancel();
			}
		}
		
		/**
		 * 群文件夹列表
		 * @param id 群id
		 * @param startid 
		 * @param pageSize
		 * @throws XMPPException
		 */
		public List<GrpFile> getGrpFileList(String id,int startid,int pageSize) throws XMPPException{
			// Pages through group files from startid with pageSize entries per page; a timeout
			// returns null.
			Grp grp = new Grp();
			grp.mAttris.addAttribute("type", "filelist");
			grp.mAttris.addAttribute("guid", id);
			grp.mAttris.addAttribute("startid", String.valueOf(startid));
			grp.mAttris.addAttribute("pagesize", String.valueOf(pageSize));
			
			PacketCollector collector = createPacketCollector(new GoComPacketFilter(Grp.class, "filelist-resp"));
			try {
				sendPacket(grp);
				Grp r = (Grp) collector.nextResult(getReplayTimeOut());
				
				if( r == null ){
					return null;
				}
				
				return r.getGrpFilelist();
			} finally {
				collector.cancel();
			}
		}
		
		/**
		 * 群文件列表，删除文件
		 * @param from 用户id
		 * @param fromname 用户名
		 * @param guid 群id
		 * @param msgid 服务器生成的消息id
		 * @return 成功返回ok,失败返回原因
		 * @throws XMPPException
		 */
		public String deleteGrpFile(String from,String fromname,String guid,String msgid) throws XMPPException{
			// Returns ok on success and otherwise the reply's reason; a timeout returns null.
			Grp grp = new Grp();
			grp.mAttris.addAttribute("type", "deletefile");
			grp.mAttris.addAttribute("from", from);
			grp.mAttris.addAttribute("fromname", fromname);
			grp.mAttris.addAttribute("guid", guid);
			grp.mAttris.addAttribute("msgid",msgid);
			
			PacketCollector collector = createPacketCollector(new GoComPacketFilter(Grp.class, "deletefile-resp"));
			try {
				sendPacket(grp);
				Grp r = (Grp) collector.nextResult(getReplayTimeOut());
				if( r == null ){
					return null;
				}
				String result = r.mAttris.getAttributeValue("result");
				if( result.equals("ok") ){
					return result;
				}else{
					return r.mAttris.getAttributeValue("reason");
				}
			} finally {
				collector.cancel();
			}
		}
		
		/**
		 * 消息置顶/添加，成功返回ok，失败返回原因
		 * @param from 用户id
		 * @param fromname 用户名
		 * @param guid 群id
		 * @param msgid 消息id
		 * @throws XMPPException
		 */
		public String addTopMessage(String from,String fromname,String guid,String msgid) throws XMPPException{
			Grp grp = new Grp();
			String type = "addtopmessage";
			grp.mAttris.addAttribute("type",type);
			grp.mAttris.addAttribute("from",from);
			grp.mAttris.addAttribute("fromname", fromname);
			grp.mAttris.addAttribute("guid", guid);
			grp.mAttris.addAttribute("msgid", msgid);
			
			PacketCollector collector = createPacketCollector(new GoComPacketFilter(Grp.class, "addtopmessage-resp"));
			try {
				sendPacket(grp);
				Grp r = (Grp) collector.nextResult(getReplayTimeOut());
				String result = r.mAttris.getAttributeValue("result");
				if( result.equals("ok")){
					// RecentChatAdapter.mGroupHeaderID is a static list shared with the chat list;
					// the group id is added once on success, and getTopMessageList removes it
					// again.
					if((RecentChatAdapter.mGroupHeaderID!=null)&&(!RecentChatAdapter.mGroupHeaderID.contains(guid))){
						RecentChatAdapter.mGroupHeaderID.add(guid);
					}
					return result;
				}else{
					result = r.mAttris.getAttributeValue("reason");
					return result;
				}
			} finally {
				collector.cancel();
			}  
		}
		
		/**
		 * 置顶消息列表
		 * @param guid 群id
		 * @param startid 
		 * @param pagesize
		 * @throws XMPPException
		 */
		public List<TopMessage> getTopMessageList(String guid,int startid,int pagesize) throws XMPPException{
			//点击群置顶消息后，那么群聊天界面的置顶消息标志应该消失
			if((RecentChatAdapter.mGroupHeaderID!=null)&&(RecentChatAdapter.mGroupHeaderID.contains(guid))){
				RecentChatAdapter.mGroupHeaderID.remove(guid);
			}
			// The request pages through pinned messages from startid with pagesize entries;
			// anything other than an ok result returns null.
			Grp grp = new Grp();
			String type = "topmessagelist";
			grp.mAttris.addAttribute("type",type);
			grp.mAttris.addAttribute("guid", guid);
			grp.mAttris.addAttribute("startid", String.valueOf(startid));
			grp.mAttris.addAttribute("pagesize", String.valueOf(pagesize));
			
			PacketCollector collector = createPacketCollector(new GoComPacketFilter(Grp.class, "topmessagelist-resp"));
			try {
				sendPacket(grp);
				Grp r = (Grp) collector.nextResult(getReplayTimeOut());
				String result = r.mAttris.getAttributeValue("result");
				if( result.equals("ok")){
					return r.getTopMessage();
				}else{
					return null;
				}
			} finally {
				collector.cancel();
			}
		}
		
		/**
		 * 置顶消息删除
		 * @param from  用户id
		 * @param fromname  用户名
		 * @param guid  组id
		 * @param stateid
		 * @throws XMPPException
		 */
		public String deleteTopMessage(String from,String fromname,String guid,String stateid) throws XMPPException{
			// Returns ok on success and otherwise the reply's reason.
			Grp grp = new Grp();
			String type = "deletetopmessage";
			grp.mAttris.addAttribute("type",type);
			grp.mAttris.addAttribute("from",from);
			grp.mAttris.addAttribute("fromname", fromname);
			grp.mAttris.addAttribute("guid", guid);
			grp.mAttris.addAttribute("stateid", stateid);
			
			PacketCollector collector = createPacketCollector(new GoComPacketFilter(Grp.class, "deletetopmessage-resp"));
			try {
				sendPacket(grp);
				Grp r = (Grp) collector.nextResult(getReplayTimeOut());
				String result = r.mAttris.getAttributeValue("result");
				if( result.equals("ok")){
					return result;
				}else{
					result = r.mAttris.getAttributeValue("reason");
					return result;
				}
			} finally {
				collector.cancel();
			}
		}
		
		/**
		 * 获取群提示应用的状态
		 * @param guid 群id
		 * @param state
		 * @throws XMPPException
		 */
		public String getAppTipSate(String guid,GrpAppTipState state) throws XMPPException{
			// The state object is sent in appStateList; an ok reply returns the appid attribute
			// and any other result null.
			Grp grp = new Grp();
			String type = "appstate";
			grp.mAttris.addAttribute("type", type);
			grp.mAttris.addAttribute("guid",guid);
			grp.appStateList.add(state);
			
			PacketCollector collector = createPacketCollector(new GoComPacketFilter(Grp.class, "appstate-resp"));
			try {
				sendPacket(grp);
				Grp r = (Grp) collector.nextResult(getReplayTimeOut());
				String result = r.mAttris.getAttributeValue("result");
				if( result.equals("ok")){
					return r.mAttris.getAttributeValue("appid");
				}else{
					return null;
				}
			} finally {
				collector.cancel();
			}
		}

		/**
		 * Writes the static string shared by all instances, e.g. h and 8080 give h:8080.
		 */
		public static void setHttpAndPort(String httpip,int httpport) {
			httpAndPort = httpip +":"+httpport;
		}
		
		/**
		 * 企业门户列表
		 * @param type  portal
		 * @param domain 域
		 * @throws XMPPException
		 */
		public MsgRevoke PortalReciever(String type, String domain) throws XMPPException {
			// Sends the given type and domain and waits for a Msg of type p2p:revoke-resp,
			// returning its parsed revoke result.
			Msg msg = new Msg();
			msg.mAttris.addAttribute("type", type);
			msg.mAttris.addAttribute("domain", domain);
			PacketCollector collector = createPacketCollector(new GoComPacketFilter(Msg.class, "p2p:revoke-resp"));
			try {
				sendPacket(msg);
				Msg r = (Msg) collector.nextResult(getReplayTimeOut());
				return r.getMsgRevoke();
			} finally {
				collector.cancel();
			}
		}

		/**
		 * 企业门户list
		 * @param type  getportal
		 * @param domain 域 
		 * @throws XMPPException
		 */
		public AppPortal getPortal(String type,String domain) throws XMPPException {
			// Copies type, result, tag, reason, token and url from the getportal-resp reply into
			// an AppPortal; any failure gives null.
			LiteApp liteApp = new LiteApp();
			liteApp.mAttris.addAttribute("type", type);
			liteApp.mAttris.addAttribute("domain", domain);
			AppPortal mAppPortal = null;
			PacketCollector collector = createPacketCollector(new GoComPacketFilter(LiteApp.class,"getportal-resp"));
			try {
				sendPacket(liteApp);
				LiteApp r = (LiteApp) collector.nextResult(getReplayTimeOut());
				checkResult(r);
				mAppPortal = new AppPortal();
				String type_=r.mAttris.getAttributeValue("type");
				String result_=r.mAttris.getAttributeValue("result");
				String tag_=r.mAttris.getAttributeValue("tag");
				String reason_=r.mAttris.getAttributeValue("reason");
				String token_=r.mAttris.getAttributeValue("token");
				String url_=r.mAttris.getAttributeValue("url");
				mAppPortal.setType(type_);
				mAppPortal.setResult(result_);
				mAppPortal.setTag(tag_);
				mAppPortal.setReason(reason_);
				mAppPortal.setToken(token_);
				mAppPortal.setUrl(url_);
			} catch (Exception e) {
				e.printStackTrace();
				mAppPortal = null;
			} finally {
				collector.cancel();
			}
			return mAppPortal;
		}


		/**
		 * 企业门户token
		 * @param type  getportaltoken
		 * @param domain
		 * @return AppPortal
		 * @throws XMPPException
		 */
		public AppPortal getPortalToken(String type,String domain) throws XMPPException {
			// Same as getPortal but matches getportaltoken-resp.
			LiteApp liteApp = new LiteApp();
			liteApp.mAttris.addAttribute("type", type);
			liteApp.mAttris.addAttribute("domain", domain);
			AppPortal mAppPortal = null;
			PacketCollector collector = createPacketCollector(new GoComPacketFilter(LiteApp.class,"getportaltoken-resp"));
			try {
				sendPacket(liteApp);
				LiteApp r = (LiteApp) collector.nextResult(getReplayTimeOut());
				checkResult(r);
				mAppPortal = new AppPortal();
				String type_=r.mAttris.getAttributeValue("type");
				String result_=r.mAttris.getAttributeValue("result");
				String tag_=r.mAttris.getAttributeValue("tag");
				String reason_=r.mAttris.getAttributeValue("reason");
				String token_=r.mAttris.getAttributeValue("token");
				String url_=r.mAttris.getAttributeValue("url");
				mAppPortal.setType(type_);
				mAppPortal.setResult(result_);
				mAppPortal.setTag(tag_);
				mAppPortal.setReason(reason_);
				mAppPortal.setToken(token_);
				mAppPortal.setUrl(url_);
			} catch (Exception e) {
				e.printStackTrace();
				mAppPortal = null;
			} finally {
				collector.cancel();
			}
			return mAppPortal;
		}
		
		
		/**
		 * 同意入群申请,邀请入群
		 * @param isInvite "true" 是邀请，否则是申请
		 * @param applyId 申请者id
		 * @param groupName 群名，申请时使用
		 * @param grpId 群id
		 * @param msgIdOfSever 服务端消息id
		 * @param list 成员list，邀请时使用
		 * @throws XMPPException
		 */
		public String requestApproved(String isInvite,String applyId,String groupName,String grpId,String msgIdOfSever,List<GroupMember> list) throws XMPPException{
			Grp grp = new Grp();
			String type = "requestapproved";
			grp.mAttris.addAttribute("type",type);
			grp.mAttris.addAttribute("guid", grpId);
			grp.mAttris.addAttribute("userid", applyId);
			grp.mAttris.addAttribute("manager", GCApplication.getLocalUser());
			grp.mAttris.addAttribute("msgid", msgIdOfSever);
			// Only the exact string true treats the request as an invitation, sending the member
			// list; anything else sends the group name as an application.
			if("true".equals(isInvite)){
				grp.requestUsers=list;
			}else{
				grp.mAttris.addAttribute("name", groupName);
			}
			PacketCollector collector = createPacketCollector(new GoComPacketFilter(Grp.class, "requestapproved"));
			try {
				sendPacket(grp);
				Grp r = (Grp) collector.nextResult(getReplayTimeOut());
				return r.mAttris.getAttributeValue("result");
			} finally {
				collector.cancel();
			}
		}
		
		/**
		 * 拒绝入群申请,邀请入群
		 * @param isInvite "true" 是邀请，否则是申请
		 * @param applyId 申请者id
		 * @param groupName 群名，申请时使用
		 * @param grpId 群id
		 * @param msgIdOfSever 服务端消息id
		 * @param list 成员list，邀请时使用
		 * @throws XMPPException
		 */
		public String requestRejected(String isInvite,String applyId,String groupName,String grpId,String msgIdOfSever,List<GroupMember> list) throws XMPPException{
			// Same structure as requestApproved with type requestrejected, returning the reply's
			// result attribute.
			Grp grp = new Grp();
			String type = "requestrejected";
			grp.mAttris.addAttribute("type",type);
			grp.mAttris.addAttribute("guid", grpId);
			grp.mAttris.addAttribute("userid", applyId);
			grp.mAttris.addAttribute("manager", GCApplication.getLocalUser());
			grp.mAttris.addAttribute("msgid", msgIdOfSever);
			if("true".equals(isInvite)){
				grp.requestUsers=list;
			}else{
				grp.mAttris.addAttribute("name", groupName);
			}
			PacketCollector collector = createPacketCollector(new GoComPacketFilter(Grp.class, "requestrejected"));
			try {
				sendPacket(grp);
				Grp r = (Grp) collector.nextResult(getReplayTimeOut());
				return r.mAttris.getAttributeValue("result");
			} finally {
				collector.cancel();
			}
		}
		
		/**
		 * 获取离线加群审核请求
		 * @param localId 记录已经获取到了哪一条
		 * @throws XMPPException
		 */
		public Grp getOfflineAddMemberCheckList(String localId) throws XMPPException{
			// localId tells the server how far the client has already read; a non-empty amendid
			// from the reply is copied into the object through setAmendId.
			Grp grp = new Grp();
			grp.mAttris.addAttribute("type", "getapprovelist");
			grp.mAttris.addAttribute("userid", GCApplication.getLocalUser());
			grp.mAttris.addAttribute("localid",localId);
			PacketCollector collector = createPacketCollector(new GoComPacketFilter(Grp.class, "getapprovelist-resp"));
			try {
				sendPacket(grp);
				Grp r = (Grp) collector.nextResult(getReplayTimeOut());
				String amendId = r.mAttris.getAttributeValue("amendid");
				if(!TextUtils.isEmpty(amendId)){
					r.setAmendId(amendId);
				}
				return r;
			} finally {
				collector.cancel();
			}
		}
		/**
		 * 获取webrtc iceserver的ip和端口
		 * @param xmlVA
		 * @throws XMPPException
		 */
		public WebRTC_VAprotocal getVA(WebRTC_VAprotocal xmlVA) throws XMPPException{
			// Sends the caller's packet and returns the first WebRTC_VAprotocal packet received,
			// or null on a timeout.
			PacketCollector collector = createPacketCollector(new PacketTypeFilter(WebRTC_VAprotocal.class));
			try{
				sendPacket(xmlVA);
				return (WebRTC_VAprotocal)collector.nextResult(getReplayTimeOut());
			}finally{
				collector.cancel();
			}
		}

		/**
		 * 服务器端清理未读数量
		 * @param count 未读数量
		 * @param minId 最小Id
		 * @param maxId 最大Id
		 * @param fromId 发消息者Id
		 * @param scope p2p|biz|group
		 * @throws XMPPException 
		 */
		public void syncUnreadCount(int count,String minId,String maxId,String fromId,String scope) throws XMPPException {
			// Tells the server that count messages from fromId between minId and maxId have been
			// read for the given scope; send errors are printed and not thrown.
			Msg msg = new Msg();
			msg.mAttris.addAttribute("type", "readmsg");
			msg.mAttris.addAttribute("minid", minId);
			msg.mAttris.addAttribute("maxid", maxId);
			msg.mAttris.addAttribute("userid", GCApplication.getLocalUser());
	        msg.mAttris.addAttribute("msgfrom", fromId);
	        msg.mAttris.addAttribute("count", String.valueOf(count));
	        msg.mAttris.addAttribute("scope", scope);
	        
			try {
				sendPacket(msg);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
		/**
		 * Returns the raw Sys reply of type refreshpwdurl, or null on a timeout, without
		 * checkResult.
		 */
		public Sys getResetPwdUrl() throws XMPPException{
			Sys sys = new Sys();
			sys.mAttris.addAttribute("type", "refreshpwdurl");
			PacketCollector collector = createPacketCollector(
					new GoComPacketFilter(Sys.class, "refreshpwdurl"));
			try {
				sendPacket(sys);
				return (Sys) collector.nextResult(getReplayTimeOut());
			}finally{
				collector.cancel();
			}
		}
		
		/**
		 * Reads one server variable with getsrvar, as ifWhiteListOpen does, and returns its value
		 * after checkResult.
		 */
		public String getWorkPlaceUrl(String appName) throws XMPPException{
			Sys sys = new Sys();
			sys.mAttris.addAttribute("type", "getsrvar");
			sys.mAttris.addAttribute("name", appName);
			
			AttributeHelper ah = new AttributeHelper();
			ah.addAttributesByAttrs(sys.mAttris);
			
			PacketCollector collector = createPacketCollector(
					new GoComPacketFilter(Sys.class, ah));
			try {
				sendPacket(sys);
				Sys r = (Sys) collector.nextResult(getReplayTimeOut());
				checkResult(r);
				return r.mAttris.getAttributeValue("value");
			} finally{
				collector.cancel();
			}
		}
		
		/**
		 * 获取accessToken
		 * @param xmlSys
		 * @throws XMPPException
		 */
		public Sys getAccessToken(Sys xmlSys) throws XMPPException{
			// The filter accepts any Sys packet, so the first Sys packet of any type that arrives
			// after registration is returned.
			PacketCollector collector = createPacketCollector(new PacketTypeFilter(Sys.class));
			try{
				sendPacket(xmlSys);
				return (Sys)collector.nextResult(getReplayTimeOut());
			}finally{
				collector.cancel();
			}
		}
		
		/**
		 * Returns the top list only for an ok reply; every failure, timeout included, gives null.
		 */
		public List<Top> getTopList() throws XMPPException {
			Sys sys = new Sys();
			sys.mAttris.addAttribute("type", "toplist");
			sys.mAttris.addAttribute("userid", getUser());
			PacketCollector collector = createPacketCollector(
					new GoComPacketFilter(Sys.class, "toplist"));
			try {
				sendPacket(sys);
				Sys r = (Sys) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
				checkResult(r);
				if(!r.isResultAttrOk()){
					return null;
				}
				return r.topList;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				collector.cancel();
			}
		}
		
		/**
		 * Returns the emotion list for an ok reply; otherwise null, with exceptions printed.
		 */
		public List<Emotion> getEmotionList() throws XMPPException {
			Sys sys = new Sys();
			sys.mAttris.addAttribute("type", "emotions");
			sys.mAttris.addAttribute("userid", getUser());
			PacketCollector collector = createPacketCollector(
					new GoComPacketFilter(Sys.class, "emotions"));
			try {
				sendPacket(sys);
				Sys r = (Sys) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
				checkResult(r);
				if(!r.isResultAttrOk()){
					return null;
				}
				return r.getEmotionList;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				collector.cancel();
			}
		}
		/**
		 * 获取表情库列表
		 * @param fromId
		 * @param direction
		 * @param count
		 * @throws XMPPException
		 */
		public List<Emotion> getEmotionLibList(String fromId,String direction,String count) throws XMPPException {
			// Pages the emotion library from fromId in the given direction and count, all as
			// strings; failures give null.
			Sys sys = new Sys();
			sys.mAttris.addAttribute("type", "emotionlib");
			sys.mAttris.addAttribute("userid", getUser());
			sys.mAttris.addAttribute("fromid", fromId);
			sys.mAttris.addAttribute("direction", direction);
			sys.mAttris.addAttribute("count", count);
			PacketCollector collector = createPacketCollector(
					new GoComPacketFilter(Sys.class, "emotionlib"));
			try {
				sendPacket(sys);
				Sys r = (Sys) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
				checkResult(r);
				if(!r.isResultAttrOk()){
					return null;
				}
				return r.getEmotionLibList;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				collector.cancel();
			}
		}
		
		
		//获取服务器最新时间戳
		public String getServerTimestamp(String tag) throws XMPPException {
			// tag emotion returns the emotion timestamp and top returns the top-list timestamp;
			// any other tag returns null. Only XMPPException is caught here.
			String timestamp = null;
			Sys sys = new Sys();
			sys.mAttris.addAttribute("type", "sync");
			sys.mAttris.addAttribute("userid", getUser());
			PacketCollector collector = createPacketCollector(
					new GoComPacketFilter(Sys.class, "sync"));
			try {
				sendPacket(sys);
				Sys r = (Sys) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
				checkResult(r);
				if(!r.isResultAttrOk()){
					return null;
				}
				if("emotion".equals(tag)){
					timestamp = r.emotionTimestamp;
				}else if("top".equals(tag)){
					timestamp = r.topListTimestamp;
				}
			} catch (XMPPException e) {
				e.printStackTrace();
				return null;
			}finally {
				collector.cancel();
			}
			return timestamp;
		}
		
		/**
		 * 上传表情包获取Key
		 * @param md5Name 本地图片名称
		 * @throws XMPPException
		 */
		public Emotion uploadEmotion(String md5Name) throws XMPPException {
			// Sends one Emotion built from md5Name and returns the first entry of the reply's
			// uploadEmotionList; a passing non-ok reply returns null.
			Sys sys = new Sys();
			sys.mAttris.addAttribute("type", "uploademotion");
			sys.mAttris.addAttribute("userid", getUser());
			Emotion emotion = new Emotion(md5Name);
			sys.uploadEmotionList.add(emotion);
			PacketCollector collector = createPacketCollector(
					new GoComPacketFilter(Sys.class, "uploademotion"));
			try {
				sendPacket(sys);
				Sys r = (Sys) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
				checkResult(r);
				if(!r.isResultAttrOk()){
					return null;
				}
				return r.uploadEmotionList.get(0);
			}finally {
				collector.cancel();
			}
		}
		
		/**
		 * 添加表情
		 * @param emotion
		 * @throws XMPPException
		 */
		public Sys addEmotion(Emotion emotion) throws XMPPException{
			// Returns the raw addemotion reply, or null on a timeout, leaving the result check to
			// the caller.
			Sys sys = new Sys();
			sys.mAttris.addAttribute("type", "addemotion");
			sys.mAttris.addAttribute("userid", getUser());
			sys.addEmotionList.add(emotion);
			PacketCollector collector = createPacketCollector(
					new GoComPacketFilter(Sys.class, "addemotion"));
			try{
				sendPacket(sys);
				return (Sys)collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
			}finally{
				collector.cancel();
			}
		}
		
		/**
		 * 删除表情
		 * @param deleteEmotionList
		 * @throws XMPPException
		 */
		public Sys deleteEmotion(List<Emotion> deleteEmotionList) throws XMPPException{
			// All entries are copied into the request; the raw reply is returned without
			// checkResult.
			Sys sys = new Sys();
			sys.mAttris.addAttribute("type", "deleteemotion");
			sys.mAttris.addAttribute("userid", getUser());
			sys.deleteEmotionList.addAll(deleteEmotionList);
			PacketCollector collector = createPacketCollector(
					new GoComPacketFilter(Sys.class, "deleteemotion"));
			try {
				sendPacket(sys);
				return (Sys)collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
			} finally {
				collector.cancel();
			}
		}
		
		/**
		 * 获取评论列表
		 * @param rootId 元消息id
		 * @param sender 评论者
		 * @param fromid
		 * @throws XMPPException
		 */
		public void getReplyLists(String rootId,String sender,String fromid) throws XMPPException{
			Msg replyList = new Msg();
			String type = "replylist";
			replyList.mAttris.addAttribute("type", type);
			replyList.mAttris.addAttribute("rootid", rootId);
			replyList.mAttris.addAttribute("sender", sender);
			replyList.mAttris.addAttribute("fromid", fromid);
			// The request always asks for 20 entries in direction 1, starting from fromid.
			replyList.mAttris.addAttribute("direction", "1");
			replyList.mAttris.addAttribute("count", "20");
			PacketCollector collector = createPacketCollector(new GoComPacketFilter(Msg.class, "replylist"));
			try {
				sendPacket(replyList);
				Msg m = (Msg) collector.nextResult(getReplayTimeOut());
				//返回后在处理

			} finally{
				collector.cancel();
			}
		}
		/**
		 * 群消息回复
		 * @param rootId 元id
		 * @param guid 群id
		 * @param fromid
		 * @throws XMPPException
		 */
		public void getGroupReplyLists(String rootId,String guid,String fromid) throws XMPPException{
			Grp replyList = new Grp();
			String type = "replylist";
			replyList.mAttris.addAttribute("type", type);
			replyList.mAttris.addAttribute("rootid", rootId);
			replyList.mAttris.addAttribute("guid", guid);
			replyList.mAttris.addAttribute("fromid", fromid);
			replyList.mAttris.addAttribute("direction", "1");
			replyList.mAttris.addAttribute("count", "20");
			
			PacketCollector c = createPacketCollector(new GoComPacketFilter(Grp.class, "replylist"));
			try {
				// Sends the group reply-list request and returns; the collector is cancelled right
				// after sending.
				sendPacket(replyList);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				c.cancel();
			}
		}
		/**
		 * 群点击按钮
		 * @param btns
		 * @param xMessage
		 * @throws XMPPException
		 */
		public AppExtResult sendGroupStatusExt(Btns btns,XMessage xMessage) throws XMPPException{
			// Sends a button event for a group app with tag url. On ok the content is the first
			// entry of mBtnBackData; on no the reason is kept; a timeout or other failure gives
			// null.
			Grp replyList = new Grp();
			String type = "g2b";
			String msgtype = "event";
			String tag = "url";
			replyList.mAttris.addAttribute("type", type);
			replyList.mAttris.addAttribute("msgtype", msgtype);
			replyList.mAttris.addAttribute("appid", xMessage.getGroupAppId());
			replyList.mAttris.addAttribute("tag", tag);
			replyList.mAttris.addAttribute("datetime", String.valueOf(System.currentTimeMillis()));
			replyList.mAttris.addAttribute("sender", getUser());
			replyList.mAttris.addAttribute("groupid", xMessage.getGroupId());
			replyList.mBtnAttibute.add(btns);
			PacketCollector collector = createPacketCollector(new GoComPacketFilter(Grp.class, "g2b"));
			AppExtResult appExtResult=null;
			try {
				sendPacket(replyList);
				Grp r = (Grp) collector.nextResult(getReplayTimeOut());
				String result =	r.mAttris.getAttributeValue("result");
				if("ok".equals(result)){
					appExtResult = new AppExtResult();
					appExtResult.setContent(r.mBtnBackData.get(0));
					appExtResult.setResultType(r.mAttris.getAttributeValue("resulttype"));
				}else if("no".equals(result)){
					appExtResult = new AppExtResult();
					appExtResult.setReason(r.mAttris.getAttributeValue("reason"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				appExtResult = null;
			} finally {
				collector.cancel();
			}
			return appExtResult;
		}
		
		/**
		 * 服务号菜单点击事件
		 * @param btns
		 * @param xMessage
		 * @throws XMPPException
		 */
		public AppExtResult sendBizStatusExt(Btns btns,XMessage xMessage) throws XMPPException{
			// Service-number version of sendGroupStatusExt: the appid is the message's user id and
			// the button goes into mBtnsAttribute.
			Biz biz = new Biz();
			String type = "p2b";
			String msgtype = "event";
			String tag = "url";
			biz.mAttris.addAttribute("type", type);
			biz.mAttris.addAttribute("msgtype", msgtype);
			biz.mAttris.addAttribute("appid", xMessage.getUserId());
			biz.mAttris.addAttribute("tag", tag);
			biz.mAttris.addAttribute("datetime", String.valueOf(System.currentTimeMillis()));
			biz.mAttris.addAttribute("sender", getUser());
			biz.mBtnsAttribute.add(btns);
			AppExtResult appExtResult=null;
			PacketCollector collector = createPacketCollector(new GoComPacketFilter(Biz.class, "p2b"));
			try{
				sendPacket(biz);
				Biz r = (Biz) collector.nextResult(getReplayTimeOut());
				String result =	r.mAttris.getAttributeValue("result");
				if("ok".equals(result)){
					appExtResult = new AppExtResult();
					appExtResult.setContent(r.mBtnBackData.get(0));
					appExtResult.setResultType(r.mAttris.getAttributeValue("resulttype"));
				}else if("no".equals(result)){
					appExtResult = new AppExtResult();
					appExtResult.setReason(r.mAttris.getAttributeValue("reason"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				appExtResult = null;
			} finally {
				collector.cancel();
			}
			return appExtResult;
		}

		/**
		 * 最近会话添加置顶
		 * @param rc
		 * @throws XMPPException 
		 */
		public String addTop(RecentChat rc) throws XMPPException {
			Sys sys = new Sys();
    		String toptype = "0";
    		// Single chats map to toptype 0, group chats to 1 and every other activity type to 2.
    		if(rc.getActivityType() == ActivityType.SingleChat){ 
    			toptype="0";
    		}else if(rc.getActivityType() == ActivityType.GroupChat){
    			toptype = "1";
    		}else{
    			toptype = "2";
    		}
    		sys.mAttris.addAttribute("type", "addtop");
    		sys.mAttris.addAttribute("userid", getUser());
			sys.mAttris.addAttribute("sid", rc.getId());
			sys.mAttris.addAttribute("toptype", toptype);
			PacketCollector collector = createPacketCollector(
					new GoComPacketFilter(Sys.class, "addtop"));
			try {
				sendPacket(sys);
				Sys r = (Sys) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
				// The result is read before the ok check; without checkResult, a timeout throws on
				// r and the catch returns null.
				String result =	r.mAttris.getAttributeValue("result");
				if(!r.isResultAttrOk()){
					return null;
				}else{
					String timestamp =r.mAttris.getAttributeValue("timestamp");
					if(!TextUtils.isEmpty(timestamp)){
						// The timestamp is saved under top_timestamp followed by the local user
						// id, so each account keeps its own value.
						SharedPreferenceManager.putSPValue("top_timestamp"+GCApplication.getLocalUser(), timestamp);
					}
				}
				return result;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			} finally {
				collector.cancel();
			}
		}

		/**
		 * 取消最近会话置顶
		 * @param rc
		 * @throws XMPPException 
		 */
		public boolean deleteTop(RecentChat rc) throws XMPPException {
			// Same mapping and timestamp saving as addTop, but it returns true only for an ok
			// reply and false on any failure.
			Sys sys = new Sys();
    		String toptype = "0";
    		if(rc.getActivityType() == ActivityType.SingleChat){
    			toptype="0";
    		}else if(rc.getActivityType() == ActivityType.GroupChat){
    			toptype = "1";
    		}else{
    			toptype = "2";
    		}
    		sys.mAttris.addAttribute("type", "deletetop");
    		sys.mAttris.addAttribute("userid", getUser());
			sys.mAttris.addAttribute("sid", rc.getId());
			sys.mAttris.addAttribute("toptype", toptype);
    		PacketCollector collector = createPacketCollector(
    				new GoComPacketFilter(Sys.class, "deletetop"));
    		try {
    			sendPacket(sys);
    			Sys r = (Sys) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
    			checkResult(r);
    			if(!r.isResultAttrOk()){
    				return false;
    			}else{
    				String timestamp =r.mAttris.getAttributeValue("timestamp");
					if(!TextUtils.isEmpty(timestamp)){
						SharedPreferenceManager.putSPValue("top_timestamp"+GCApplication.getLocalUser(), timestamp);
					}
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
				return false;
    		} finally {
    			collector.cancel();
    		}
			return true;
		}
}
