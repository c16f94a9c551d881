package com.obtelin.photoexplorer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Adapter for the photo grid: one thumbnail cell per photo of Utils.photoList, as it is when the
 * adapter is made. Selection works as in ListViewImageAdapterAlbum.
 */
public class GridViewImageAdapter extends BaseAdapter {
	ArrayList<?> _list;
	int listSize = 0;
	private LayoutInflater inflater;
	private ImageFetcher mImageFetcher;

	public GridViewImageAdapter(Context c, ImageFetcher imageFetcher) {
		// The list is held here, so the grid keeps its cells when Utils.photoList is replaced.
		this(c, imageFetcher, Utils.photoList);
	}

	GridViewImageAdapter(Context c, ImageFetcher imageFetcher, ArrayList<?> list) {
		_list = list;
		if (_list != null)
			listSize = _list.size();
		inflater = LayoutInflater.from(c);
		mImageFetcher = imageFetcher;
	}

	@Override
	public int getCount() {
		return listSize;
	}

	@Override
	public Object getItem(int position) {
		return _list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private HashMap<Integer, Boolean> mSelection = new HashMap<Integer, Boolean>();

	public void setNewSelection(int position, boolean value) {
		mSelection.put(position, value);
		notifyDataSetChanged();
	}

	public Set<Integer> getCurrentCheckedPosition() {
		return mSelection.keySet();
	}

	public void removeSelection(int position) {
		mSelection.remove(position);
		notifyDataSetChanged();
	}

	public void clearSelection() {
		mSelection = new HashMap<Integer, Boolean>();
		notifyDataSetChanged();
	}

	static class ViewHolder {
		CheckBox checkbox;
		RecyclingImageView image;
	}

	/** Tags the cell and returns the image it shows. */
	String bindCell(View cell, int position) {
		TabbedContentFragment.DataObject entity = (TabbedContentFragment.DataObject) _list.get(position);
		// The click handler of PlaceholderFragmentGrid reads these from the cell view.
		cell.setTag(R.string.tag_key_title, entity.Title);
		cell.setTag(R.string.tag_key_id, entity.ID);
		return entity.URL;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.grid_item, parent, false);
			holder = new ViewHolder();
			holder.image = (RecyclingImageView) convertView.findViewById(R.id.image);
			holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
			convertView.setTag(R.string.tag_key_holder, holder);
		} else {
			holder = (ViewHolder) convertView.getTag(R.string.tag_key_holder);
		}

		String image = bindCell(convertView, position);
		if (mImageFetcher != null && !Utils.isEmpty(image)) {
			mImageFetcher.loadImage(image, holder.image);
		}

		// Checkboxes show on every cell once any position is selected.
		if (mSelection.size() == 0) {
			holder.checkbox.setVisibility(View.INVISIBLE);
		} else {
			holder.checkbox.setVisibility(View.VISIBLE);
			holder.checkbox.setChecked(mSelection.get(position) != null);
		}

		return convertView;
	}
}
