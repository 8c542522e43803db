/*
 * Binds the view fields of OrganizationAddressBookActivity to views from the layout, using
 * Butterknife's Utils.findRequiredViewAsType, and nulls them all in unbind. The constructor looks
 * up each id under the source view and assigns it to the target's field. unbind may run only once,
 * because it clears target and a second call throws.
 */
package com.garbenor.gocom.activity.address_books;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.garbenor.gocom.R;
import com.garbenor.view.breadcrumbs.BreadcrumbsView;

public class OrganizationAddressBookActivity_ViewBinding<T extends OrganizationAddressBookActivity> implements Unbinder {
  /**
   * Holds the activity until unbind; null means the bindings are already cleared.
   */
  protected T target;

  @UiThread
  public OrganizationAddressBookActivity_ViewBinding(T target, View source) {
    this.target = target;

    // The quoted field name goes only into the error message that is raised when the id is missing
    // or the view has a different type.
    target.titleBack = Utils.findRequiredViewAsType(source, R.id.title_back, "field 'titleBack'", ImageView.class);
    target.titleName = Utils.findRequiredViewAsType(source, R.id.title_name, "field 'titleName'", TextView.class);
    target.viewTitleContainer = Utils.findRequiredViewAsType(source, R.id.viewTitleContainer, "field 'viewTitleContainer'", RelativeLayout.class);
    target.abEtSearch = Utils.findRequiredViewAsType(source, R.id.ab_etSearch, "field 'abEtSearch'", EditText.class);
    target.abSearchText = Utils.findRequiredViewAsType(source, R.id.ab_search_text, "field 'abSearchText'", TextView.class);
    target.abSearchImage = Utils.findRequiredViewAsType(source, R.id.ab_search_image, "field 'abSearchImage'", RelativeLayout.class);
    target.abIvClear = Utils.findRequiredViewAsType(source, R.id.ab_ivClear, "field 'abIvClear'", ImageView.class);
    target.abSearchBar = Utils.findRequiredViewAsType(source, R.id.ab_search_bar, "field 'abSearchBar'", RelativeLayout.class);
    target.abBreadcrumbsview = Utils.findRequiredViewAsType(source, R.id.ab_breadcrumbsview, "field 'abBreadcrumbsview'", BreadcrumbsView.class);
    target.abRecyclerview = Utils.findRequiredViewAsType(source, R.id.ab_recyclerview, "field 'abRecyclerview'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second call to unbind fails here instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.titleBack = null;
    target.titleName = null;
    target.viewTitleContainer = null;
    target.abEtSearch = null;
    target.abSearchText = null;
    target.abSearchImage = null;
    target.abIvClear = null;
    target.abSearchBar = null;
    target.abBreadcrumbsview = null;
    target.abRecyclerview = null;

    // Dropping the reference releases the activity and marks the bindings as cleared.
    this.target = null;
  }
}
