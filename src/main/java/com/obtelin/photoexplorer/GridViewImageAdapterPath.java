package com.obtelin.photoexplorer;

import android.content.Context;
import android.view.View;

/**
 * Grid of the downloaded photos in Utils.fileList, each cell the file's thumbnail loaded through
 * the ImageFetcher, with the photo grid's selection.
 */
public class GridViewImageAdapterPath extends GridViewImageAdapter {

	public GridViewImageAdapterPath(Context c, ImageFetcher imageFetcher) {
		super(c, imageFetcher, Utils.fileList);
	}

	/** Read each time, so deleted photos leave the grid. */
	@Override
	public int getCount() {
		return Utils.fileList == null ? 0 : Utils.fileList.size();
	}

	@Override
	String bindCell(View cell, int position) {
		return Utils.fileList.get(position).Path;
	}
}
