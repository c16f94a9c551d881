/*
 * Backs a list of titled rows with optional thumbnails, switching between the full list and a
 * filtered copy while a search is active. setSearchText rebuilds the filtered list and sets
 * isSearch, and getCount and getView both read whichever list that flag selects, so the two stay
 * consistent. Thumbnails load through the supplied ImageFetcher, and each row view carries its
 * title and id as tags.
 */
package com.obtelin.photoexplorer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.facebook.GraphRequest;
import com.obtelin.photoexplorer.TabbedContentFragment.DataObject;

import java.util.ArrayList;

public class ListViewImageAdapter extends BaseAdapter {
    private Context mContext;
    ArrayList<DataObject> list;
    ArrayList<DataObject> filteredList;
    GraphRequest reqNext;

    /**
     * The inflater is static, so all instances share it and each new constructor call replaces it.
     */
    private static LayoutInflater inflater=null;
    float textSize = 10;
    CharSequence searchText ="";
    /**
     * 0 means no colour has been captured yet; the first bound row records its default text colour
     * here.
     */
    int tvColor = 0;
    boolean isSearch;

    private ImageFetcher mImageFetcher;
    static class ViewHolder
    {
        TextView text;
        RecyclingImageView icon;
    }
    public ListViewImageAdapter(Context context, ArrayList<DataObject> list, GraphRequest reqNext, ImageFetcher imageFetcher) {
        // With a null context, every field keeps its default value.
        if(context != null) {
            mContext = context;
            this.list = list;
            this.reqNext = reqNext;
            inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            textSize =mContext.getResources().getDimension(R.dimen.list_title_textsize);

            mImageFetcher = imageFetcher;
        }
    }

    @Override
    public int getCount() {
        int count = 0;
        if(!isSearch) {
            if(list!=null)
            {
                count = list.size();
            }
        }else
        {
            if(filteredList!=null)
            {
                count = filteredList.size();
            }
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void setSearchText(String text)
    {
        // Blank or whitespace-only text ends the search. Otherwise each Title gets a
        // case-insensitive substring test, so "sum" keeps "Summer Trip".
        if(!Utils.isEmpty(text) && !text.trim().isEmpty()) {
            searchText = text;
            if (filteredList == null) {
                filteredList = new ArrayList<DataObject>();
            } else {
                filteredList.clear();
            }
            // The filtered list is rebuilt from scratch on each call and holds references to the
            // same DataObject instances.
            for (DataObject obj : list) {
                if (obj.Title.toLowerCase().contains(text.toLowerCase())) {
                    filteredList.add(obj);
                }
            }
            isSearch = true;
        }else
        {
            if(filteredList!=null)
            {
                filteredList.clear();
            }
            isSearch = false;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder ;
        if(convertView ==null) {
            convertView = inflater.inflate(R.layout.list_row_item, null);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.text);
            holder.icon = (RecyclingImageView) convertView.findViewById(R.id.image);
            // The holder is stored under a resource-id tag key so that recycled rows skip the
            // findViewById lookups.
            convertView.setTag(R.string.tag_key_holder, holder);
        }else
        {
            holder = (ViewHolder) convertView.getTag(R.string.tag_key_holder);
        }
        DataObject entity;
        if(!isSearch)
        {
            entity = list.get(position);
        }else
        {
            entity = filteredList.get(position);
        }
        holder.text.setText(entity.Title);
        if(tvColor==0)
        {
            tvColor = holder.text.getTextColors().getDefaultColor();
        }
        // The title and ID tags let click handlers identify a row from the view itself, since
        // getItem returns null.
        convertView.setTag(R.string.tag_key_title, entity.Title);
        convertView.setTag(R.string.tag_key_id, entity.ID);

        // A row with an empty URL hides the icon with INVISIBLE rather than GONE, so its text
        // stays aligned with rows that have thumbnails.
        if(mImageFetcher!=null && !"".equals(entity.URL))
        {
            mImageFetcher.loadImage(entity.URL, holder.icon);
            holder.icon.setVisibility(View.VISIBLE);
        }else
        {
            holder.icon.setVisibility(View.INVISIBLE);
        }
        // Outside a search, the "-1" ID case draws the title in magenta. The else branch restores
        // the captured colour, because a recycled view may still be magenta.
        if(entity.ID =="-1" && !isSearch)
        {
            holder.text.setTextColor(Color.MAGENTA);
        }else
        {
            holder.text.setTextColor(tvColor);
        }
        return convertView;
    }
}
