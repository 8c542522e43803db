package com.garbenor.view.breadcrumbs;

import com.garbenor.view.breadcrumbs.model.BreadcrumbItem;

/**
 * What a BreadcrumbsView tells its owner.
 */
public abstract class DefaultBreadcrumbsCallback<T extends BreadcrumbItem> {

	/**
	 * A crumb was tapped; the crumbs after it have been removed.
	 */
	public abstract void onNavigateBack(T item, int position);

	/**
	 * Another name of the crumb at changedPosition was chosen.
	 */
	public abstract void onNavigateNewLocation(T newItem, int changedPosition);
}
