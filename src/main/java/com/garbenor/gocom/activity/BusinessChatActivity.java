/*
 * Chat screen for a business account that adds a title-bar button configured by the server. On
 * create it pushes BIZ_DownloadMeun with the chat id. When that event ends, the returned XML is
 * parsed into the patulous field, and if a patulous element was found, its icon_url is pushed as
 * BIZ_DownloadRightImage. When the image event ends, the bitmap saved at this id's business image
 * path becomes the right title button. Clicking that button pushes START_WEBVIEW with the
 * element's url. The notify, wish and receipt buttons of the base chat layout are hidden here.
 */
package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.FilePaths;
import com.garbenor.gocom.R;
import com.garbenor.gocom.improtocol.Patulous;
import com.garbenor.im.XMessage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BusinessChatActivity extends BaseChatActivity {

	/**
	 * Static handle to the live screen; onDestroy clears it only when it still points to the
	 * instance being destroyed, so an older instance cannot wipe a newer one's handle.
	 */
	static BusinessChatActivity sInstance;
	/**
	 * Stays null until a menu XML containing a patulous element has been parsed; it is replaced on
	 * every successful parse.
	 */
	Patulous patulous;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		updataMeun();
		addAndManageEventListener(EventCode.BIZ_DownloadMeun);
		addAndManageEventListener(EventCode.START_WEBVIEW);
		addAndManageEventListener(EventCode.BIZ_DownloadRightImage);
		sInstance = BusinessChatActivity.this;

		// Hide the notify, wish and receipt buttons together with their labels, since these
		// features are not offered in business chats.
		ImageButton imNotify = (ImageButton) findViewById(R.id.btnNotify);
		TextView tvNotify = (TextView) findViewById(R.id.tv_notify);
		imNotify.setVisibility(View.GONE);
		tvNotify.setVisibility(View.GONE);

		ImageButton im = (ImageButton) findViewById(R.id.btnWish);
		TextView tv = (TextView) findViewById(R.id.tv_wish);
		im.setVisibility(View.GONE);
		tv.setVisibility(View.GONE);

		ImageButton receipt = (ImageButton) findViewById(R.id.btnReceipt);
		TextView tvReceipt = (TextView) findViewById(R.id.tv_Receipt);
		receipt.setVisibility(View.GONE);
		tvReceipt.setVisibility(View.GONE);
	}

	private void updataMeun() {
		AndroidEventManager.getInstance().pushEvent(EventCode.BIZ_DownloadMeun, mId);
	}

	@Override
	protected void onInit() {
		super.onInit();
		addAndManageEventListener(EventCode.BIZ_DownloadImage);
	}

	@Override
	protected void onDestroy() {
		if (sInstance == this) {
			sInstance = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onInitMessage(XMessage m) {
		super.onInitMessage(m);
		// Each message set up here is marked with from type 5, and the business id and name are
		// used as its group id and name.
		m.setFromType(5);
		m.setGroupId(mId);
		m.setGroupName(mName);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleText = mName;
	}

	public static void launch(Activity activity, String strBizId, String strBizName) {
		Intent intent = new Intent(activity, BusinessChatActivity.class);
		intent.putExtra("id", strBizId);
		// A null name becomes an empty string, so the title set from mName is never null.
		intent.putExtra("name", strBizName == null ? "" : strBizName);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		if (event.getEventCode() == EventCode.BIZ_DownloadMeun) {
			// The first return parameter is the menu XML; getRightButtonMSG returns at once when
			// it is null or empty, leaving patulous unchanged.
			String xml = (String) event.getReturnParamAtIndex(0);

			try {
				getRightButtonMSG(xml);
				// The icon download is requested only after a patulous element was parsed; if
				// icon_url was absent or empty, the value passed here is whatever
				// getAttributeValue returns for a missing key.
				if (patulous != null) {
					AndroidEventManager.getInstance().pushEvent(EventCode.BIZ_DownloadRightImage,
							patulous.mAttris.getAttributeValue("icon_url"), mId);
				}
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (event.getEventCode() == EventCode.BIZ_DownloadRightImage) {
			// The image is read from the per-id file path rather than from the event's parameters;
			// if no file exists, no button is added.
			File file = new File(FilePaths.getBizImageFilePath(mId));
			if (file.exists()) {
				Bitmap bmp = BitmapFactory.decodeFile(FilePaths.getBizImageFilePath(mId));
				addImageButtonInTitleRight(bmp);
			}
		}
	}

	@Override
	protected void onTitleRightButtonClicked(View view) {
		super.onTitleRightButtonClicked(view);
		if (!TextUtils.isEmpty(patulous.mAttris.getAttributeValue("url"))) {
			AndroidEventManager.getInstance().pushEvent(EventCode.START_WEBVIEW, "",
					patulous.mAttris.getAttributeValue("url"));
		}
	}

	/**
	 * Walks the pull-parser events and handles only start tags named "patulous". Each such tag
	 * creates a fresh Patulous, so when the XML has several, only the last one survives. Of the
	 * six known attributes, only the non-empty ones are copied; for example, <patulous name="m"
	 * url=""> stores only name. Other tags are skipped, and parse errors propagate to the caller.
	 */
	private void getRightButtonMSG(String xml) throws XmlPullParserException, IOException {
		if (TextUtils.isEmpty(xml)) {
			return;
		}
		XmlPullParser parser = Xml.newPullParser();
		ByteArrayInputStream arrayInputStream = new ByteArrayInputStream(xml.getBytes());

		parser.setInput(arrayInputStream, "UTF-8");
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				if (parser.getName().equals("patulous")) {
					patulous = new Patulous();
					if (!TextUtils.isEmpty(parser.getAttributeValue(null, "name"))) {
						patulous.mAttris.addAttribute("name", parser.getAttributeValue(null, "name"));
					}
					if (!TextUtils.isEmpty(parser.getAttributeValue(null, "zh_value"))) {
						patulous.mAttris.addAttribute("zh_value", parser.getAttributeValue(null, "zh_value"));
					}
					if (!TextUtils.isEmpty(parser.getAttributeValue(null, "en_value"))) {
						patulous.mAttris.addAttribute("en_value", parser.getAttributeValue(null, "en_value"));
					}
					if (!TextUtils.isEmpty(parser.getAttributeValue(null, "ct_value"))) {
						patulous.mAttris.addAttribute("ct_value", parser.getAttributeValue(null, "ct_value"));
					}
					if (!TextUtils.isEmpty(parser.getAttributeValue(null, "icon_url"))) {
						patulous.mAttris.addAttribute("icon_url", parser.getAttributeValue(null, "icon_url"));
					}
					if (!TextUtils.isEmpty(parser.getAttributeValue(null, "url"))) {
						patulous.mAttris.addAttribute("url", parser.getAttributeValue(null, "url"));
					}
				}
				break;
			}
			// Advance to the next event; the loop stops at END_DOCUMENT.
			eventType = parser.next();
		}
	}
}
