/*
 * Backs a list of downloaded folders, each row showing a name, a shared folder icon, a count label
 * and a selection checkbox. mFolderLevel, fixed at construction, chooses whether the count reads
 * as photos or albums. As in the album adapter, setSearchText switches getCount and getView over
 * to a filtered copy of the list. A position-keyed selection map drives the checkboxes, and
 * changes to it trigger notifyDataSetChanged.
 */
package com.obtelin.photoexplorer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class ListViewImageAdapterFolder extends BaseAdapter {
	private Context mContext;
	ArrayList<DownloadImageFragment.FileObject> _list;
	/**
	 * Decoded once in the constructor and set on every row, so all rows share one bitmap.
	 */
	Bitmap bmpIcon; 
	ArrayList<DownloadImageFragment.FileObject> _listSearch;
	int mFolderLevel = 0;
	/**
	 * Static and shared across instances; a constructor without a context or resources leaves it
	 * as the last adapter set it.
	 */
	private static LayoutInflater inflater = null;

	CharSequence searchText = "";
	boolean isSearch;

	public ListViewImageAdapterFolder(Context c, ArrayList<DownloadImageFragment.FileObject> _list,
			int folderlevel) {
		this.isSearch = false;
		
		mContext = c;
		this._list = _list;
		mFolderLevel = folderlevel;

		// Without a context both the icon and the inflater are skipped, so bmpIcon stays null and
		// rows never get the folder icon from this adapter.
		if (mContext != null && mContext.getResources() != null) {
			bmpIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_action_file_folder);
			inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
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

	// *********************** Call this For Search *************************//
	public void setSearchText(String text) {
		// Blank or null text leaves search mode and empties the filtered list.
		if (Utils.isEmpty(text) || text.trim().isEmpty()) {
			if (_listSearch != null)
				_listSearch.clear();

			isSearch = false;
		} else {
			this.searchText = text;

			if (_listSearch == null)
				_listSearch = new ArrayList<DownloadImageFragment.FileObject>();
			else
				_listSearch.clear();

			// Names are matched case-insensitively as substrings, so "pic" selects "Pictures";
			// _list must not be null.
			for (DownloadImageFragment.FileObject obj : _list) {
				if (obj.Name.toLowerCase().contains(text.toLowerCase()))
					_listSearch.add(obj);
			}

			isSearch = true;
		}
	}

	// *********************** Call this For Search *************************//

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	private HashMap<Integer, Boolean> mSelection = new HashMap<Integer, Boolean>();

	public void setNewSelection(int position, boolean value) {
		// An existing entry is never overwritten and causes no redraw, so a position must be
		// removed before its value can change.
		if (mSelection.get(position) == null) {
			mSelection.put(position, value);
			notifyDataSetChanged();
		}
	}

	public Set<Integer> getCurrentCheckedPosition() {
		// Live key view of the current map; clearSelection replaces the map, which detaches any
		// set handed out earlier.
		return mSelection.keySet();
	}

	public boolean isPositionChecked(int position) {
		Boolean result = mSelection.get(position);
		// Positions without an entry read as unchecked.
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

		ImageView icon;
		TextView lblCount;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		if (convertView == null) {
			// Only new rows inflate and look up their views; recycled ones reuse the holder stored
			// under tag_key_holder.
			convertView = inflater.inflate(R.layout.list_row_item_album_down, null);

			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.icon = (ImageView) convertView.findViewById(R.id.image);
			holder.lblCount = (TextView) convertView.findViewById(R.id.lblcount);
			holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
			convertView.setTag(R.string.tag_key_holder, holder);
		} else {
			holder = (ViewHolder) convertView
					.getTag(R.string.tag_key_holder);
		}

		DownloadImageFragment.FileObject entity = null;

		if (!isSearch) {
			entity = _list.get(position);
		} else {
			entity = _listSearch.get(position);
		}

		holder.text.setText(entity.Name);
		// With no decoded icon the image view is left as it is, which on a recycled row is
		// whatever it already showed.
		if (bmpIcon != null)
			holder.icon.setImageBitmap(bmpIcon);
		
		// The album level counts photos and the object level counts albums. Any other level leaves
		// lblCount untouched, so a recycled row keeps its previous text.
		if(mFolderLevel == DownloadImageFragmentList.FOLDER_LEVEL_ALBUM)
		{
			// Counts of 2 or more are plural: 5 gives "5 photos", while 1 or 0 give "1 photo" or
			// "0 photo".
			if(entity.Count > 1)
			{
				holder.lblCount.setText(entity.Count + " photos");
			}
			else
			{
				holder.lblCount.setText(entity.Count + " photo");
			}
		}
		else if(mFolderLevel == DownloadImageFragmentList.FOLDER_LEVEL_OBJECT)
		{
			if(entity.Count > 1)
			{
				holder.lblCount.setText(entity.Count + " albums");
			}
			else
			{
				holder.lblCount.setText(entity.Count + " album");
			}
		}
		
		convertView.setTag(R.string.tag_key_title, entity.Name);
		// The row's ID tag carries the file path rather than a numeric ID.
		convertView.setTag(R.string.tag_key_id, entity.Path);

		// Checkboxes are hidden, not removed, while nothing is selected, and a position shows
		// checked whenever it has any entry.
		if (mSelection.size() == 0) {
			holder.checkbox.setVisibility(View.INVISIBLE);
		} else {
			holder.checkbox.setVisibility(View.VISIBLE);
			holder.checkbox.setChecked((mSelection.get(position) != null));
		}

		return convertView;
	}
}
