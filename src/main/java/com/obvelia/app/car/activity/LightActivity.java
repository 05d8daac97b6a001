/*
 * Shows a list of four tail colours (yellow, purple, blue and green) through a ColorAdapter, and
 * hands clicks on the list to a ColorItemClickListener built with this activity. Each list entry
 * is a map holding a colour resource id under color and a localized label under name.
 */
package com.obvelia.app.car.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.ralrirex.app.car.R;
import com.obvelia.app.car.BLEServiceTpad;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LightActivity extends Activity {
	BLEServiceTpad bleService;
	byte selectedIndex = 0;

	private ListView colorList = null;
	List colorItems = new ArrayList();
	private ColorAdapter colorAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("LightActivity", "onCreate");
		setContentView(R.layout.activity_light);
		colorList = (ListView) findViewById(R.id.tail_color);
		getActionBar().setDisplayHomeAsUpEnabled(false);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayShowHomeEnabled(false);
		getActionBar().setDisplayShowTitleEnabled(false);
		getActionBar().setDisplayShowCustomEnabled(true);
		View view = LayoutInflater.from(this).inflate(R.layout.actionbar_light_layout, null);
		getActionBar().setCustomView(view);
		initColor();
    	// The service is read from StartUpActivity's static field only after the list has been set
    	// up.
    	bleService = StartUpActivity.bleService;
	}

	/**
	 * Builds the entries in display order, so position 0 is yellow and position 3 is green. It
	 * then gives the entries to the adapter before attaching the adapter and the click listener to
	 * the ListView, so colorList must already have been found in onCreate.
	 */
	private void initColor() {
		Log.d("LightActivity", "initColor");
		colorAdapter = new ColorAdapter(this,this);
		Map map = new HashMap();
		Map map1 = new HashMap();
		map.put("color", R.color.yellow_orig);
		map.put("name", getResources().getString(R.string.tail_yellow));
		colorItems.add(map);
		map1 = new HashMap();
		map1.put("color", R.color.purple);
		map1.put("name", getResources().getString(R.string.tail_purple));
		colorItems.add(map1);
		map1 = new HashMap();
		map1.put("color", R.color.blue_orig);
		map1.put("name", getResources().getString(R.string.tail_blue));
		colorItems.add(map1);
		map1 = new HashMap();
		map1.put("color", R.color.green);
		map1.put("name", getResources().getString(R.string.tail_green));
		colorItems.add(map1);
		colorAdapter.setItems(colorItems);
		colorList.setAdapter(colorAdapter);
		colorList.setOnItemClickListener(new ColorItemClickListener(this));
	}
}
