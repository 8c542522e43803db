package com.garbenor.gocom.im;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.FilePaths;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.improtocol.AddressBooks;
import com.garbenor.gocom.improtocol.Departmember;
import com.garbenor.gocom.improtocol.Discussion;
import com.garbenor.gocom.improtocol.GoComConnection;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.gocom.improtocol.Msg;
import com.garbenor.gocom.improtocol.Sys;
import com.garbenor.gocom.improtocol.User;
import com.garbenor.gocom.improtocol.Whitelist;
import com.garbenor.im.messageprocessor.NetTestProcessor;
import com.garbenor.utils.FileHelper;
import com.garbenor.utils.HttpUtils;
import com.garbenor.utils.StringUitls;

import org.jivesoftware.smack.packet.Packet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the codes of the organisation, the address book, the whitelists and "mine" (avatar,
 * password, key words), and turns the whitelist requests and approvals that the server pushes
 * into the validate list and its events.
 */
public class ContactRunner implements EventManager.OnEventRunner {

	public ContactRunner() {
		AndroidEventManager em = AndroidEventManager.getInstance();
		em.registerEventRunner(EventCode.GC_GetORG, this);
		em.registerEventRunner(EventCode.GC_SearchORG, this);
		em.registerEventRunner(EventCode.GC_GetAddressBooks, this);
		em.registerEventRunner(EventCode.GC_AddAddressBooks, this);
		em.registerEventRunner(EventCode.GC_DeleteAddressBooks, this);
		em.registerEventRunner(EventCode.GET_ORG_READ_URL, this);
		em.registerEventRunner(EventCode.GET_ORG_TOOLS_URL, this);
		em.registerEventRunner(EventCode.GC_CheckWhitelist, this);
		em.registerEventRunner(EventCode.GC_CheckWhitelistForRight, this);
		em.registerEventRunner(EventCode.GC_GetWhitelist, this);
		em.registerEventRunner(EventCode.GC_RequestWhitelist, this);
		em.registerEventRunner(EventCode.GC_WhitelistApprove, this);
		em.registerEventRunner(EventCode.MODIFYWHITELIST, this);
		em.registerEventRunner(EventCode.Chang_PWD, this);
		em.registerEventRunner(EventCode.GC_UploadAvatar, this);
		em.registerEventRunner(EventCode.GC_UploadBigAvatar, this);
		em.registerEventRunner(EventCode.GC_UploadGroupAvatar, this);
		em.registerEventRunner(EventCode.GC_UploadGroupBigAvatar, this);
		em.registerEventRunner(EventCode.DEL_USER_AVATER, this);
		em.registerEventRunner(EventCode.GC_GetKeyWords, this);
		// The network self-test does its own work; it is only registered here.
		NetTestProcessor netTest = new NetTestProcessor(GCApplication.getInstance());
		em.registerEventRunner(EventCode.NET_FILE_TEST, netTest);
		em.registerEventRunner(EventCode.NET_VIDEO_TEST_TURN, netTest);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onEventRun(Event event) throws Exception {
		int code = event.getEventCode();
		GoComConnection connection = GCIMSystem.mConnection;
		if (code == EventCode.GC_GetORG) {
			// No params: the domains; else (id, Departmember, ...), where a domain's id gives its
			// top departments.
			String id = (String) event.getParamAtIndex(0);
			List<Departmember> departs;
			if (id == null) {
				departs = connection.getDomains();
			} else {
				Object dm = event.getParamAtIndex(1);
				departs = connection.getDepartmembers(id,
						dm instanceof Departmember ? ((Departmember) dm).getDomain() : null);
			}
			event.addReturnParam(departs);
			event.setSuccess(true);
		} else if (code == EventCode.GC_SearchORG) {
			event.addReturnParam(connection.searchDepartmembers((String) event.getParamAtIndex(0)));
			event.setSuccess(true);
		} else if (code == EventCode.GC_GetAddressBooks) {
			event.addReturnParam(loadAddressBooks(connection));
			event.setSuccess(true);
		} else if (code == EventCode.GC_AddAddressBooks || code == EventCode.GC_DeleteAddressBooks) {
			modifyAddressBooks(connection, code == EventCode.GC_AddAddressBooks, (String) event.getParamAtIndex(0),
					(String) event.getParamAtIndex(1), event.getParamAtIndex(2));
			// The saved copy is brought up to date first: the listeners of the change read it.
			loadAddressBooks(connection);
			AndroidEventManager.getInstance().runEvent(EventCode.GC_AddressBooksChanged);
			event.setSuccess(true);
		} else if (code == EventCode.GET_ORG_READ_URL) {
			GCApplication.smartOrg = connection.getWorkPlaceUrl("org_read_url");
			event.setSuccess(true);
		} else if (code == EventCode.GET_ORG_TOOLS_URL) {
			String url = connection.getWorkPlaceUrl(SharedPreferenceManager.WP_TOOLS_URL);
			SharedPreferenceManager.putSPValue(SharedPreferenceManager.WP_TOOLS_URL, url);
			event.addReturnParam(url);
			event.setSuccess(true);
		} else if (code == EventCode.GC_CheckWhitelist) {
			event.addReturnParam(connection.checkWhitelist((String) event.getParamAtIndex(0)));
			event.setSuccess(true);
		} else if (code == EventCode.GC_CheckWhitelistForRight) {
			event.addReturnParam(connection.checkWhitelistForRight((String) event.getParamAtIndex(0)));
			event.setSuccess(true);
		} else if (code == EventCode.GC_GetWhitelist) {
			event.addReturnParam(new ArrayList<User>(connection.getWhitelist(GCApplication.getLocalUser())));
			event.setSuccess(true);
		} else if (code == EventCode.GC_RequestWhitelist) {
			connection.requestWhitelist((String) event.getParamAtIndex(0), (String) event.getParamAtIndex(1));
			event.setSuccess(true);
		} else if (code == EventCode.GC_WhitelistApprove) {
			connection.WhitelistApprove(((WhitelistValidate) event.getParamAtIndex(0)).getUserId());
			event.setSuccess(true);
		} else if (code == EventCode.MODIFYWHITELIST) {
			// Params: the ids to add, the ids to remove (either may be null).
			connection.modifyWhiteList((ArrayList<String>) event.getParamAtIndex(0),
					(ArrayList<String>) event.getParamAtIndex(1));
			event.setSuccess(true);
		} else if (code == EventCode.Chang_PWD) {
			// Params: the new password, the old one. The server's answer comes back as a packet
			// and is handed on as Result_Chang_PWD (see handlePacket).
			Sys sys = new Sys();
			sys.mAttris.addAttribute("type", "changepwd");
			sys.mAttris.addAttribute("userid", GCApplication.getLocalUser());
			sys.mAttris.addAttribute("oldpwd", (String) event.getParamAtIndex(1));
			sys.mAttris.addAttribute("newpwd", (String) event.getParamAtIndex(0));
			connection.changPWD(sys);
			event.setSuccess(true);
		} else if (code == EventCode.GC_UploadAvatar || code == EventCode.GC_UploadBigAvatar) {
			event.setSuccess(uploadAvatar(connection.addJidSuffix(GCApplication.getLocalUser()),
					(String) event.getParamAtIndex(0)));
		} else if (code == EventCode.GC_UploadGroupAvatar || code == EventCode.GC_UploadGroupBigAvatar) {
			event.setSuccess(uploadAvatar((String) event.getParamAtIndex(0), (String) event.getParamAtIndex(1)));
		} else if (code == EventCode.DEL_USER_AVATER) {
			// The server keeps one picture per id, so the default avatar takes the place of the
			// user's own.
			Bitmap bmp = BitmapFactory.decodeResource(GCApplication.getInstance().getResources(), R.drawable.avatar_user);
			String filePath = FilePaths.getAvatarTempFilePath();
			event.setSuccess(FileHelper.saveBitmapToFile(filePath, bmp)
					&& uploadAvatar(connection.addJidSuffix((String) event.getParamAtIndex(0)), filePath));
		} else if (code == EventCode.GC_GetKeyWords) {
			// Null when the version given is the newest: the key words kept stay.
			String keyWords = connection.getKeyWords((String) event.getParamAtIndex(0));
			if (keyWords != null) {
				SharedPreferenceManager.putSPValue(SharedPreferenceManager.KEYWORDS_ENCRPT, keyWords);
			}
			event.setSuccess(true);
		}
	}

	/**
	 * The user's address book from the server, also saved where GCApplication.isInAddressBooks and
	 * the address book screen read it.
	 */
	private AddressBooks loadAddressBooks(GoComConnection connection) throws Exception {
		AddressBooks adb = connection.getAddressBooks();
		SharedPreferenceManager.putSPValue(SharedPreferenceManager.KEY_ADDRESSBOOKS_ENCRPT,
				StringUitls.getStringFromObject(adb));
		return adb;
	}

	/**
	 * Adds the id to the address book, or removes it, as the kind the class name tells; item is
	 * the entry itself when the caller has it (a department gives its domain).
	 */
	private void modifyAddressBooks(GoComConnection connection, boolean bAdd, String id, String className,
			Object item) throws Exception {
		List<String> ids = new ArrayList<String>();
		ids.add(id);
		List<String> departs = null;
		List<String> users = null;
		List<String> groups = null;
		List<String> discussions = null;
		String domain = null;
		if (User.class.getName().equals(className)) {
			users = ids;
		} else if (Group.class.getName().equals(className)) {
			groups = ids;
		} else if (Discussion.class.getName().equals(className)) {
			discussions = ids;
		} else if (Departmember.class.getName().equals(className)) {
			departs = ids;
			if (item instanceof Departmember) {
				domain = ((Departmember) item).getDomain();
			}
		}
		if (bAdd) {
			connection.modifyAddressBooks(departs, users, groups, discussions, null, null, null, null, domain);
		} else {
			connection.modifyAddressBooks(null, null, null, null, departs, users, groups, discussions, domain);
		}
	}

	/** Posts the picture as the avatar of the user or group id; true when the server answered. */
	private boolean uploadAvatar(String id, String filePath) {
		Map<String, String> mapValues = new HashMap<String, String>();
		mapValues.put("username", id);
		Map<String, String> mapFiles = new HashMap<String, String>();
		mapFiles.put("upfile", filePath);
		return HttpUtils.doPost(GCApplication.getUrlPrefix() + "uppic.php", mapValues, mapFiles) != null;
	}

	/**
	 * The pushes of this area: a whitelist request to this user (kept for the validate list, with
	 * its recent-chat row), the approval of this user's request, and the answer to a password
	 * change. Offline whitelist entries come as plain msg packets with the same attributes.
	 * Replies to requests (they carry result) are left alone, but for the password change, whose
	 * request waits for nothing.
	 */
	public boolean handlePacket(Packet packet) {
		if (packet instanceof Msg) {
			Msg msg = (Msg) packet;
			String type = msg.mAttris.getAttributeValue("type");
			if (msg.mAttris.getAttributeValue("result") != null
					|| !("whitelistrequest".equals(type) || "whitelistapprove".equals(type))) {
				return false;
			}
			Whitelist whitelist;
			if (msg instanceof Whitelist) {
				whitelist = (Whitelist) msg;
			} else {
				whitelist = new Whitelist();
				whitelist.mAttris.addAttributesByAttrs(msg.mAttris);
			}
			AndroidEventManager em = AndroidEventManager.getInstance();
			if ("whitelistrequest".equals(type)) {
				WhitelistValidate wv = new WhitelistValidate(whitelist.mAttris.getAttributeValue("fromid"),
						whitelist.mAttris.getAttributeValue("fromname"), whitelist.mAttris.getAttributeValue("toname"),
						whitelist.mAttris.getAttributeValue("memo"));
				em.runEvent(EventCode.DB_SaveWhitelistValidate, wv);
				em.runEvent(EventCode.HandleRecentChat, whitelist);
				// An open validate list reads the requests again.
				em.runEvent(EventCode.DB_ReadWhitelistValidate);
			} else {
				// The approver took this user into the whitelist; this user takes the approver in.
				String approver = whitelist.mAttris.getAttributeValue("toid");
				ArrayList<String> ids = new ArrayList<String>();
				ids.add(approver);
				em.pushEvent(EventCode.MODIFYWHITELIST, ids, null);
				em.runEvent(EventCode.GC_WhitelistApproved, approver);
			}
			return true;
		} else if (packet instanceof Sys) {
			Sys sys = (Sys) packet;
			String result = sys.mAttris.getAttributeValue("result");
			if ("changepwd".equals(sys.mAttris.getAttributeValue("type")) && result != null) {
				AndroidEventManager.getInstance().runEvent(EventCode.Result_Chang_PWD, result,
						sys.mAttris.getAttributeValue("reason"));
				return true;
			}
		}
		return false;
	}
}
