/*
 * Builds the drawer's rows, inflating each from drawer_row_item with the label and the icon at the
 * same position. Labels and icons match by index.
 */
package com.obtelin.photoexplorer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class DrawerAdapter extends ArrayAdapter<String>
{
	 Context context;
	 private String[] textValues;
	 
	 /**
	  * Icons indexed by row position. With more than six labels, getView throws for the extra
	  * rows.
	  */
	 private int[] icDrawable = {
			 R.drawable.ic_me,
			 R.drawable.ic_action_image,
			 R.drawable.ic_action_friends,
			 R.drawable.ic_action_flag,
			 R.drawable.ic_action_download,
			 R.drawable.ic_action_exit
	};

	public DrawerAdapter(Context context, 
			String[] textValues) 
	{ 
		super(context, R.layout.drawer_row_item, textValues);
		this.context = context;
		this.textValues = textValues;
	}

	 @Override
	 public View getView(int position, View convertView, ViewGroup parent) 
	 {
		 LayoutInflater inflater = (LayoutInflater) context
		 .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 View rowView = inflater.inflate(R.layout.drawer_row_item, parent, false);
		 TextView text = (TextView) rowView.findViewById(R.id.text);
		 ImageView img = (ImageView) rowView.findViewById(R.id.image);
		 img.setImageResource(icDrawable[position]);
		 text.setText(textValues[position]); 
		 return rowView;
	 }
}
