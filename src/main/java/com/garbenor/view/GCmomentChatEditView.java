package com.garbenor.view;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.garbenor.adapter.CommonPagerAdapter;
import com.garbenor.gocom.R;
import com.garbenor.im.ExpressionCoding;
import com.garbenor.utils.SystemUtils;

/**
 * The comment bar of the working circle: a text field with an expression panel and a send button.
 * Send hands the text to the listener as a comment and empties the field.
 */
public class GCmomentChatEditView extends BaseEditView implements View.OnClickListener,
		ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener {

	private static final int EXPRESSION_ONEPAGE_COUNT = 23;

	private View v;
	private View mViewExpressionSet;
	private ViewPager mViewPagerExpression;
	private PageIndicator mPageIndicatorExpression;

	private OnEditListener mOnEditListener;

	public GCmomentChatEditView(Context context) {
		super(context);
		init();
	}

	public GCmomentChatEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		v = LayoutInflater.from(getContext()).inflate(R.layout.gcmomentchatedit, null);
		mEditText = (EditText) v.findViewById(R.id.etTalk);
		mEditText.setOnClickListener(this);
		mEditText.setFocusableInTouchMode(false);
		mViewExpressionSet = v.findViewById(R.id.viewExpressionSet);
		mViewPagerExpression = (ViewPager) v.findViewById(R.id.vpExpression);
		mPageIndicatorExpression = (PageIndicator) v.findViewById(R.id.pageIndicator);
		v.findViewById(R.id.btnExpression).setOnClickListener(this);
		v.findViewById(R.id.btnSend).setOnClickListener(this);
		addView(v);
		initExpressionView();
	}

	private void initExpressionView() {
		addPullUpView(mViewExpressionSet);
		mViewPagerExpression.setOnPageChangeListener(this);
		ExpressionPagerAdapter pagerAdapter = new ExpressionPagerAdapter();
		int[] nResIds = ExpressionCoding.getExpressionResIds();
		int nPageCount = nResIds.length / EXPRESSION_ONEPAGE_COUNT;
		if (nResIds.length % EXPRESSION_ONEPAGE_COUNT > 0) {
			nPageCount++;
		}
		pagerAdapter.setPageCount(nPageCount);
		mPageIndicatorExpression.setSelectColor(0xFF6F8536);
		mPageIndicatorExpression.setNormalColor(0xFFAFAFAF);
		mPageIndicatorExpression.setPageCount(nPageCount, -1);
		mPageIndicatorExpression.setPageCurrent(0);
		mViewPagerExpression.setAdapter(pagerAdapter);
		hidePullUpView(mViewExpressionSet, false);
	}

	public void setInputEditHint(String hint) {
		mEditText.setHint(hint);
	}

	public void setOnEditListener(OnEditListener listener) {
		mOnEditListener = listener;
	}

	@Override
	public void onClick(View view) {
		int nId = view.getId();
		if (nId == R.id.btnExpression) {
			if (isPullUpViewVisible(mViewExpressionSet)) {
				hidePullUpView(mViewExpressionSet, true);
				showInputMethod();
			} else {
				showPullUpview(mViewExpressionSet);
				mEditText.setFocusableInTouchMode(true);
				mEditText.requestFocus();
			}
		} else if (nId == R.id.etTalk) {
			showInputMethod();
		} else if (nId == R.id.btnSend) {
			String strComment = mEditText.getText().toString().trim();
			if (!TextUtils.isEmpty(strComment) && mOnEditListener != null && mOnEditListener.onSendCheck()) {
				mOnEditListener.onSendComment(strComment);
				mEditText.getEditableText().clear();
			}
		}
	}

	/**
	 * Inserts the tapped expression's coding at the cursor, drawn as its picture; the delete key
	 * removes the expression or character before the cursor.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Integer resid = (Integer) parent.getItemAtPosition(position);
		int nIndex = mEditText.getSelectionStart();
		Editable editable = mEditText.getEditableText();
		if (resid == 0) {
			if (nIndex > 0) {
				ImageSpan[] spans = editable.getSpans(0, mEditText.length(), ImageSpan.class);
				boolean bDelete = false;
				for (ImageSpan span : spans) {
					int s = editable.getSpanStart(span);
					int e = editable.getSpanEnd(span);
					if (e == nIndex) {
						editable.delete(s, e);
						bDelete = true;
						break;
					}
				}
				if (!bDelete) {
					editable.delete(nIndex - 1, nIndex);
				}
			}
		} else {
			try {
				SpannableStringBuilder ssb = new SpannableStringBuilder(ExpressionCoding.getCodingByResId(resid));
				Drawable d = getResources().getDrawable(resid);
				d.setBounds(0, 0, (int) (d.getIntrinsicWidth() * 0.6), (int) (d.getIntrinsicHeight() * 0.6));
				ssb.setSpan(new ImageSpan(d), 0, ssb.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
				editable.insert(nIndex, ssb);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		mPageIndicatorExpression.setPageCurrent(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	/**
	 * Page n shows expressions [n*23, n*23+23) followed by the delete key.
	 */
	private class ExpressionPagerAdapter extends CommonPagerAdapter {

		@Override
		protected View getView(View v, int nPos) {
			IssueChatEditView.ExpressionImageAdapter adapter;
			if (v == null) {
				Context context = getContext();
				GridView gridView = new GridView(context);
				gridView.setColumnWidth(SystemUtils.dipToPixel(context, 32));
				gridView.setNumColumns(8);
				gridView.setVerticalSpacing(SystemUtils.dipToPixel(context, 10));
				gridView.setCacheColorHint(0);
				gridView.setSelector(new ColorDrawable(0));
				gridView.setStretchMode(GridView.STRETCH_SPACING);
				int paddingHor = SystemUtils.dipToPixel(context, 10);
				gridView.setPadding(paddingHor, paddingHor, paddingHor, 0);
				adapter = new IssueChatEditView.ExpressionImageAdapter(context);
				gridView.setAdapter(adapter);
				gridView.setOnItemClickListener(GCmomentChatEditView.this);
				gridView.setTag(adapter);
				v = gridView;
			} else {
				adapter = (IssueChatEditView.ExpressionImageAdapter) v.getTag();
			}
			int[] nResIds = ExpressionCoding.getExpressionResIds();
			int nStart = nPos * EXPRESSION_ONEPAGE_COUNT;
			int nEnd = nStart + EXPRESSION_ONEPAGE_COUNT;
			if (nEnd > nResIds.length) {
				nEnd = nResIds.length;
			}
			adapter.clear();
			for (int i = nStart; i < nEnd; ++i) {
				adapter.addItem(nResIds[i]);
			}
			adapter.addItem(0);
			return v;
		}
	}

	public interface OnEditListener {

		public boolean onSendCheck();

		public void onSendComment(CharSequence s);

		public void onSendVoice(String strPathName);

		public void onSendPlugin(int viewId);

		public void onRecordFail(boolean bFailByNet);
	}
}
