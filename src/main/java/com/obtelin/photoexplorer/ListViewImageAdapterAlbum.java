/*
 * Backs a list of albums, each row showing a title, a photo count, a thumbnail fetched through
 * ImageFetcher and a selection checkbox. Rows come from the full list, or from a filtered copy
 * once setSearchText has run with non-blank text. getCount and getView both switch on isSearch, so
 * they always read the same list. Selection lives in a map keyed by row position, and every change
 * to it calls notifyDataSetChanged so visible rows redraw their checkboxes.
 */
package com.obtelin.photoexplorer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.GraphRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class ListViewImageAdapterAlbum extends BaseAdapter {
	private Context mContext;
	ArrayList<TabbedContentFragment.DataObject> _list;
	ArrayList<TabbedContentFragment.DataObject> _listSearch;
	GraphRequest reqNext;
	int listSize = 0;
	/**
	 * Static, so it is shared by every instance and holds whatever the most recently constructed
	 * adapter with a context assigned.
	 */
	private static LayoutInflater inflater = null;
	private ImageFetcher mImageFetcher;
	CharSequence searchText = "";
	boolean isSearch;

	public ListViewImageAdapterAlbum(Context c, ArrayList<TabbedContentFragment.DataObject> _list,
			GraphRequest reqNext, ImageFetcher imageFetcher) {
		this.isSearch = false;
		if (c == null) {
			// With a null context the constructor stops here, leaving _list null so getCount
			// returns 0.
			return;
		}

		mContext = c;
		this._list = _list;
		this.listSize = _list.size();
		this.reqNext = reqNext;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mImageFetcher = imageFetcher;
	}

	@Override
	public int getCount() {
		int result = 0;

		if (!isSearch) {
			if (_list != null) {
				result = _list.size();
			}
		} else {
			if (_listSearch != null) {
				result = _listSearch.size();
			}
		}

		return result;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	// *********************** Call this For Search *************************//
	public void setSearchText(String text) {
		// Null, empty or whitespace-only text ends search mode; searchText keeps its last
		// non-blank value.
		if (Utils.isEmpty(text) || text.trim().isEmpty()) {
			if (_listSearch != null)
				_listSearch.clear();

			isSearch = false;
		} else {
			this.searchText = text;

			if (_listSearch == null)
				_listSearch = new ArrayList<TabbedContentFragment.DataObject>();
			else
				_listSearch.clear();

			// Matching is a case-insensitive substring test on Title, so "TRIP" selects "Beach
			// Trip"; _list must be non-null here.
			for (TabbedContentFragment.DataObject obj : _list) {
				if (obj.Title.toLowerCase().contains(text.toLowerCase()))
					_listSearch.add(obj);
			}

			isSearch = true;
		}
	}

	// *********************** Call this For Search *************************//

	private HashMap<Integer, Boolean> mSelection = new HashMap<Integer, Boolean>();

	public void setNewSelection(int position, boolean value) {
		mSelection.put(position, value);

		notifyDataSetChanged();
	}

	public Set<Integer> getCurrentCheckedPosition() {
		// Returns the map's live key view; once clearSelection swaps in a new map, a set obtained
		// earlier no longer tracks changes.
		return mSelection.keySet();
	}

	public boolean isPositionChecked(int position) {
		Boolean result = mSelection.get(position);
		// A position with no entry counts as unchecked.
		return result == null ? false : result;
	}

	public void removeSelection(int position) {
		mSelection.remove(position);
		notifyDataSetChanged();
	}

	public void clearSelection() {
		mSelection = new HashMap<Integer, Boolean>();
		notifyDataSetChanged();
	}

	// ------------------------------------- View Holder
	static class ViewHolder {
		CheckBox checkbox;
		TextView text;
		RecyclingImageView icon;
		TextView lblCount;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		if (convertView == null) {
			// Inflation and view lookups run only for a new row; recycled rows fetch the cached
			// holder from their tag.
			convertView = inflater.inflate(R.layout.list_row_item_album, null);

			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.icon = (RecyclingImageView) convertView
					.findViewById(R.id.image);
			holder.lblCount = (TextView) convertView.findViewById(R.id.lblcount);
			holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
			convertView.setTag(R.string.tag_key_holder, holder);
		} else {
			holder = (ViewHolder) convertView
					.getTag(R.string.tag_key_holder);
		}

		TabbedContentFragment.DataObject entity = null;

		if (!isSearch) {
			entity = _list.get(position);
		} else {
			entity = _listSearch.get(position);
		}

		holder.text.setText(entity.Title);

		// Only counts above 1 take the plural, so 3 gives "3 photos" while 1 and 0 give "1 photo"
		// and "0 photo".
		if(entity.count > 1)
		{
			holder.lblCount.setText(entity.count + " photos");
		}
		else
		{
			holder.lblCount.setText(entity.count + " photo");
		}
		
		// Title and ID go on the row under their own tag keys, beside the holder tag.
		convertView.setTag(R.string.tag_key_title, entity.Title);
		convertView.setTag(R.string.tag_key_id, entity.ID);

		if (mImageFetcher != null && !Utils.isEmpty(entity.URL)) {
			mImageFetcher.loadImage(entity.URL, holder.icon);
		} else {
			// Clearing the image keeps a recycled row from showing the previous album's thumbnail.
			holder.icon.setImageDrawable(null);
		}

		// Checkboxes appear only while at least one position is selected; INVISIBLE keeps their
		// space, so rows do not shift.
		if (mSelection.size() == 0) {
			holder.checkbox.setVisibility(View.INVISIBLE);
		} else {
			holder.checkbox.setVisibility(View.VISIBLE);
			// Any entry counts as checked here, even one stored with false, unlike in
			// isPositionChecked.
			holder.checkbox.setChecked((mSelection.get(position) != null));
		}

		return convertView;
	}
}
