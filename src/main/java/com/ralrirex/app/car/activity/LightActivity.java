package com.ralrirex.app.car.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrirex.app.car.BLEServiceTpad;
import com.ralrirex.app.car.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists four tail-light colours, each with a swatch and a name. Tapping a row sends the colour's
 * code through the shared BLEServiceTpad's setLight. The code is the row position plus one, so
 * yellow, purple, blue and green send 1 to 4 in list order. The inner adapter works on its own
 * copy of the list passed to setDeviceList.
 */
public class LightActivity extends Activity {
	private static final String TAG = "LightActivity";
	private TailColorAdapter tailColorAdapter;
	private ListView tail_color_lv = null;
	private BLEServiceTpad mBleService;
	/**
	 * Filled once in initColor; its order decides which code each row sends.
	 */
	List<Map<String, Object>> colorList = new ArrayList<Map<String, Object>>();
	Button btn_yellow, btn_purple, btn_blue, btn_green;
	/**
	 * Holds the last code sent, 0 until the first tap.
	 */
	byte color = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.activity_light);
		tail_color_lv = (ListView)findViewById(R.id.tail_color);
		initBar();
		initColor();
		// Assigned after the click listener is set; this is enough because the listener reads the
		// field only when a row is tapped.
		mBleService = StartUpActivity.mBleServiceTpad;
	}

	private void initColor() {
		Log.d(TAG, "initColor");
		tailColorAdapter = new TailColorAdapter(this);
		Map<String, Object> item = new HashMap<String, Object>();
		// yellow
		item = new HashMap<String, Object>();
		item.put("color", R.color.yellow_orig);
		item.put("name", getResources().getString(R.string.tail_yellow));
		colorList.add(item);

		// purple
		item = new HashMap<String, Object>();
		item.put("color", R.color.purple);
		item.put("name", getResources().getString(R.string.tail_purple));
		colorList.add(item);

		// blue
		item = new HashMap<String, Object>();
		item.put("color", R.color.blue_orig);
		item.put("name", getResources().getString(R.string.tail_blue));
		colorList.add(item);

		// green
		item = new HashMap<String, Object>();
		item.put("color", R.color.green);
		item.put("name", getResources().getString(R.string.tail_green));
		colorList.add(item);
		// Hands the four entries to the adapter, which copies them before it is attached to the
		// list.
		tailColorAdapter.setDeviceList(colorList);
		tail_color_lv.setAdapter(tailColorAdapter);
        tail_color_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

    		@Override
			public void onItemClick(AdapterView<?> listView, View view,
					int position, long itemId) {
				Log.d(TAG, "position: " + position);
				// Position 0 (yellow) sends 1, up to position 3 (green), which sends 4; adding or
				// reordering entries changes the codes.
				color = (byte) (position + 1);
				mBleService.setLight(color);
			}
		});
	}

	private void initBar() {
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
		View root = LayoutInflater.from(this).inflate(R.layout.actionbar_light_layout, null);
		getActionBar().setCustomView(root);
	}

	/**
	 * Keeps its own list in temp, so later changes to the activity's colorList show only after
	 * another setDeviceList call.
	 */
	public class TailColorAdapter extends BaseAdapter {
		private Context mContext = null;
		private LayoutInflater mInflater;
    	List<Map<String, Object>> temp = new ArrayList<Map<String, Object>>();
		public TailColorAdapter(Context context) {
			Log.d(TAG, "TailColorAdapter");
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}
		// 刷新listview的显示
		public void setDeviceList(List<Map<String, Object>> item) {
			// A null argument leaves the current rows as they are; otherwise the entries are
			// replaced with the new maps and the list redraws.
			if (item != null) {
				temp.clear();
				temp.addAll(item);
				notifyDataSetChanged();
			}
		}

		// 清空listview的显示
		public void clearDeviceList() {
			// Empties the rows and redraws the list.
			if (temp != null) {
				temp.clear();
			}
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return temp == null ? 0 : temp.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem returns null and getItemId returns 0, so the click handler relies on
			// position alone.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (temp.size() == 0) {
				return convertView;
			}
			TailColorHolder devicelistholder;
			// Inflates and looks up child views only when no recycled view is passed; otherwise
			// the holder comes back from the tag.
			if (convertView == null) {
				devicelistholder = new TailColorHolder();
				convertView = mInflater.inflate(R.layout.list_item_color, null);
				devicelistholder.name_tv = (TextView) convertView
						.findViewById(R.id.name);
				devicelistholder.color_img = (ImageView) convertView
						.findViewById(R.id.tail_color);
				convertView.setTag(devicelistholder);
			} else {
				devicelistholder = (TailColorHolder) convertView.getTag();
			}
			Map<String, Object> item = temp.get(position);
			devicelistholder.name_tv.setText((String) item.get("name"));
			// Compares resource ids, not colour values; an entry whose id is R.color.black gets a
			// transparent swatch instead of black.
			if (R.color.black != (Integer) item.get("color")){
				devicelistholder.color_img.setBackgroundColor(getResources().getColor((Integer) item.get("color")));
			}else{
				devicelistholder.color_img.setBackgroundColor(Color.TRANSPARENT);
			}
			return convertView;
		}
	}
	/**
	 * Caches a row's name and swatch views in the row's tag so getView skips findViewById on
	 * recycled rows.
	 */
	public class TailColorHolder{
		public TextView name_tv;
		public ImageView color_img;
	}
}
