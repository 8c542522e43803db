package com.garbenor.im;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.Event;
import com.garbenor.core.EventManager;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.improtocol.GoComVCard;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the vCards the IM service has loaded (IM_LoadVCard) or saved (IM_SaveVCard), by user id.
 * A card not held yet is asked of the service, and arrives with the IM_LoadVCard event.
 */
public class VCardProvider implements EventManager.OnEventListener {

	private static VCardProvider sInstance;

	public static synchronized VCardProvider getInstance() {
		if (sInstance == null) {
			sInstance = new VCardProvider();
		}
		return sInstance;
	}

	private final Map<String, GoComVCard> mMapIdToVCard = new ConcurrentHashMap<String, GoComVCard>();

	private VCardProvider() {
		AndroidEventManager.getInstance().addEventListener(EventCode.IM_LoadVCard, this, false);
		AndroidEventManager.getInstance().addEventListener(EventCode.IM_SaveVCard, this, false);
	}

	/**
	 * The card held for the user; when there is none it is asked for and null is returned.
	 */
	public GoComVCard loadVCard(String id) {
		GoComVCard vcard = mMapIdToVCard.get(id);
		if (vcard == null) {
			AndroidEventManager.getInstance().pushEvent(EventCode.IM_LoadVCard, id);
		}
		return vcard;
	}

	/**
	 * The card held for the user, which is asked for again in any case.
	 */
	public GoComVCard loadVCardAllways(String id) {
		AndroidEventManager.getInstance().pushEvent(EventCode.IM_LoadVCard, id);
		return mMapIdToVCard.get(id);
	}

	@Override
	public void onEventRunEnd(Event event) {
		if (!event.isSuccess()) {
			return;
		}
		int code = event.getEventCode();
		if (code == EventCode.IM_LoadVCard) {
			String id = (String) event.getParamAtIndex(0);
			Object vcard = event.getReturnParamAtIndex(0);
			if (id != null && vcard instanceof GoComVCard) {
				mMapIdToVCard.put(id, (GoComVCard) vcard);
			}
		} else if (code == EventCode.IM_SaveVCard) {
			Object vcard = event.getParamAtIndex(0);
			if (vcard instanceof GoComVCard && ((GoComVCard) vcard).mId != null) {
				mMapIdToVCard.put(((GoComVCard) vcard).mId, (GoComVCard) vcard);
			}
		}
	}
}
