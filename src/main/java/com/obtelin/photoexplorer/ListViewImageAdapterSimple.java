/*
 * Shows one TextView per URL, with the caption as text and the downloaded image as a left
 * drawable. Decoded bitmaps are kept in an array indexed by position, so a position fetched once
 * is drawn straight from memory. Until then getView starts an AsyncTask that downloads, decodes
 * and stores the bitmap, then fills the view on the UI thread if it still shows that position.
 */
package com.obtelin.photoexplorer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;

public class ListViewImageAdapterSimple extends BaseAdapter {
	private Context mContext;
    /**
     * Same length as URLs; a null slot means the image has not been downloaded yet or its download
     * failed.
     */
    Bitmap[] bitmaps;
    private CharSequence[] URLs;
    private CharSequence[] captions;

    public ListViewImageAdapterSimple(Context c, CharSequence[] URLs, CharSequence[] captions)
    {
        this.mContext = c;
        this.URLs = URLs;
        this.captions = captions;
        // captions must have at least as many entries as URLs, since both are indexed by the same
        // position.
        bitmaps = new Bitmap[URLs.length];
    }

    public int getCount() {
        return URLs.length;
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        TextView textView;
        if (convertView == null)
        {
            // Rows are built in code rather than inflated, so the recycled view itself is the
            // TextView.
            textView = new TextView(mContext);
        }
        else
        {
            textView = (TextView) convertView;
        }

        Bitmap bmpBg = bitmaps[position];
        // The position travels to the background task through the view's tag, and tells a
        // finished task whether its view still shows that position.
        textView.setTag(position);

        if (bmpBg != null)
        {
            textView.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(mContext.getResources(), bmpBg), null, null, null);
            textView.setText(captions[position]);
        }
        else
        {
            // Nothing records a pending download, so each call for an uncached position starts its
            // own task; until one finishes, a recycled view keeps its previous text and image.
            new AsyncTask<TextView, Void, Bitmap>() {
                private TextView v;
                int aPosition;

                @Override
                protected Bitmap doInBackground(TextView... params) {
                    v = params[0];
                    // Reading the position once and keeping it lets the stored bitmap and the
                    // check in onPostExecute use the same value.
                    aPosition = (Integer)v.getTag();
                    try {
                        // URL.getContent is cast to an InputStream, which is decoded and then
                        // closed even if decoding throws.
                        InputStream in = (InputStream)new URL(URLs[aPosition].toString()).getContent();
                        Bitmap bitmap;
                        try {
                            bitmap = BitmapFactory.decodeStream(in);
                        } finally {
                            in.close();
                        }
                        // Storing into the shared array lets later getView calls draw this
                        // position without another download.
                        bitmaps[aPosition] = bitmap;
                        return bitmap;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }

                @SuppressLint({ "InlinedApi", "NewApi" })
				@Override
                protected void onPostExecute(Bitmap bmp) {
                    super.onPostExecute(bmp);
                    // A failed download, or a view recycled for another position, is left as it was.
                    if (bmp != null && v.getTag().equals(aPosition))
                    {
                        v.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(mContext.getResources(), bmp), null, null, null);
                        v.setText(captions[aPosition]);
                        // These layout params make the row fill the list's width and wrap its
                        // content's height.
                        v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                    }
                }
            }.execute(textView);
        }
        return textView;
    }
}
