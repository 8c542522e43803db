/*
 * Fills eight fields of CommonSettingActivity from the window's view tree: five clickable setting
 * rows and three text labels for font size, language and picture quality. Construction binds each
 * view in turn, and unbind undoes it in order: fields, then listeners, then target. The saved row
 * views and target are the only state the two share, so unbind works once and only after a
 * completed constructor.
 */
package com.garbenor.gocom.activity.personal_center;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.garbenor.gocom.R;

/**
 * Binds the views of CommonSettingActivity and sends clicks on the five setting rows to
 * target.onClick, which tells them apart by view id. The rows are kept so unbind can detach their
 * listeners.
 */
public class CommonSettingActivity_ViewBinding<T extends CommonSettingActivity> implements Unbinder {
  protected T target;

  /**
   * Each saved row view is the same object as the matching target field, kept here because unbind
   * nulls the target's fields before it detaches listeners.
   */
  private View fontSizeSetView;

  private View languageSetView;

  private View chatBackgroundSetView;

  private View picQualitySetView;

  private View clearRecentChatSetView;

  @UiThread
  public CommonSettingActivity_ViewBinding(T target) {
    // Searches under the decor view, so the activity must have set its content first.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public CommonSettingActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Throws if the id is missing under source; the quoted text names field and method in that
    // error, and castView then checks the type.
    view = Utils.findRequiredView(source, R.id.setup_fontsize_relativelayout, "field 'fontSizeSet' and method 'onClick'");
    target.fontSizeSet = Utils.castView(view, R.id.setup_fontsize_relativelayout, "field 'fontSizeSet'", RelativeLayout.class);
    fontSizeSetView = view;
    // ButterKnife's debouncing listener ignores further clicks until the main thread runs again
    // after this one.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // p0 is the tapped row itself, passed through unchanged.
        target.onClick(p0);
      }
    });
    // Labels take no click, so one typed lookup suffices and nothing is saved for unbind.
    target.fontSizeText = Utils.findRequiredViewAsType(source, R.id.tv_textsize, "field 'fontSizeText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.setup_language_relativelayout, "field 'languageSet' and method 'onClick'");
    target.languageSet = Utils.castView(view, R.id.setup_language_relativelayout, "field 'languageSet'", RelativeLayout.class);
    languageSetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.languageText = Utils.findRequiredViewAsType(source, R.id.setup_language, "field 'languageText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.setup_chatBackground, "field 'chatBackgroundSet' and method 'onClick'");
    target.chatBackgroundSet = Utils.castView(view, R.id.setup_chatBackground, "field 'chatBackgroundSet'", RelativeLayout.class);
    chatBackgroundSetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.picQualitySetId, "field 'picQualitySet' and method 'onClick'");
    target.picQualitySet = Utils.castView(view, R.id.picQualitySetId, "field 'picQualitySet'", RelativeLayout.class);
    picQualitySetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    target.picQualityText = Utils.findRequiredViewAsType(source, R.id.picture_quality_text, "field 'picQualityText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.setup_clearRecentChat, "field 'clearRecentChatSet' and method 'onClick'");
    target.clearRecentChatSet = Utils.castView(view, R.id.setup_clearRecentChat, "field 'clearRecentChatSet'", RelativeLayout.class);
    clearRecentChatSetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind call throws, because the first call nulled target at the end.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Clearing the fields lets the activity drop its view references; any use of them after unbind
    // sees null.
    target.fontSizeSet = null;
    target.fontSizeText = null;
    target.languageSet = null;
    target.languageText = null;
    target.chatBackgroundSet = null;
    target.picQualitySet = null;
    target.picQualityText = null;
    target.clearRecentChatSet = null;

    // Each anonymous listener captures target, so detaching it stops the row from keeping the
    // activity reachable.
    fontSizeSetView.setOnClickListener(null);
    fontSizeSetView = null;
    languageSetView.setOnClickListener(null);
    languageSetView = null;
    chatBackgroundSetView.setOnClickListener(null);
    chatBackgroundSetView = null;
    picQualitySetView.setOnClickListener(null);
    picQualitySetView = null;
    clearRecentChatSetView.setOnClickListener(null);
    clearRecentChatSetView = null;

    // From here on the binding holds no reference to the activity.
    this.target = null;
  }
}
