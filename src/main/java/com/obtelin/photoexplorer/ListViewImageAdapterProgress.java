/*
 * Shows one row per download, with a status line and a spinner, by parsing the status string in
 * each array entry. The array is public, and getView reads each row's entry at the moment the row
 * is drawn.
 */
package com.obtelin.photoexplorer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ListViewImageAdapterProgress extends BaseAdapter {
	private Context mContext;
	public String[] _list;

	private static LayoutInflater inflater = null;
	float textSize = 10;

	public ListViewImageAdapterProgress(Context c, String[] list) {
		if (c == null) {
			// A null context leaves _list null, so getCount returns 0 and no rows are drawn.
			return;
		}

		mContext = c;
		_list = list;

		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// getDimension returns the size already converted to pixels.
		textSize = mContext.getResources().getDimension(
				R.dimen.list_title_textsize);
	}

	@Override
	public int getCount() {
		int result = 0;
		if (_list != null) {
			result = _list.length;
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

	// ------------------------------------- View Holder
	static class ViewHolder {
		TextView text;
		ProgressBar progress;
	}

	// Each entry is "<prefix>_<count>_<bytes>_<state>", state "p" = in progress, "c" = complete
	public View getView(final int position, View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.progress_list_row_item,
					null);

			holder = new ViewHolder();
			holder.text = (TextView) convertView.findViewById(R.id.text);
			holder.progress = (ProgressBar) convertView
					.findViewById(R.id.progressBar1);
			convertView.setTag(R.string.tag_key_holder, holder);
		} else {
			holder = (ViewHolder) convertView
					.getTag(R.string.tag_key_holder);
		}

		// For example "x_3_2048_p" splits into four parts and shows "Downloading...3Photo(s) "
		// followed by the size formatted from 2048 bytes, with the spinner visible.
		String data = _list[position];
		try {
			String[] arr = data.split("_");
			// Entries without exactly four parts, or with a state other than p or c, leave the row
			// unchanged, so a recycled row keeps its earlier text.
			if(arr != null && arr.length == 4) {
				if(arr[3].equals("p"))
				{
					holder.text.setText("Downloading..." + arr[1] + "Photo(s) " + Utils.readableFileSize(Long.parseLong(arr[2])));
					holder.progress.setVisibility(View.VISIBLE);
				}
				else if(arr[3].equals("c"))
				{
					holder.text.setText("Downloaded " + arr[1] + "Photo(s) " + Utils.readableFileSize(Long.parseLong(arr[2])));
					holder.progress.setVisibility(View.GONE);
				}
			} 
		} 
		catch (Exception ex) { 
			ex.printStackTrace();
		}

		return convertView;
	}
}
