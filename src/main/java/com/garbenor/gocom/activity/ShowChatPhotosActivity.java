package com.garbenor.gocom.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.garbenor.core.AndroidEventManager;
import com.garbenor.core.BaseActivity;
import com.garbenor.gocom.EventCode;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.gocom.activity.message_center.RecentUserActivity;
import com.garbenor.gocom.presenter.ApplicationPresenter;
import com.garbenor.view.sendmorephoto.PhotoModel;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows photos full size, one page each, with "n/count" as the title. A page shows its saved file
 * when it exists, else the picture at its download url.
 * <p>
 * Started by launch, the photos of a chat (or files, or a moment): a chat photo can be forwarded
 * as it is ("large photo" forward) to a chat picked in RecentUserActivity. Started by the moment
 * editor with its chosen photos ("showSelectPhotos"), the shown photo can be taken out of the
 * choice.
 */
public class ShowChatPhotosActivity extends GCBaseActivity implements ViewPager.OnPageChangeListener {

	/**
	 * "largephototointransit" while the chat picked in RecentUserActivity is to get the large
	 * photo whose path is saved as "largephotopath"; RecentUserActivity clears it.
	 */
	public static String LARGEPHOTOTOINTRANSIT = "";

	private ArrayList<String> mDownloadUrls;
	private ArrayList<String> mSavePaths;
	private ArrayList<PhotoModel> mSelectPhotos;
	private int mPosition;
	private ViewPager mViewPager;

	/**
	 * count is the number of photos, the size of the lists.
	 */
	public static void launch(Activity activity, int position, int count, ArrayList<String> downloadUrls,
			ArrayList<String> savePaths, boolean isFile) {
		Intent intent = new Intent(activity, ShowChatPhotosActivity.class);
		intent.putExtra("position", position);
		intent.putExtra("downloadUrls", downloadUrls);
		intent.putExtra("savePaths", savePaths);
		intent.putExtra("isFile", isFile);
		activity.startActivity(intent);
	}

	@Override
	protected void onInitAttribute(BaseActivity.BaseAttribute ba) {
		super.onInitAttribute(ba);
		ba.mAddBackButton = true;
		ba.mTitleText = "";
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		mSelectPhotos = (ArrayList<PhotoModel>) intent.getSerializableExtra("showSelectPhotos");
		if (mSelectPhotos != null) {
			// The moment editor's photos: their files only.
			mPosition = intent.getIntExtra("showSelectPhotosPosition", 0);
			mSavePaths = new ArrayList<String>();
			mDownloadUrls = new ArrayList<String>();
			for (PhotoModel photo : mSelectPhotos) {
				mSavePaths.add(photo.getOriginalPath());
				mDownloadUrls.add(null);
			}
			addButtonInTitleRight(R.string.delete);
		} else {
			mPosition = intent.getIntExtra("position", 0);
			mDownloadUrls = intent.getStringArrayListExtra("downloadUrls");
			mSavePaths = intent.getStringArrayListExtra("savePaths");
			// Files (isFile) are forwarded as files, from the chat's own menu.
			if (!intent.getBooleanExtra("isFile", false)) {
				addButtonInTitleRight(R.string.intransit_message);
			}
		}
		// indexOf gives -1 for a photo missing from the list.
		if (mPosition < 0) {
			mPosition = 0;
		}
		mViewPager = (ViewPager) findViewById(R.id.viewPager);
		mViewPager.setAdapter(new PhotoPagerAdapter());
		mViewPager.addOnPageChangeListener(this);
		mViewPager.setCurrentItem(mPosition);
		updateTitle();
	}

	private void updateTitle() {
		mTextViewTitle.setText((mPosition + 1) + "/" + mSavePaths.size());
	}

	@Override
	protected void onTitleRightButtonClicked(View v) {
		if (mSavePaths.size() == 0) {
			return;
		}
		if (mSelectPhotos != null) {
			// The moment editor takes the whole list back.
			mSelectPhotos.remove(mPosition);
			AndroidEventManager.getInstance().pushEvent(EventCode.SELECT_PHOTO_FROMWORKCICLECHANGE, mSelectPhotos);
			if (mSelectPhotos.size() == 0) {
				finish();
				return;
			}
			mSavePaths.remove(mPosition);
			mDownloadUrls.remove(mPosition);
			if (mPosition >= mSavePaths.size()) {
				mPosition = mSavePaths.size() - 1;
			}
			mViewPager.setAdapter(new PhotoPagerAdapter());
			mViewPager.setCurrentItem(mPosition);
			updateTitle();
		} else {
			String path = mSavePaths.get(mPosition);
			if (TextUtils.isEmpty(path) || !new File(path).exists()) {
				mToastManager.show(R.string.toast_cannot_send_photo);
				return;
			}
			SharedPreferenceManager.putSPValue("largephotopath_encrypt", path);
			LARGEPHOTOTOINTRANSIT = "largephototointransit";
			RecentUserActivity.launch(this, true, 1);
		}
	}

	@Override
	public void onPageSelected(int position) {
		mPosition = position;
		updateTitle();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	private class PhotoPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mSavePaths.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(ShowChatPhotosActivity.this);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			String path = mSavePaths.get(position);
			String url = position < mDownloadUrls.size() ? mDownloadUrls.get(position) : null;
			if (!TextUtils.isEmpty(path) && new File(path).exists()) {
				Glide.with(ShowChatPhotosActivity.this).load(new File(path)).into(imageView);
			} else if (!TextUtils.isEmpty(url)) {
				ApplicationPresenter.displayCommonImage(ShowChatPhotosActivity.this, url, imageView);
			} else if (!TextUtils.isEmpty(path)) {
				// A moment's photos come as their urls in both lists.
				ApplicationPresenter.displayCommonImage(ShowChatPhotosActivity.this, path, imageView);
			}
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
