/*
 * Lists recent contacts and either opens a chat or, in forward mode, confirms forwarding to the
 * tapped user or group. Forward mode for users comes from intent flags. For groups it comes from
 * the "intransit" shared preference or the static ShowChatPhotosActivity.LARGEPHOTOTOINTRANSIT
 * marker. Confirming pushes a forward event through AndroidEventManager carrying the target id and
 * name, plus the stored large-photo path for photo forwards, and then finishes the screen.
 */
package com.garbenor.gocom.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.improtocol.Departmember;
import com.garbenor.gocom.improtocol.Group;
import com.garbenor.gocom.improtocol.User;

/**
 * 最近联系人
 */
public class RecentUserActivity extends RecentUserBaseActivity {

	/**
	 * Forward flags for users, from the launching intent.
	 */
	private boolean isIntransit;
	private boolean islargephototointransit;
	/**
	 * Snapshot of the "intransit" preference; group taps test it, and cancelling the group dialog
	 * sets it again.
	 */
	private String strIntransit;
	private String largePath;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The flags are read before super.onCreate, so they are already set when the base class's
		// creation runs.
		isIntransit = getIntent().getBooleanExtra("isintransit", false);
		islargephototointransit = getIntent().getBooleanExtra("islargephototointransit", false);
		strIntransit= SharedPreferenceManager.
				getSharedPreferences(this).getString("intransit", "");
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Clears the forward flags on this instance once it is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isIntransit = false;
		islargephototointransit = false;
	}
	
	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.recent_select;
		ba.mAddBackButton = true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Compared against the request code in onActivityResult to decide when the search box is
	 * cleared.
	 */
	private int mRequestCodeAddAddressBook;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A matching result empties mEditText, an inherited field.
		if(requestCode == mRequestCodeAddAddressBook){
			mEditText.setText(null);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The adapter item type decides the action: User, Group and Departmember each have a
		// branch, and other types are ignored.
		Object obj = parent.getItemAtPosition(position);
		if(obj != null){
			if(obj instanceof User){
				final User user = (User)obj;
				// Either intent flag turns a user tap into a forward dialog, and the path is
				// re-read at tap time so the latest stored photo is used.
				if(isIntransit || islargephototointransit){
					largePath = SharedPreferenceManager.
							getSharedPreferences(this).getString("largephotopath", "");
					showIntransitDialog(this,user.getId(),user.getName());
				}else{
					SingleChatActivity.launch(this,user.getId(),user.getName());
				}
			}else if(obj instanceof Group){
				Group group = (Group)obj;
                // Group forwarding uses the preference snapshot or the static marker, not the
                // intent flags used for users.
                if(strIntransit.equals("intransit")||ShowChatPhotosActivity.LARGEPHOTOTOINTRANSIT.equals("largephototointransit")){
                	largePath = SharedPreferenceManager.
							getSharedPreferences(this).getString("largephotopath", "");
                	dismissXProgressDialog();
                	showIntransitDialogList(this,group.getId(),group.getName());
                	// Clears the stored "intransit" preference as soon as the dialog opens, so
                	// later launches of this screen start outside group forward mode.
                	SharedPreferenceManager.getSharedPreferences(this).edit().putString("intransit", "")
                	.commit();
				}else{
					GroupChatActivity.launch(this,group.getId(),group.getName());
				}
			}else if(obj instanceof Departmember){
				// Department members always open their details, in either mode.
				final Departmember dm = (Departmember)obj;
				launchDepartmemberDetails(dm);
			}
		}
	}
	
	/**
	 * Group forward confirmation. It is not cancelable, so the user must choose one of the two
	 * buttons.
	 */
	public void showIntransitDialogList(Context context,final String id,final String name){
		AlertDialog.Builder builer = new AlertDialog.Builder(context);
		builer.setTitle(R.string.intransitto);
		builer.setMessage(name);
		builer.setCancelable(false);
		builer.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
				// A photo forward takes precedence and carries largePath; otherwise a plain group
				// forward with id and name is pushed.
				if(ShowChatPhotosActivity.LARGEPHOTOTOINTRANSIT.equals("largephototointransit")){
					AndroidEventManager.getInstance().pushEvent(EventCode.LARGE_INTRANSIT_FROMGROUP, id,name,largePath);
				}else{
					AndroidEventManager.getInstance().pushEvent(EventCode.INTRANSIT_FROMGROUP, id,name);
				}
				// Resets the static marker so later screens do not treat group taps as photo
				// forwards.
				ShowChatPhotosActivity.LARGEPHOTOTOINTRANSIT="";
				finish();
            }});
		builer.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					  // Restores the in-memory flag that was cleared from preferences, so tapping
					  // another group still forwards.
					  strIntransit = "intransit";
					  dialog.dismiss();
				}
			});
		builer.create().show();
		
	}
	/**
	 * User forward confirmation; the intent flags set when the screen was created choose the
	 * event.
	 */
	public  void showIntransitDialog(Context context,final String id,final String name){
		AlertDialog.Builder builer = new AlertDialog.Builder(context);
		builer.setTitle(R.string.intransitto);
		builer.setMessage(name);
		builer.setCancelable(false);
		builer.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	dialog.dismiss();
				// isIntransit is checked first, so when both flags are set a plain forward is
				// pushed without largePath.
				if(isIntransit){
					AndroidEventManager.getInstance().pushEvent(EventCode.INTRANSIT_FROMSINGLE, id,name);
				}else if(islargephototointransit){
					AndroidEventManager.getInstance().pushEvent(EventCode.LARGE_INTRANSIT_FROMSINGLE, id,name,largePath);
				}
				finish();
            }});
		builer.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		builer.create().show();
		
	}
	
}
