/*
 * Shows the device's images in a four-column grid, lets the user tick up to a limit of them, and
 * on the title's send button pushes the chosen paths as events, then closes. The launching
 * activity's class name travels in the intent and decides the event: the moment editor's name
 * gives one event with a list of PhotoModel, and any other name gives one SEND_PHOTO per path.
 * mListSelected is the shared state: item clicks change it, and the adapter reads it to tick each
 * cell.
 */
package com.garbenor.view.sendmorephoto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.activity.GCBaseActivity;
import com.garbenor.gocom.activity.personal_center.woking_moment.MomentIssueActivity;
import com.garbenor.utils.BitMapLRU;
import com.garbenor.utils.SystemUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks up to "max" photos from the device's pictures, newest first. Send hands them to the screen
 * that opened the picker: the moment editor gets them all at once (SELECT_PHOTO_FROMWORKCICLE),
 * a chat screen gets one SEND_PHOTO per photo with its own class name, so only it sends them.
 */
public class PhotoSelectorActivity extends GCBaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * Whether the last photos were sent as originals (the "original" box was ticked), so the chat
	 * screen does not compress them.
	 */
	public static boolean mOriginPhotoTag = false;

	/**
	 * Selection limit from the "max" extra, 9 when the extra is absent.
	 */
	private int mMax;
	private String mClassName;
	private CheckBox mCheckBoxOrigin;
	private PhotoAdapter mAdapter;
	/**
	 * Chosen paths in the order they were ticked; the events go out in this order.
	 */
	private List<String> mListSelected = new ArrayList<String>();

	/**
	 * The caller passes itself so that its class name decides where the chosen photos go.
	 */
	public static void launch(Activity activity, int max) {
		Intent intent = new Intent(activity, PhotoSelectorActivity.class);
		intent.putExtra("max", max);
		intent.putExtra("className", activity.getClass().getName());
		activity.startActivity(intent);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mTitleTextStringId = R.string.choose_from_albums;
		ba.mAddBackButton = true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMax = getIntent().getIntExtra("max", 9);
		mClassName = getIntent().getStringExtra("className");
		addButtonInTitleRight(R.string.send);
		mCheckBoxOrigin = (CheckBox) findViewById(R.id.cb_origin);
		GridView gridView = (GridView) findViewById(R.id.gv_photos);
		mAdapter = new PhotoAdapter(this);
		mAdapter.addAll(readPhotoPaths());
		gridView.setAdapter(mAdapter);
		gridView.setOnItemClickListener(this);
	}

	/**
	 * Queries the DATA column of external images, newest modification first; a null cursor leaves
	 * the list empty.
	 */
	private List<String> readPhotoPaths() {
		List<String> paths = new ArrayList<String>();
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_MODIFIED + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				paths.add(cursor.getString(0));
			}
			cursor.close();
		}
		return paths;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String path = (String) mAdapter.getItem(position);
		// Toggles the path: a second tap removes it, and a new pick past mMax is refused with a
		// toast naming the limit, e.g. a tenth pick at max 9.
		if (mListSelected.contains(path)) {
			mListSelected.remove(path);
		} else if (mListSelected.size() < mMax) {
			mListSelected.add(path);
		} else {
			mToastManager.show(getString(R.string.photo_select_max, mMax));
		}
		// Redraws the grid so each cell's box follows the list.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onTitleRightButtonClicked(View v) {
		// Sending with nothing chosen does nothing and keeps the screen open.
		if (mListSelected.size() == 0) {
			return;
		}
		// Stored before the events are pushed, so any receiver reading the flag sees this choice.
		mOriginPhotoTag = mCheckBoxOrigin.isChecked();
		if (MomentIssueActivity.class.getName().equals(mClassName)) {
			ArrayList<PhotoModel> photos = new ArrayList<PhotoModel>();
			for (String path : mListSelected) {
				photos.add(new PhotoModel(path));
			}
			mEventManager.pushEvent(EventCode.SELECT_PHOTO_FROMWORKCICLE, photos);
		} else {
			for (String path : mListSelected) {
				mEventManager.pushEvent(EventCode.SEND_PHOTO, path, new File(path).getName(), mClassName);
			}
		}
		finish();
	}

	/**
	 * Square cells a quarter of the screen wide; a chosen photo shows a ticked box.
	 */
	private class PhotoAdapter extends SetBaseAdapter<String> {
		private Context mContext;

		PhotoAdapter(Context context) {
			mContext = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// A new cell is sized to a quarter of the screen width, so four fit across; a
				// recycled cell keeps its holder in its tag.
				int nSize = getResources().getDisplayMetrics().widthPixels / 4;
				FrameLayout cell = new FrameLayout(mContext);
				cell.setLayoutParams(new AbsListView.LayoutParams(nSize, nSize));
				holder = new ViewHolder();
				holder.mImageView = new ImageView(mContext);
				holder.mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				cell.addView(holder.mImageView, new FrameLayout.LayoutParams(nSize, nSize));
				holder.mCheckBox = new CheckBox(mContext);
				// The box only shows the state: it is neither clickable nor focusable, so a tap on
				// it reaches the grid's item click.
				holder.mCheckBox.setClickable(false);
				holder.mCheckBox.setFocusable(false);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
						android.view.Gravity.TOP | android.view.Gravity.RIGHT);
				cell.addView(holder.mCheckBox, lp);
				cell.setTag(holder);
				convertView = cell;
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String path = (String) getItem(position);
			// The bitmap is asked for at 100 dp on each side on every bind, whatever the cell
			// size.
			int nThumb = SystemUtils.dipToPixel(mContext, 100);
			holder.mImageView.setImageBitmap(BitMapLRU.createBitmap(path, nThumb, nThumb));
			holder.mCheckBox.setChecked(mListSelected.contains(path));
			return convertView;
		}
	}

	private static class ViewHolder {
		ImageView mImageView;
		CheckBox mCheckBox;
	}
}
