/*
 * Builds the composing bar for an issue post: a range label, an expression picker and a photo
 * button, all inflated from one layout and added to this view. The range label is filled from
 * per-user shared preferences at construction and again on request. Expression taps insert an
 * image span, or delete one, in an EditText that the OnIssueEditListener supplies on every use
 * rather than one held here. Clicks on the range label, the photo button or registered plugin
 * views go back to the listener as view ids. Keyboard and expression-panel visibility are
 * coordinated through the inherited mInputMethodVisible flag and short posted delays, so that only
 * one of the two is shown at a time.
 */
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
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.garbenor.adapter.CommonPagerAdapter;
import com.garbenor.adapter.SetBaseAdapter;
import com.garbenor.gocom.GCApplication;
import com.garbenor.gocom.R;
import com.garbenor.gocom.SharedPreferenceManager;
import com.garbenor.im.ExpressionCoding;
import com.garbenor.utils.RecordViewHelper;
import com.garbenor.utils.StringUitls;
import com.garbenor.utils.SystemUtils;

import java.util.List;

public class IssueChatEditView extends BaseEditView implements View.OnClickListener, View.OnFocusChangeListener,
        RecordViewHelper.OnRecordListener, ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener,
        CompoundButton.OnCheckedChangeListener {
    /**
     * Shared by every instance: set true when the expression button opens the panel and false when
     * it closes it.
     */
    public static boolean ifShowExpression = false;

    /**
     * Registered plugin view ids, each mapped to itself, so onClick can test membership with 0 as
     * the "not registered" default.
     */
    private SparseIntArray mMapSendPluginViewIds = new SparseIntArray();

    private EditText et = null;

    /**
     * Root of the inflated layout; setView must assign it before init looks up the child views.
     */
    protected View v;

    /**
     * Grid adapter for one page of expressions, holding drawable resource ids where 0 stands for
     * the delete key.
     */
    static class ExpressionImageAdapter extends SetBaseAdapter<Integer> {
        private Context mContext;

        public ExpressionImageAdapter(Context context) {
            super();
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New cells are fixed 32dp squares, matching the column width set on the grid; reused
            // cells only get a new image.
            if (convertView == null) {
                int size = SystemUtils.dipToPixel(mContext, 32);
                convertView = new ImageView(mContext);
                convertView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            }

            Integer id = (Integer) getItem(position);

            ImageView imageView = (ImageView) convertView;
            // id 0 is the delete key
            if (id == 0) {
                imageView.setImageResource(R.drawable.emotion_del);
            } else {
                imageView.setImageResource(id);
            }

            return imageView;
        }
    }

    /**
     * Builds or reuses one GridView per page and refills its adapter with that page's slice of
     * expression ids.
     */
    private class ExpressionPagerAdapter extends CommonPagerAdapter {

        @Override
        protected View getView(View v, int nPos) {
            ExpressionImageAdapter adapter;
            if (v == null) {
                Context context = IssueChatEditView.this.getContext();
                GridView gridView = new GridView(context);
                gridView.setColumnWidth(SystemUtils.dipToPixel(context, 32));
                gridView.setNumColumns(8);
                gridView.setVerticalSpacing(SystemUtils.dipToPixel(context, 10));
                gridView.setCacheColorHint(0);
                gridView.setSelector(new ColorDrawable(0));
                gridView.setStretchMode(GridView.STRETCH_SPACING);
                int paddingHor = SystemUtils.dipToPixel(context, 10);
                gridView.setPadding(paddingHor, paddingHor, paddingHor, 0);

                adapter = new ExpressionImageAdapter(context);
                gridView.setAdapter(adapter);
                gridView.setOnItemClickListener(IssueChatEditView.this);
                // The adapter is kept in the tag so a recycled page can be refilled without
                // creating a new adapter.
                gridView.setTag(adapter);
                v = gridView;
            } else {
                adapter = (ExpressionImageAdapter) v.getTag();
            }

            int[] nResIds = getExpressionResIds();

            // Page slice [nPos*23, nPos*23+23), clipped to the array; e.g. with 50 ids, page 2
            // covers 46..49, so it shows 4 expressions plus the delete key.
            int nStart = nPos * EXPRESSION_ONEPAGE_COUNT;
            int nEnd = nStart + EXPRESSION_ONEPAGE_COUNT;
            if (nEnd > nResIds.length) {
                nEnd = nResIds.length;
            }
            adapter.clear();
            for (int i = nStart; i < nEnd; ++i) {
                adapter.addItem(nResIds[i]);
            }
            // trailing delete key on every page
            adapter.addItem(0);

            return v;
        }

    }

    /**
     * 23 expressions plus the delete key fill 24 cells, which is three rows of the grid's 8
     * columns.
     */
    private static final int EXPRESSION_ONEPAGE_COUNT = 23;

    private ImageButton btnExpression;
    private ImageButton btnAddPhoto;
    private View mViewExpressionSet;
    private ViewPager mViewPagerExpression;
    private PageIndicator mPageIndicatorExpression;
    private Context mContext;
    private PopupWindow popupWindow;
    private TextView rangeTv;
    private CheckBox shareCb;
    private String rangeText;

    private OnIssueEditListener mIssueOnEditListner;

    public IssueChatEditView(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public IssueChatEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    /**
     * Stores the text and refreshes the label only if it has been looked up already.
     */
    public void setRangeText(String rangetext) {
        rangeText = rangetext;
        if (rangeTv != null) {
            rangeTv.setText("范围:" + rangeText);
        }
    }

    public void setView() {
        v = LayoutInflater.from(getContext()).inflate(R.layout.issuechatedit, null);
    }

    /**
     * findViewById searches this view's children, so the id must belong to a view already added,
     * such as one inside the inflated layout.
     */
    public void addSendPlugin(int viewId) {
        mMapSendPluginViewIds.put(viewId, viewId);
        findViewById(viewId).setOnClickListener(this);
    }

    /**
     * Order matters: the layout is inflated, its children are looked up and wired, and only then
     * is it added and the expression panel set up.
     */
    private void init() {
        setView();
        rangeTv = (TextView) v.findViewById(R.id.tv_range);
        shareCb = (CheckBox) v.findViewById(R.id.check_share);
        // The share checkbox stays hidden and the range label is shown.
        shareCb.setVisibility(View.GONE);
        rangeTv.setVisibility(View.VISIBLE);
        // Stored range names come as one string split on the escaped form of three pipe
        // characters; the lookup takes two keys built from GCApplication.getLocalUser() and
        // defaults to an empty string.
        List<String> rangeTextString = StringUitls.getListFromString((String) SharedPreferenceManager.getSPValue(
                GCApplication.getLocalUser() + "rangetext_encrypt", GCApplication.getLocalUser() + "rangetext", ""),
                "\\|\\|\\|");
        StringBuilder sb = new StringBuilder();
        boolean bFirst = true;
        // The first branch requires the stored origin value to equal "GroupChatActivity" and the
        // stored range text to be non-empty; the else branch also covers an empty list by showing
        // a fixed prompt.
        if (!TextUtils.isEmpty((String) SharedPreferenceManager.getSPValue(GCApplication.getLocalUser()
                + "iffromgroup_encrypt", GCApplication.getLocalUser() + "iffromgroup", ""))
                && SharedPreferenceManager
                        .getSPValue(GCApplication.getLocalUser() + "iffromgroup_encrypt",
                                GCApplication.getLocalUser() + "iffromgroup", "").equals("GroupChatActivity")
                && !TextUtils.isEmpty((String) SharedPreferenceManager.getSPValue(GCApplication.getLocalUser()
                        + "rangetext_encrypt", GCApplication.getLocalUser() + "rangetext", ""))) {
            // Several names are joined with commas, e.g. ["A","B","C"] gives "A,B,C", after the
            // label prefix.
            if (rangeTextString != null && rangeTextString.size() > 1) {
                for (String s : rangeTextString) {
                    if (bFirst) {
                        sb.append(s);
                        bFirst = false;
                    } else {
                        sb.append(",").append(s);

                    }
                }
                rangeTv.setText("范围:" + sb.toString());
            } else if (rangeTextString.size() > 0 && rangeTextString.size() <= 1) {
                rangeTv.setText("范围:" + rangeTextString.get(0));
            }
        } else {
            if (rangeTextString != null && rangeTextString.size() > 1) {
                for (String s : rangeTextString) {
                    if (bFirst) {
                        sb.append(s);
                        bFirst = false;
                    } else {
                        sb.append(",").append(s);
                    }
                }
                rangeTv.setText("范围:" + sb.toString());
            } else if (rangeTextString.size() > 0 && rangeTextString.size() <= 1) {
                rangeTv.setText("范围:" + rangeTextString.get(0));
            } else
                rangeTv.setText("范围:请选择发布范围");
        }

        rangeTv.setOnClickListener(this);
        btnExpression = (ImageButton) v.findViewById(R.id.btnExpression);
        btnAddPhoto = (ImageButton) v.findViewById(R.id.btnAddPhoto);
        mViewExpressionSet = v.findViewById(R.id.viewExpressionSet);
        mViewPagerExpression = (ViewPager) v.findViewById(R.id.vpExpression);
        mPageIndicatorExpression = (PageIndicator) v.findViewById(R.id.pageIndicator);
        btnExpression.setOnClickListener(this);
        btnAddPhoto.setOnClickListener(this);

        addView(v);
        initExpressionView();
    }

    /**
     * Repeats the label logic from init against the current preferences, so the label follows
     * range changes saved after construction.
     */
    public void updateTextRange() {
        List<String> rangeTextString = StringUitls.getListFromString((String) SharedPreferenceManager.getSPValue(
                GCApplication.getLocalUser() + "rangetext_encrypt", GCApplication.getLocalUser() + "rangetext", ""),
                "\\|\\|\\|");
        StringBuilder sb = new StringBuilder();
        boolean bFirst = true;
        if (!TextUtils.isEmpty((String) SharedPreferenceManager.getSPValue(GCApplication.getLocalUser()
                + "iffromgroup_encrypt", GCApplication.getLocalUser() + "iffromgroup", ""))
                && SharedPreferenceManager
                        .getSPValue(GCApplication.getLocalUser() + "iffromgroup_encrypt",
                                GCApplication.getLocalUser() + "iffromgroup", "").equals("GroupChatActivity")
                && !TextUtils.isEmpty((String) SharedPreferenceManager.getSPValue(GCApplication.getLocalUser()
                        + "rangetext_encrypt", GCApplication.getLocalUser() + "rangetext", ""))) {
            if (rangeTextString != null && rangeTextString.size() > 1) {
                for (String s : rangeTextString) {
                    if (bFirst) {
                        sb.append(s);
                        bFirst = false;
                    } else {
                        sb.append(",").append(s);

                    }
                }
                rangeTv.setText("范围:" + sb.toString());
            } else if (rangeTextString.size() > 0 && rangeTextString.size() <= 1) {
                rangeTv.setText("范围:" + rangeTextString.get(0));
            }
        } else {
            if (rangeTextString != null && rangeTextString.size() > 1) {
                for (String s : rangeTextString) {
                    if (bFirst) {
                        sb.append(s);
                        bFirst = false;
                    } else {
                        sb.append(",").append(s);

                    }
                }
                rangeTv.setText("范围:" + sb.toString());
            } else if (rangeTextString.size() > 0 && rangeTextString.size() <= 1) {
                rangeTv.setText("范围:" + rangeTextString.get(0));
            } else
                rangeTv.setText("范围:请选择发布范围");
        }
    }

    /**
     * Registers the panel as a pull-up view, sizes the pager and indicator to the same page count,
     * and starts with the panel hidden.
     */
    private void initExpressionView() {
        addPullUpView(mViewExpressionSet);
        mViewPagerExpression.setOnPageChangeListener(this);
        ExpressionPagerAdapter pagerAdapter = new ExpressionPagerAdapter();
        final int[] nResIds = getExpressionResIds();
        // Rounds up: 50 ids give 50/23 = 2 pages with remainder 4, so 3 pages.
        int nPageCount = nResIds.length / EXPRESSION_ONEPAGE_COUNT;
        if (nResIds.length % EXPRESSION_ONEPAGE_COUNT > 0) {
            nPageCount++;
        }
        pagerAdapter.setPageCount(nPageCount);
        // Colours of the selected and normal indicator dots, given as ARGB values.
        mPageIndicatorExpression.setSelectColor(0xFF6F8536);
        mPageIndicatorExpression.setNormalColor(0xFFAFAFAF);
        mPageIndicatorExpression.setPageCount(nPageCount, -1);
        mPageIndicatorExpression.setPageCurrent(0);
        mViewPagerExpression.setAdapter(pagerAdapter);

        hidePullUpView(mViewExpressionSet, false);
    }

    /**
     * Subclasses can override this to offer a different expression set; paging and page slicing
     * both read from it.
     */
    protected int[] getExpressionResIds() {
        return ExpressionCoding.getExpressionResIds();
    }

    public void setOnIssueEditListener(OnIssueEditListener listener) {
        mIssueOnEditListner = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The EditText is fetched from the listener on each tap, so text goes to whichever field
        // the listener currently returns.
        Integer resid = (Integer) parent.getItemAtPosition(position);
        et = mIssueOnEditListner.onInitEd();
        int nIndex = et.getSelectionStart();
        Editable editable = et.getEditableText();
        if (resid == 0) {
            if (nIndex > 0) {
                // remove a whole expression span ending at the cursor, else one character
                ImageSpan[] spans = editable.getSpans(0, et.length(), ImageSpan.class);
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
                // With no span ending at the cursor, only the single character before it is
                // removed; at position 0 nothing happens.
                if (!bDelete) {
                    editable.delete(nIndex - 1, nIndex);
                }
            }
        } else {
            try {
                // The inserted text is the expression's coding string, drawn as its image so the
                // stored text still holds the code.
                SpannableStringBuilder ssb = new SpannableStringBuilder(ExpressionCoding.getCodingByResId(resid));
                Drawable d = getResources().getDrawable(resid);
                // The image is scaled to 60% of its intrinsic size, e.g. 40x40 becomes 24x24.
                d.setBounds(0, 0, (int) (d.getIntrinsicWidth() * 0.6), (int) (d.getIntrinsicHeight() * 0.6));
                ImageSpan span = new ImageSpan(d);
                ssb.setSpan(span, 0, ssb.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
                editable.insert(nIndex, ssb);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Keeps the indicator dot in step with the swiped page.
     */
    @Override
    public void onPageSelected(int position) {
        mPageIndicatorExpression.setPageCurrent(position);

    }

    @Override
    public void onRecordStarted() {

    }

    @Override
    public void onRecordEnded(String strRecordPath) {

    }

    @Override
    public void onRecordFailed(boolean bFailByNet) {

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

    }

    /**
     * Each branch reports to the listener by view id, so the listener decides what the range
     * label, the photo button and the plugins do.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btnExpression: {
            et = mIssueOnEditListner.onInitEd();
            // Toggles the panel: closing it brings the keyboard back, and opening it keeps focus
            // in the field without the keyboard.
            if (isPullUpViewVisible(mViewExpressionSet)) {
                hidePullUpView(mViewExpressionSet, true);
                ifShowExpression = false;
                showInputMethod();
            } else {
                showPullUpview(mViewExpressionSet);
                ifShowExpression = true;
                et.setFocusableInTouchMode(true);
                et.requestFocus();

            }
            break;
        }
        case R.id.tv_range: {
            if (mIssueOnEditListner != null) {
                mIssueOnEditListner.onSendPlugin(R.id.tv_range);
            }
            break;
        }
        case R.id.btnAddPhoto: {
            if (mIssueOnEditListner != null) {
                mIssueOnEditListner.onSendPlugin(R.id.btnAddPhoto);
            }
            break;
        }
        default:
            // Unregistered views map to 0 and are ignored.
            int nPluginId = mMapSendPluginViewIds.get(v.getId(), 0);
            if (nPluginId != 0 && mIssueOnEditListner != null) {
                mIssueOnEditListner.onSendPlugin(nPluginId);
            }
            break;
        }
    }

    /**
     * Posted by showInputMethod so the keyboard opens only after a pull-up view has had time to
     * hide.
     */
    private Runnable mRunnableDelayShowInputMethod = new Runnable() {

        @Override
        public void run() {
            et = mIssueOnEditListner.onInitEd();
            et.setFocusableInTouchMode(true);
            et.requestFocus();
            mInputMethodManager.showSoftInput(et, 0);
        }
    };
    /**
     * Posted by hideInputMethod so mInputMethodVisible stays true for 100ms after hiding.
     */
    private Runnable mRunnableDelaySetInputMethodVisible = new Runnable() {

        @Override
        public void run() {
            mInputMethodVisible = false;
        }
    };

    /**
     * Marks the keyboard visible and cancels any pending reset, so a quick hide-then-show does not
     * end with the flag false.
     */
    @Override
    public void showInputMethod() {
        mInputMethodVisible = true;
        removeCallbacks(mRunnableDelaySetInputMethodVisible);
        et = mIssueOnEditListner.onInitEd();
        boolean bHasPullUpViewVisible = false;
        for (PullUpViewWrapper wrapper : mListPullUpViewWrapper) {
            if (wrapper.mVisible) {
                bHasPullUpViewVisible = true;
                wrapper.hide(true);
                // show the keyboard after the pull-up view has been hidden
                postDelayed(mRunnableDelayShowInputMethod, 200);
                break;
            }
        }
        // With no panel open the keyboard is requested at once, with no delay.
        if (!bHasPullUpViewVisible) {
            et.setFocusableInTouchMode(true);
            et.requestFocus();
            mInputMethodManager.showSoftInput(et, 0);
        }
    }

    /**
     * Removing focus mode and clearing focus stop the field from reopening the keyboard on its
     * own; the soft input is hidden only while the input method manager reports itself active.
     */
    @Override
    public void hideInputMethod() {
        et = mIssueOnEditListner.onInitEd();
        et.setFocusableInTouchMode(false);
        et.clearFocus();
        if (mInputMethodManager.isActive()) {
            mInputMethodManager.hideSoftInputFromWindow(et.getWindowToken(), 0);
        }
        postDelayed(mRunnableDelaySetInputMethodVisible, 100);
    }

    /**
     * Used by the expression button to open a panel, and closes whichever of keyboard or panel is
     * open.
     */
    @Override
    public void showPullUpview(View view) {
        // While the keyboard counts as visible, it is hidden first and the panel is shown with
        // true passed to show.
        if (mInputMethodVisible) {
            hideInputMethod();
            PullUpViewWrapper wrapper = findWrapper(view);
            if (wrapper != null) {
                wrapper.show(true);
            }
        } else {
            // Otherwise other visible panels are hidden, and the target is shown with true passed
            // only when one of them had to close.
            boolean bDelay = false;
            for (PullUpViewWrapper wrapper : mListPullUpViewWrapper) {
                if (wrapper.mVisible && wrapper.mView != view) {
                    wrapper.hide(true);
                    bDelay = true;
                }
            }
            PullUpViewWrapper wrapper = findWrapper(view);
            if (wrapper != null) {
                wrapper.show(bDelay);
            }
        }
    }

    /**
     * Any checked change is reported under the share checkbox id, whichever button sent it.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isCheck) {
        if (mIssueOnEditListner != null) {
            mIssueOnEditListner.onSendPluginCheck(R.id.check_share, isCheck);
        }

    }

    /**
     * Callbacks to the host: plugin clicks and check changes by view id, and onInitEd, which must
     * return the EditText that expressions and keyboard calls act on.
     */
    public interface OnIssueEditListener {

        public void onSendPluginCheck(int id, boolean isCheck);

        public void onSendPlugin(int id);

        public EditText onInitEd();

    }
}
