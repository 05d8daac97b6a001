/*
 * Backs a list view with rows built from a list of maps: each row shows an icon, a title and a
 * second icon, read from the keys "image", "title" and "imageTri". Row views are recycled through
 * an Item_set holder kept in each view's tag, so child lookups happen once per inflated view.
 */
package com.ralrirex.app.car;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrirex.app.car.view.Item_set;

import java.util.List;
import java.util.Map;

public class SetListAdapter extends BaseAdapter{
	  /**
	   * Read directly on every call with no copy, so changes to the caller's list show up on the
	   * next refresh; each map needs an Integer under "image" and "imageTri" and a String under
	   * "title".
	   */
	  private List<Map<String, Object>> data;
	  private LayoutInflater layoutInflater;
      private Context context;

      public SetListAdapter(Context context,List<Map<String, Object>> data) {
         this.context=context;
         this.data=data;
         this.layoutInflater =LayoutInflater.from(context);
     }
     
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		 return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as its id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Item_set item_set=null;
        // Inflates and looks up child views only when no recycled view is supplied; a recycled
        // view brings its holder back from the tag.
        if(convertView==null){
      	  item_set=new Item_set(); 
      	  convertView=layoutInflater.inflate(R.layout.list_item, null);
      	  item_set.image=((ImageView)convertView.findViewById(R.id.set_settings));
      	  item_set.title=(TextView)convertView.findViewById(R.id.set_text);
      	  item_set.right_click=(ImageView)convertView.findViewById(R.id.tri_set);
      	  convertView.setTag(item_set);
        }else{
      	  item_set=(Item_set)convertView.getTag();
        }
        // A missing key yields null, and unboxing it throws NullPointerException; a value of
        // another type throws ClassCastException.
        item_set.image.setBackgroundResource((Integer) data.get(position).get("image"));
        item_set.title.setText((String)data.get(position).get("title"));
        item_set.right_click.setBackgroundResource((Integer) data.get(position).get("imageTri"));  
      return convertView;
	}
}
