/*
 * Binds the search screen's views from a source view onto an EnhancedSearchActivity and routes
 * their events to it: text changes in the search field go to onTextChanged, and taps on the clear
 * icon and the cancel button both go to click. The constructor looks up each required view, casts
 * it into the target's fields, and keeps the views that carry listeners, plus the text watcher, in
 * its own fields so unbind can detach them. unbind is meant to run once after construction; it
 * nulls the target's view fields, removes the listeners and clears target, so a second call
 * throws.
 */
package com.garbenor.gocom.activity.message_center;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbenor.gocom.R;

public class EnhancedSearchActivity_ViewBinding<T extends EnhancedSearchActivity> implements Unbinder {
  /**
   * Set by the constructor and nulled by unbind; a null value is how unbind detects that it
   * already ran.
   */
  protected T target;

  private View view2131493011;

  private TextWatcher view2131493011TextWatcher;

  private View view2131493015;

  private View view2131493266;

  @UiThread
  public EnhancedSearchActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // The description string names the field and method for the error raised when the layout lacks
    // this view.
    view = Utils.findRequiredView(source, R.id.etSearch, "field 'etSearch' and method 'onTextChanged'");
    target.etSearch = Utils.castView(view, R.id.etSearch, "field 'etSearch'", EditText.class);
    view2131493011 = view;
    // Only onTextChanged forwards to the activity; the before and after callbacks are left empty.
    view2131493011TextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {
        target.onTextChanged(p1, p2, p3, p4);
      }

      @Override
      public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {
      }

      @Override
      public void afterTextChanged(Editable p1) {
      }
    };
    ((TextView) view).addTextChangedListener(view2131493011TextWatcher);
    target.mListView = Utils.findRequiredViewAsType(source, R.id.lv, "field 'mListView'", ListView.class);
    view = Utils.findRequiredView(source, R.id.ivClear, "field 'ivClear' and method 'click'");
    target.ivClear = Utils.castView(view, R.id.ivClear, "field 'ivClear'", ImageView.class);
    view2131493015 = view;
    // The debouncing listener keeps rapid repeat taps from each reaching click.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p1) {
        target.click(p1);
      }
    });
    target.noResult = Utils.findRequiredViewAsType(source, R.id.tv_noResult, "field 'noResult'", TextView.class);
    target.mSearchNoResult = Utils.findRequiredViewAsType(source, R.id.ll_noResult, "field 'mSearchNoResult'", LinearLayout.class);
    target.llSearch = Utils.findRequiredViewAsType(source, R.id.ll_search, "field 'llSearch'", LinearLayout.class);
    target.mListViewBG = Utils.findRequiredViewAsType(source, R.id.lv_bg, "field 'mListViewBG'", LinearLayout.class);
    // The cancel button gets no target field, only the click binding; click tells it apart from
    // the clear icon by the view it receives.
    view = Utils.findRequiredView(source, R.id.btnCancel, "method 'click'");
    view2131493266 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p1) {
        target.click(p1);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.etSearch = null;
    target.mListView = null;
    target.ivClear = null;
    target.noResult = null;
    target.mSearchNoResult = null;
    target.llSearch = null;
    target.mListViewBG = null;

    ((TextView) view2131493011).removeTextChangedListener(view2131493011TextWatcher);
    view2131493011TextWatcher = null;
    view2131493011 = null;
    view2131493015.setOnClickListener(null);
    view2131493015 = null;
    view2131493266.setOnClickListener(null);
    view2131493266 = null;

    // Clearing target last arms the guard above, so any further unbind call fails fast.
    this.target = null;
  }
}
