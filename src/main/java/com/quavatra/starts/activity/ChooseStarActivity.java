/*
 * Shows the twelve star signs in a grid and returns the tapped one to the caller. Three parallel
 * arrays of resource IDs (icon, name, date range) are read at the same grid position, so they must
 * stay in the same sign order and keep twelve entries to match the adapter count. A tap sets
 * RESULT_OK with an int extra "star" holding the position and finishes. The back image only goes
 * back.
 */
package com.quavatra.starts.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.starts.R;
import com.quavatra.starts.base.StarBaseSwipeBackActivity;

public class ChooseStarActivity extends StarBaseSwipeBackActivity implements View.OnClickListener {

	private GridView gridView;

	private ImageView backButton;

	private GridAdapter adapter;

	/**
	 * Index i here, in starNames and in starDates describes the same sign, and i is the value
	 * returned as "star", so reordering one array without the others mislabels signs.
	 */
	private int[] starIcons = new int[]{
			R.drawable.baiyangzuo,
			R.drawable.jinniuzuo,
			R.drawable.shuangzizuo,
			R.drawable.juxiezuo,
			R.drawable.shizizuo,
			R.drawable.chunvzuo,
			R.drawable.tianchengzuo,
			R.drawable.tianxiezuo,
			R.drawable.sheshouzuo,
			R.drawable.mojiezuo,
			R.drawable.shuipingzuo,
			R.drawable.shuangyuzuo
	};
	private int[] starNames = new int[]{
			R.string.stars_xingzuo_baiyang,
			R.string.stars_xingzuo_jinniu,
			R.string.stars_xingzuo_shuangzi,
			R.string.stars_xingzuo_juxie,
			R.string.stars_xingzuo_shizi,
			R.string.stars_xingzuo_chunv,
			R.string.stars_xingzuo_tiancheng,
			R.string.stars_xingzuo_tianxie,
			R.string.stars_xingzuo_sheshou,
			R.string.stars_xingzuo_mojie,
			R.string.stars_xingzuo_shuiping,
			R.string.stars_xingzuo_shuangyu
	};

	private int[] starDates = new int[]{
			R.string.stars_xingzuo_baiyang_date,
			R.string.stars_xingzuo_jinniu_date,
			R.string.stars_xingzuo_shuangzi_date,
			R.string.stars_xingzuo_juxie_date,
			R.string.stars_xingzuo_shizi_date,
			R.string.stars_xingzuo_chunv_date,
			R.string.stars_xingzuo_tiancheng_date,
			R.string.stars_xingzuo_tianxie_date,
			R.string.stars_xingzuo_sheshou_date,
			R.string.stars_xingzuo_mojie_date,
			R.string.stars_xingzuo_shuiping_date,
			R.string.stars_xingzuo_shuangyu_date
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The style is looked up by name in the running package at runtime, and it is applied
		// before setContentView so that the inflated layout uses it.
		setTheme(getResources().getIdentifier("Transparent.Theme", "style", getPackageName()));
		setContentView(R.layout.activity_choose_star);

		backButton = (ImageView) findViewById(R.id.imgBack);
		backButton.setOnClickListener(this);

		gridView = (GridView) findViewById(R.id.gridview);
		adapter = new GridAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent();
				// The position doubles as the sign index that StarsActivity reads under the same
				// "star" key.
				intent.putExtra("star",position);
				setResult(Activity.RESULT_OK,intent);
				finish();
			}
		});

	}

	@Override
	public void onClick(View v) {
		if(v == backButton){
			// No setResult call is made on this path, so the caller receives no "star" extra.
			onBackPressed();
		}
	}

	private class GridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Fixed to match the twelve entries in each array; a larger count would index past
			// them in getView.
			return 12;
		}

		@Override
		public Object getItem(int position) {
			// Items have no object form here; getView reads the three arrays directly by position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call rather than reusing convertView, so the icon,
			// name and date are always set from scratch for this position.
			convertView = getLayoutInflater().inflate(R.layout.star_item, null);
			((ImageView)convertView.findViewById(R.id.img)).setBackgroundResource(starIcons[position]);
			((TextView)convertView.findViewById(R.id.text)).setText(starNames[position]);
			((TextView)convertView.findViewById(R.id.date)).setText(starDates[position]);
			return convertView;
		}
	}

}
