/*
 * Binds SearchTypeActivity's views by id into the target's fields and routes their events to it.
 * Taps on the back icon, clear icon and cancel button go through debouncing listeners to
 * target.click, and edits to the search field go to target.onTextChanged. The constructor runs
 * once against the inflated layout; unbind then detaches each listener and clears the fields, and
 * a second unbind throws.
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

public class SearchTypeActivity_ViewBinding<T extends SearchTypeActivity> implements Unbinder {
  protected T target;

  /**
   * Views with listeners are kept here so unbind can remove their listeners after the target
   * fields are cleared.
   */
  private View backIconView;
  
  private View ivClearView;
  
  private View searchEditTextView;
  private TextWatcher searchEditTextWatcher;
  private View cancelTvView;

  @UiThread
  public SearchTypeActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is missing from the layout, naming the field and method
    // from this description string.
    view = Utils.findRequiredView(source, R.id.backIcon, "field 'backIcon' and method 'click'");
    target.backIcon = Utils.castView(view, R.id.backIcon, "field 'backIcon'", ImageView.class);
    backIconView = view;
    // The debouncing listener ignores a tap that comes right after another, so a quick double tap
    // calls click only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.ivClear, "field 'ivClear' and method 'click'");
    target.ivClear = Utils.castView(view, R.id.ivClear, "field 'ivClear'", ImageView.class);
    ivClearView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.etSearch, "field 'searchEditText' and method 'onTextChanged'");
    target.searchEditText = Utils.castView(view, R.id.etSearch, "field 'searchEditText'", EditText.class);
    searchEditTextView = view;
    // Only onTextChanged is forwarded; the other two callbacks do nothing.
    searchEditTextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onTextChanged(p0, p1, p2, p3);
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    };
    ((TextView) view).addTextChangedListener(searchEditTextWatcher);
    // Views without listeners are looked up and cast in one step and need no stored reference.
    target.searchIcon = Utils.findRequiredViewAsType(source, R.id.searchType_icon, "field 'searchIcon'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.btnCancel, "field 'cancelTv' and method 'click'");
    target.cancelTv = Utils.castView(view, R.id.btnCancel, "field 'cancelTv'", TextView.class);
    cancelTvView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click(p0);
      }
    });
    target.mSearchNoResult = Utils.findRequiredViewAsType(source, R.id.ll_noResult, "field 'mSearchNoResult'", LinearLayout.class);
    target.noResult = Utils.findRequiredViewAsType(source, R.id.tv_noResult, "field 'noResult'", TextView.class);
    target.mListView = Utils.findRequiredViewAsType(source, R.id.lv, "field 'mListView'", ListView.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // target is set to null at the end of this method, so a second call reaches this check and
    // throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.backIcon = null;
    target.ivClear = null;
    target.searchEditText = null;
    target.searchIcon = null;
    target.cancelTv = null;
    target.mSearchNoResult = null;
    target.noResult = null;
    target.mListView = null;

    backIconView.setOnClickListener(null);
    backIconView = null;
    ivClearView.setOnClickListener(null);
    ivClearView = null;
    ((TextView) searchEditTextView).removeTextChangedListener(searchEditTextWatcher);
    searchEditTextWatcher = null;
    searchEditTextView = null;
    cancelTvView.setOnClickListener(null);
    cancelTvView = null;

    this.target = null;
  }
}
