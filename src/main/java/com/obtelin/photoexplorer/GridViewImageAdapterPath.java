package com.obtelin.photoexplorer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import java.util.HashMap;
import java.util.Set;

/**
 * Grid of the downloaded photos in Utils.fileList, each cell the file's thumbnail loaded through
 * the ImageFetcher. Selection follows the list adapters: checkboxes show on every cell once any
 * position is selected, checked on the selected ones.
 */
public class GridViewImageAdapterPath extends BaseAdapter {
	private static LayoutInflater inflater = null;
	private ImageFetcher mImageFetcher;
	int listSize = 0;

	public GridViewImageAdapterPath(Context c, ImageFetcher imageFetcher) {
		inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mImageFetcher = imageFetcher;
		if (Utils.fileList != null) {
			listSize = Utils.fileList.size();
		}
	}

	@Override
	public int getCount() {
		return Utils.fileList == null ? 0 : Utils.fileList.size();
	}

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
		RecyclingImageView image;
		CheckBox checkbox;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.grid_item_path, parent, false);
			holder = new ViewHolder();
			holder.image = (RecyclingImageView) convertView.findViewById(R.id.image);
			holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox);
			convertView.setTag(R.string.tag_key_holder, holder);
		} else {
			holder = (ViewHolder) convertView.getTag(R.string.tag_key_holder);
		}

		mImageFetcher.loadImage(Utils.fileList.get(position).Path, holder.image);

		if (mSelection.size() == 0) {
			holder.checkbox.setVisibility(View.INVISIBLE);
		} else {
			holder.checkbox.setVisibility(View.VISIBLE);
			holder.checkbox.setChecked(mSelection.get(position) != null);
		}
		return convertView;
	}
}
