package com.garbenor.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.garbenor.gocom.adapter.OrgListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins several adapters into one list, one after another. An adapter added with a name starts an
 * indexed section; getPositionForSection finds the first row of the n-th named section, so a
 * letter bar showing the same names can jump to it. A change in any part refreshes the whole list.
 * <p>
 * In the organisation tree each level is one of these: the selected item is the row whose children
 * the next level shows, and the info-button and level-1-back modes are handed to the parts that are
 * organisation lists.
 */
public class SectionIndexerAdapter extends BaseAdapter {

	private List<ListAdapter> mListAdapter = new ArrayList<ListAdapter>();

	/**
	 * The adapters that start a named section, in the order they were added.
	 */
	private List<ListAdapter> mListSectionAdapter = new ArrayList<ListAdapter>();

	private List<String> mListSectionName = new ArrayList<String>();

	private Object mSelectItem;

	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public void addSection(ListAdapter adapter) {
		mListAdapter.add(adapter);
		adapter.registerDataSetObserver(mObserver);
		notifyDataSetChanged();
	}

	public void addSection(String section, ListAdapter adapter) {
		mListSectionAdapter.add(adapter);
		mListSectionName.add(section);
		addSection(adapter);
	}

	/**
	 * The names of the named sections, in order.
	 */
	public List<String> getSectionList() {
		return mListSectionName;
	}

	public Object getSelectItem() {
		return mSelectItem;
	}

	public void setSelectItem(Object item) {
		mSelectItem = item;
		for (ListAdapter adapter : mListAdapter) {
			if (adapter instanceof OrgListAdapter) {
				((OrgListAdapter) adapter).setSelectItem(item);
			}
		}
		notifyDataSetChanged();
	}

	public void setShowBtnInfo(boolean bShow) {
		for (ListAdapter adapter : mListAdapter) {
			if (adapter instanceof OrgListAdapter) {
				((OrgListAdapter) adapter).setShowInfoBtn(bShow);
			}
		}
	}

	public void setLv1Back(boolean bLv1Back) {
		for (ListAdapter adapter : mListAdapter) {
			if (adapter instanceof OrgListAdapter) {
				((OrgListAdapter) adapter).setIsLv1Back(bLv1Back);
			}
		}
	}

	/**
	 * Marks item as selected and redraws every part.
	 */
	public void notifChildren(Object item) {
		setSelectItem(item);
		notifChildren();
	}

	/**
	 * Redraws every part, e.g. after check marks changed.
	 */
	public void notifChildren() {
		for (ListAdapter adapter : mListAdapter) {
			if (adapter instanceof BaseAdapter) {
				((BaseAdapter) adapter).notifyDataSetChanged();
			}
		}
	}

	public void clear() {
		for (ListAdapter adapter : mListAdapter) {
			adapter.unregisterDataSetObserver(mObserver);
		}
		mListAdapter.clear();
		mListSectionAdapter.clear();
		mListSectionName.clear();
		notifyDataSetChanged();
	}

	/**
	 * Returns the list position of the first row of the named section with this index, or 0 when
	 * there is no such section.
	 */
	public int getPositionForSection(int section) {
		if (section < 0 || section >= mListSectionAdapter.size()) {
			return 0;
		}
		ListAdapter target = mListSectionAdapter.get(section);
		int nPosition = 0;
		for (ListAdapter adapter : mListAdapter) {
			if (adapter == target) {
				break;
			}
			nPosition += adapter.getCount();
		}
		return nPosition;
	}

	@Override
	public int getCount() {
		int nCount = 0;
		for (ListAdapter adapter : mListAdapter) {
			nCount += adapter.getCount();
		}
		return nCount;
	}

	@Override
	public Object getItem(int position) {
		for (ListAdapter adapter : mListAdapter) {
			int nCount = adapter.getCount();
			if (position < nCount) {
				return adapter.getItem(position);
			}
			position -= nCount;
		}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Rows come from different adapters with different views, so no row view is recycled into
	 * another row.
	 */
	@Override
	public int getItemViewType(int position) {
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		for (ListAdapter adapter : mListAdapter) {
			int nCount = adapter.getCount();
			if (position < nCount) {
				return adapter.isEnabled(position);
			}
			position -= nCount;
		}
		return false;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (ListAdapter adapter : mListAdapter) {
			int nCount = adapter.getCount();
			if (position < nCount) {
				return adapter.getView(position, convertView, parent);
			}
			position -= nCount;
		}
		return null;
	}
}
