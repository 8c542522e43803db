package com.garbenor.view.breadcrumbs.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One crumb of a breadcrumb bar: a list of names, of which the first is the selected one, shown on
 * the bar.
 */
public class BreadcrumbItem {

	private List<String> mItems;

	public BreadcrumbItem(List<String> items) {
		mItems = items;
	}

	public static BreadcrumbItem createSimpleItem(String title) {
		List<String> list = new ArrayList<String>();
		list.add(title);
		return new BreadcrumbItem(list);
	}

	public String getSelectedItem() {
		return mItems.get(0);
	}
}
