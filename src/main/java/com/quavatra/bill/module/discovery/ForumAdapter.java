/*
 * Supplies ForumModel rows to a list view: each row shows the forum icon, loaded through the
 * shared ImageLoader with rounded options, plus the forum's name and description.
 */
package com.quavatra.bill.module.discovery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.bill.R;
import com.quavatra.common.ImageHelper;
import com.quavatra.forum.model.ForumModel;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ForumAdapter extends BaseAdapter {

	/**
	 * Null until setForums is called, and getCount then reports zero rows.
	 */
	private List<ForumModel> forums;
	
	public void setForums(List<ForumModel> datas) { 
		this.forums = datas;
	}

 	@Override
	public Object getItem(int position) {
		return getForum(position);
	}

	@Override
	public int getCount() {
		return forums == null ? 0 : forums.size();
	}
	
	public ForumModel getForum(int position) {
		return this.forums.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// Recycled row views are reused, and every field is rebound below so no data from an
		// earlier position remains.
		if (v == null) {
			v = LayoutInflater.from(parent.getContext()).inflate(R.layout.discovery_forum_adapter, null);
		}
		ForumModel forum = getForum(position);
		ImageView icon = (ImageView) v.findViewById(R.id.icon);
		TextView type = (TextView) v.findViewById(R.id.type);
		TextView extra = (TextView) v.findViewById(R.id.extra);
		
		ImageLoader.getInstance().displayImage(forum.iconUrl, icon, ImageHelper.roundedOptions());
		type.setText(forum.name);
		extra.setText(forum.description);
		return v;
	}

}
