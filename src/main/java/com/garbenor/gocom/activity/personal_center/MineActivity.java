/*
 * Runs the "mine" tab screen: it shows the local user's avatar, name and duty from a cached vCard,
 * plus badges for unread moment comments or new moments, and it routes taps to profile, settings,
 * files, about, network test and the moments feed. onCreate binds views through initControl and
 * then registers for vCard, avatar, moments and comment events; onEventRunEnd reacts by replacing
 * the cached vCard, reloading the avatar or changing the badges. The update row pushes APP_Updata,
 * and the reply is handled only between onResume and onPause. A confirmed update either reuses a
 * complete APK or starts a fresh download, whose progress reaches a notification through handler.
 */
package com.garbenor.gocom.activity.personal_center;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.appsee.Appsee;
import com.umeng.analytics.MobclickAgent;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.core.Event;
import com.garbenor.core.VersionManager;
import com.garbenor.core.XApplication;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.activity.MainActivity;
import com.garbenor.gocom.activity.NetTestActivity;
import com.garbenor.gocom.activity.personal_center.woking_moment.MomentActivity;
import com.garbenor.gocom.im.MomentsManager;
import com.garbenor.gocom.im.RecentChatManager;
import com.garbenor.gocom.improtocol.GoComVCard;
import com.garbenor.gocom.improtocol.Sys;
import com.garbenor.gocom.presenter.AvatarHttpPresenter;
import com.garbenor.im.VCardProvider;
import com.garbenor.utils.HttpUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MineActivity extends GCBaseActivity implements
		View.OnClickListener, DialogInterface.OnClickListener {
	private static final int MENUID_CAMERA = 1;
	private static final int MENUID_ALBUMS = 2;
	private ImageView headImageView = null;
	private TextView nameShow = null;
	private RelativeLayout fileLayout = null;
	private RelativeLayout aboutLayout = null;
	private RelativeLayout updataLayout = null;
	private RelativeLayout zhideLayout = null;
	private RelativeLayout runNetTest = null;
	private GoComVCard ownGoComVCard = null;
	/**
	 * Set when the user taps the update row; onEventRunEnd acts on an update reply only while this
	 * is true and then resets it, so replies that a tap here did not cause are ignored.
	 */
	private boolean isClicked = false;
	/**
	 * True only between onResume and onPause; update replies arriving while the screen is not in
	 * front are ignored.
	 */
	public static boolean inSetup = false;
	private TextView mTextOnlyName,mTextDuty;
	private View mViewHead;
	/**
	 * Read from the "hideother" extra: true hides viewOther and keeps the back button, while false
	 * hides the back button.
	 */
	private boolean mIsHideOther;
	private ImageView mNewVersion;
	private final static String IMAGE_FILE_LOCATION = "file:///sdcard/temp.jpg";
	private Uri cameraImgUri = Uri.parse(IMAGE_FILE_LOCATION);
	private NotificationManager manager;
	private Notification notif;
	private TextView mTextDot, mTextMineNumber;
	private SharedPreferences sp;

	/**
	 * Neither is assigned in this class, so both hold 0 and onCreateDialog builds the
	 * delete-messages dialog when asked for id 0.
	 */
	private int mDialogIdDeleteMsg, mDialogIdLogout;
	private byte[] mContent;
	/**
	 * Receives download progress in msg.what: 0 means finished and shows a toast and marks
	 * success, while any other value is a percentage. For example, what=42 shows "42%" and sets
	 * the bar to 42 of 100.
	 */
	@SuppressLint("HandlerLeak")
	private  Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
		
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				mToastManager.show(R.string.download_ok);
				VersionManager.getVersionManager().setIssuccess(true);
				break;
				default:
					// notif is created only in the fresh-download branch of showNewUpdataDialog;
					// until then progress messages are dropped.
					if (notif == null) {
						break;
					}
					notif.contentView.setTextViewText(R.id.content_view_text1, msg.what+"%");
					notif.contentView.setProgressBar(R.id.content_view_progress, 100, msg.what, false);
					// Reusing id 0 replaces the one download notification instead of stacking new
					// ones.
					manager.notify(0,notif);
			
			}
	
			}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initControl();
		sp = XApplication.getApplication().getSharedPreferences(
				"Gocom",
				Activity.MODE_PRIVATE);
		// Mode 0 restores the new-moment dot from the per-user flag saved in preferences, since no
		// moment event has arrived yet.
		updateUnreadMoments(0);

		// isNew false means a newer version is known, so the new-version marker is shown.
		if (!VersionManager.getVersionManager().isNew()) {
			mNewVersion.setVisibility(View.VISIBLE);
		} else {
			mNewVersion.setVisibility(View.GONE);
		}
		mIsHideOther = getIntent().getBooleanExtra("hideother", false);
		if (mIsHideOther) {
			findViewById(R.id.viewOther).setVisibility(View.GONE);
		} else {
			mButtonBack.setVisibility(View.GONE);
		}
		addAndManageEventListener(EventCode.IM_LoadVCard);
		addAndManageEventListener(EventCode.IM_SaveVCard);
		addAndManageEventListener(EventCode.GC_UploadAvatar, true);
		addAndManageEventListener(EventCode.UPDATE_TIMESTAMP);
		addAndManageEventListener(EventCode.GC_UploadBigAvatar);
		addAndManageEventListener(EventCode.UnreadNewMonent);
		addAndManageEventListener(EventCode.ClearUnreadNewMonentDot);
		addAndManageEventListener(EventCode.ClearUnreadCommentDot);
		addAndManageEventListener(EventCode.Comments_Changed);
		mEventManager.addEventListener(EventCode.FINISH_TALKING, this, false);
		
		AvatarHttpPresenter avatarHttpPresenter = new AvatarHttpPresenter();
		String userName = (String) SharedPreferenceManager.getSPValue(
				"truename_encrypt", "truename", "");
		avatarHttpPresenter.displayAvatarWithRefresh(this,
				GCApplication.getLocalUser(), userName, null, headImageView,
				false);
		// ownGoComVCard comes from the synchronous VCardProvider load in initControl; without a
		// cached card, the stored true name fills the single-name view and the name/duty pair
		// stays hidden.
		if(ownGoComVCard!=null){
			updateVCardUI();
		}else{
			nameShow.setVisibility(View.GONE);
			mTextDuty.setVisibility(View.GONE);
			mTextOnlyName.setVisibility(View.VISIBLE);
			mTextOnlyName.setText((String) SharedPreferenceManager.getSPValue(
					"truename_encrypt", "truename", ""));
		}
		
		manager=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	
	}

	/**
	 * Needs a non-null ownGoComVCard. An empty duty shows the name alone in mTextOnlyName;
	 * otherwise the name and duty go into the two-line pair, and exactly one of the two layouts is
	 * visible.
	 */
	private void updateVCardUI() {
		if(TextUtils.isEmpty(ownGoComVCard.mDuty)){
			mTextOnlyName.setVisibility(View.VISIBLE);
			mTextOnlyName.setText(ownGoComVCard.mUsername);
			mTextDuty.setVisibility(View.GONE);
			nameShow.setVisibility(View.GONE);
		}else{
			mTextDuty.setVisibility(View.VISIBLE);
			nameShow.setVisibility(View.VISIBLE);
			nameShow.setText(ownGoComVCard.mUsername);
			mTextDuty.setText(ownGoComVCard.mDuty);
			mTextOnlyName.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause: the APP_Updata_Handle listener exists only while the screen is
		// resumed, matching the inSetup flag.
		inSetup = true;
		Appsee.startScreen("MineActivity");
		AndroidEventManager.getInstance().addEventListener(
				EventCode.APP_Updata_Handle, this, false);
		
		AvatarHttpPresenter avatarHttpPresenter = new AvatarHttpPresenter();
		String userName = (String) SharedPreferenceManager.getSPValue(
				"truename_encrypt", "truename", "");
		avatarHttpPresenter.displayAvatarWithRefresh(this,
				GCApplication.getLocalUser(), userName, null, headImageView,
				false);
		// The fresh card arrives in onEventRunEnd, which only stores it, so the text below still
		// shows the previously cached card until the next resume.
		mEventManager.pushEvent(EventCode.IM_LoadVCard,
				GCApplication.getLocalUser());
		if(ownGoComVCard!=null){
			updateVCardUI();
		}else{
			nameShow.setVisibility(View.GONE);
			mTextDuty.setVisibility(View.GONE);
			mTextOnlyName.setVisibility(View.VISIBLE);
			mTextOnlyName.setText((String) SharedPreferenceManager.getSPValue(
					"truename_encrypt", "truename", ""));
		}
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		inSetup = false;
		AndroidEventManager.getInstance().removeEventListener(
				EventCode.APP_Updata_Handle, this);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.tab_mine;
		ba.mAddBackButton = true;
	}

	public static void launch(Activity activity, boolean bHideOther) {
		Intent intent = new Intent(activity, MineActivity.class);
		intent.putExtra("hideother", bHideOther);
		activity.startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		MainActivity.finishSource = 0;
		super.onBackPressed();
	}

	@Override
	public void onEventRunEnd(Event event) {
		super.onEventRunEnd(event);
		int code = event.getEventCode();
		// IM_LoadVCard also fires for other users, so only a successful load for the local user
		// replaces the cached card.
		if (code == EventCode.IM_LoadVCard) {
			String str = (String) event.getParamAtIndex(0);
			if (GCApplication.isLocalUser(str)) {
				if (event.isSuccess()) {
					ownGoComVCard = (GoComVCard) event.getReturnParamAtIndex(0);
				}
			}
		} else if (code == EventCode.IM_SaveVCard) {
			if (event.isSuccess()) {
				// For a save, the stored card is the event's input parameter rather than a return
				// value.
				ownGoComVCard = (GoComVCard) event.getParamAtIndex(0);
			}
		} else if (code == EventCode.GC_UploadAvatar) {
			if (event.isSuccess()) {
				AvatarHttpPresenter avatarHttpPresenter = new AvatarHttpPresenter();
				String userName = (String) SharedPreferenceManager.getSPValue(
						"truename_encrypt", "truename", "");
				avatarHttpPresenter.displayAvatarWithRefresh(this,
						GCApplication.getLocalUser(), userName, null,
						headImageView, false);

				String str = (String) event.getParamAtIndex(0);
				// The avatar changed, so an UPDATE_TIMESTAMP event with an empty string is
				// broadcast after the image is reloaded.
				AndroidEventManager.getInstance().pushEvent(
						EventCode.UPDATE_TIMESTAMP, "");
			}
		} else if (code == EventCode.GC_UploadBigAvatar) {
			if (event.isSuccess()) {
				AvatarHttpPresenter avatarHttpPresenter = new AvatarHttpPresenter();
				String userName = (String) SharedPreferenceManager.getSPValue(
						"truename_encrypt", "truename", "");
				avatarHttpPresenter.displayAvatarWithRefresh(this,
						GCApplication.getLocalUser(), userName, null,
						headImageView, false);
			} else {
				mToastManager.show(R.string.toast_upload_avatar_fail);
			}
		} else if (code == EventCode.APP_Updata_Handle) {
			// The Sys reply carries result, description, updateurl, newversion and filesize
			// attributes. It is acted on only when the current version is known, the screen is
			// resumed and the user tapped update. A result of exactly "no" opens the update
			// dialog; any other value, including a missing one, marks the app as current.
			Sys st = (Sys) event.getParams()[0];
			if (!TextUtils.isEmpty(VersionManager.getVersionManager()
					.getNow_version())) {
				if (inSetup) {
					if (isClicked) {
						isClicked = false;
						if (!"no".equals(st.mAttris.getAttributeValue("result"))) {
							VersionManager.getVersionManager().setNew(true);
							mToastManager.show(R.string.alreay_updata);
						} else {

							showNewUpdataDialog(
									st.mAttris.getAttributeValue("description"),
									st.mAttris.getAttributeValue("updateurl"),
									st.mAttris.getAttributeValue("newversion"),
									st.mAttris.getAttributeValue("filesize"));
						}
					}
				}
			}
		} else if (code == EventCode.UnreadNewMonent) {
			updateUnreadMoments(2);
		}
		else if(code == EventCode.Comments_Changed){
			updateUnreadMoments(1);
		}else if(code == EventCode.ClearUnreadCommentDot){
			clearUnreadCommentDot();
		}else if(code == EventCode.ClearUnreadNewMonentDot){
			clearUnreadNewMomentDot();
		}
	}

	private void clearUnreadCommentDot() {
		mTextMineNumber.setVisibility(View.GONE);
		
	}

	private void clearUnreadNewMomentDot() {
		mTextDot.setVisibility(View.GONE);
	}

	/**
	 * A positive unread-comment count always wins: it shows the count, capped as "99+" (150 shows
	 * "99+", 7 shows "7"), and hides the dot. Otherwise mode 2 (new moment) shows the dot and
	 * saves the per-user "<user>momentdot" flag. Mode 0 restores the dot from that flag, and mode
	 * 1 (comments changed) hides the count and shows the dot if the flag is set.
	 */
	protected void updateUnreadMoments(int newOrUpdate) {
		if (MomentsManager.getInstance().getUnreadCommentsTotalCount() > 0) {
			mTextMineNumber.setVisibility(View.VISIBLE);
			int number = MomentsManager.getInstance()
					.getUnreadCommentsTotalCount();
			if (number > 99) {
				mTextMineNumber.setText("99+");
			} else {
				mTextMineNumber.setText(number + "");
			}
			mTextDot.setVisibility(View.GONE);
		} else if (newOrUpdate == 2) {
			mTextMineNumber.setVisibility(View.GONE);
			mTextDot.setVisibility(View.VISIBLE);
			SharedPreferenceManager.putSPValue(
					GCApplication.getLocalUser() + "momentdot", true);
		} else if (newOrUpdate == 0) {
			boolean isunread = (Boolean) SharedPreferenceManager.getSPValue(
					null, GCApplication.getLocalUser() + "momentdot", false);
			mTextDot.setVisibility(isunread ? View.VISIBLE : View.GONE);
		} else if (newOrUpdate == 1) {
			if (MomentsManager.getInstance().getUnreadCommentsTotalCount() == 0) {
				mTextMineNumber.setVisibility(View.GONE);
				boolean isunread = (Boolean) SharedPreferenceManager
						.getSPValue(null, GCApplication.getLocalUser()
								+ "momentdot", false);
				if (isunread) {
					mTextDot.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private void initControl() {
		// The vCard is loaded before any view lookup so that onCreate can choose between the vCard
		// layout and the stored-name fallback right after this returns.
		ownGoComVCard = VCardProvider.getInstance().loadVCard(
				GCApplication.getLocalUser());
		nameShow = (TextView) findViewById(R.id.nametv);
		headImageView = (ImageView) findViewById(R.id.headPicture);
		mTextMineNumber = (TextView) findViewById(R.id.tv_Number);
		mTextDot = (TextView) findViewById(R.id.tv_Dot);
		mNewVersion = (ImageView) findViewById(R.id.new_version);
		fileLayout = (RelativeLayout) findViewById(R.id.setup_file);
		aboutLayout = (RelativeLayout) findViewById(R.id.setup_aboutGoCom);
		updataLayout = (RelativeLayout) findViewById(R.id.setup_updata);
		runNetTest = (RelativeLayout) findViewById(R.id.net_test);

		headImageView.setOnClickListener(this);
		fileLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		updataLayout.setOnClickListener(this);
		runNetTest.setOnClickListener(this);
		findViewById(R.id.my).setOnClickListener(this);

		zhideLayout = (RelativeLayout) findViewById(R.id.setup_moments);
		zhideLayout.setOnClickListener(this);

		mViewHead = findViewById(R.id.viewHead);
		mViewHead.setOnClickListener(this);
		mTextDuty = (TextView) findViewById(R.id.departtv);
		mTextOnlyName = (TextView) findViewById(R.id.onlyNametv);
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		int id = v.getId();
		if (id == R.id.viewHead) {
			PersonalInformationActivity.launch(this);
		} else if (id == R.id.headPicture) {
		} else if (id == R.id.my) {
			SystemSetActivity.launch(this);
		} else if (id == R.id.net_test) {
			NetTestActivity.launch(this);
		} else if (id == R.id.setup_moments) {
			Map<String, String> map_value = new HashMap<String, String>();
			map_value.put("key", "default");
			MobclickAgent.onEvent(this, "EnterCircle", map_value);

			Map<String, Object> appsee_value = new HashMap<String, Object>();
			appsee_value.put("key", "default");
			Appsee.addEvent("EnterCircle", appsee_value);

			intent = new Intent(this, MomentActivity.class);
			startActivity(intent);
		} else if (id == fileLayout.getId()) {
			Map<String, String> map_value = new HashMap<String, String>();
			map_value.put("key", "default");
			MobclickAgent.onEvent(this, "FolderClick", map_value);

			Map<String, Object> appsee_value = new HashMap<String, Object>();
			appsee_value.put("key", "default");
			Appsee.addEvent("FolderClick", appsee_value);

			ChooseFileActivity.launch(this);
		} else if (id == aboutLayout.getId()) {
			AboutGoComActivity.launch(this);
		} else if (id == R.id.setup_updata) {
			// isClicked is set before anything else so that the later APP_Updata_Handle reply is
			// acted on; while a download runs, the user is offered cancel or continue instead.
			isClicked = true;
			if (!VersionManager.getVersionManager().isIsdownloading()) {
				mEventManager.pushEvent(EventCode.APP_Updata);
			} else if (VersionManager.getVersionManager().isIsdownloading()) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.isdownloading)
						.setMessage(
								getResources().getString(
										R.string.download_cancel_question))
						.setNegativeButton(
								getResources().getString(
										R.string.download_cancel),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										// Cancelling stops the HTTP download and resets the
										// VersionManager flags to not downloading, not successful
										// and cancelled.
										HttpUtils.downloadcancel();
										VersionManager.getVersionManager()
										.setIsdownloading(false);
										VersionManager.getVersionManager()
										.setIssuccess(false);
										VersionManager.getVersionManager()
										.setDownloadcancel(true);

									}
								})
						.setPositiveButton(
								getResources().getString(
										R.string.continue_download),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										// Continuing leaves the download running; the shown dialog
										// closes on the button press itself.
										builder.create().cancel();

									}
								});
				builder.create().show();
			}
		}
	}

	/**
	 * The dialog cannot be cancelled by back or an outside tap. Its custom layout is set after
	 * show(), and the views are looked up only after that, so they resolve inside
	 * updateapp_dialog.
	 */
	private void showNewUpdataDialog(String updata_con, final String updata_url,
			final String new_version, final String filesize) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setCancelable(false);
		final AlertDialog dialog = builder.create();
		dialog.show();
		dialog.setContentView(R.layout.updateapp_dialog);
		TextView tvContet = (TextView) dialog.findViewById(R.id.update_content);
		tvContet.setText(updata_con);
		TextView tvVersion = (TextView) dialog.findViewById(R.id.tv_version);
		tvVersion.setText("检测到新版本 " + new_version);
		dialog.findViewById(R.id.update_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						dialog.cancel();
						dialog.dismiss();
					}
				});
		dialog.findViewById(R.id.update_sure).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
						// For example, new_version "3.2.1" gives "/gocom3.2.1.apk", stored in the
						// "updata" folder on external storage.
						String path = "/gocom" + new_version + ".apk";
						File file = new File(Environment
								.getExternalStorageDirectory()
								+ "/updata"
								+ path);

						// A file that is already present with exactly filesize bytes counts as a
						// complete download and is passed on without deleting. Long.parseLong
						// throws if filesize is null or not a number, but only when the file
						// exists, because && short-circuits.
						if (file.exists()
								&& file.length() == Long
										.parseLong(filesize)) {
							// set before the push: a short download may end, and clear it, first
							VersionManager.getVersionManager().setIsdownloading(true);
							AndroidEventManager.getInstance().pushEvent(
									EventCode.APP_Download,
									updata_url, MineActivity.this,
									handler, path);
						} else {
							// The fresh path builds a progress notification from the
							// notification_downloadapp layout, which handler later updates, then
							// deletes any partial APK and the update log before starting the
							// download.
							notif=new Notification();
							notif.icon=R.drawable.splash_logo;
							notif.tickerText=getResources().getString(R.string.isdownloading);
							
							notif.contentView=new RemoteViews(getPackageName(), R.layout.notification_downloadapp);
						PendingIntent pendingintent = PendingIntent.getActivity(MineActivity.this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
						notif.contentIntent=pendingintent;
						
						manager.notify(0, notif);//第一个0表示唯一标识一个Noticitonmanager，通过这个标识取消
							File log = new File(Environment
									.getExternalStorageDirectory()
									+ "/updata", "updata_log.txt");
							if (file.exists()) {
								file.delete();
							}

							if (log.exists()) {
								log.delete();
							}
							VersionManager.getVersionManager().setIsdownloading(true);
							AndroidEventManager.getInstance().pushEvent(
									EventCode.APP_Download,
									updata_url, MineActivity.this,
									handler, path);
						}
					}
				});

	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		// The positive and negative buttons both go to this activity's
		// DialogInterface.OnClickListener, which acts only on the positive one.
		if (id == mDialogIdDeleteMsg) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.setup_clean)
					.setMessage(R.string.setup_prompt_delete)
					.setPositiveButton(R.string.ok, this)
					.setNegativeButton(R.string.cancel, this);
			dialog = builder.create();
		} else {
			dialog = super.onCreateDialog(id, args);
		}
		return dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Deleting the stored messages and clearing recent chats runs off the UI thread; the
		// progress dialog stays up until onPostExecute.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			showProgressDialog();
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					mEventManager.runEvent(EventCode.DB_DeleteMessage, this);
					RecentChatManager.getInstance().clearRecentChat();
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					dismissProgressDialog();
				}
			}.execute();

		}
	}
}
