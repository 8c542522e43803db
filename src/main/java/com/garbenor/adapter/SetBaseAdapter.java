package com.garbenor.adapter;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A BaseAdapter over a list of items. Every change refreshes the list; subclasses only draw rows.
 */
public abstract class SetBaseAdapter<T> extends BaseAdapter {

	protected List<T> mListObject = new ArrayList<T>();

	@Override
	public int getCount() {
		return mListObject.size();
	}

	@Override
	public Object getItem(int position) {
		return mListObject.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The list itself, not a copy.
	 */
	public List<T> getAllItem() {
		return mListObject;
	}

	public void addItem(T item) {
		mListObject.add(item);
		notifyDataSetChanged();
	}

	/** A null collection adds nothing. */
	public void addAll(Collection<T> items) {
		if (items != null) {
			mListObject.addAll(items);
		}
		notifyDataSetChanged();
	}

	public void replaceAll(Collection<T> items) {
		mListObject.clear();
		mListObject.addAll(items);
		notifyDataSetChanged();
	}

	public void removeItem(T item) {
		mListObject.remove(item);
		notifyDataSetChanged();
	}

	public void clear() {
		mListObject.clear();
		notifyDataSetChanged();
	}
}
