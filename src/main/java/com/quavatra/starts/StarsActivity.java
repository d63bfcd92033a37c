/*
 * Shows a star-sign detail screen whose view class depends on the running package name: one
 * package gets a ZlStarDetailView and every other gets a StarDetailView. A stored key from
 * AppHelper is handed to the view unless it is empty or the literal string "null". The sign picked
 * in the chooser comes back through onActivityResult and is passed to the StarDetailView.
 */
package com.quavatra.starts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.quavatra.base.util.AppHelper;
import com.quavatra.starts.activity.ui.StarDetailView;
import com.quavatra.zl_stars.activity.ui.ZlStarDetailView;

public class StarsActivity extends AppCompatActivity{

	private StarDetailView starDetailView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Only a non-empty value other than "null" is passed to setKey; otherwise the view keeps
		// whatever key it starts with.
		String key = AppHelper.getString("stars_key");

		if ("com.quavatra.anquanqi".equals(getPackageName())) {
			ZlStarDetailView zlStarDetailView = new ZlStarDetailView(this);
			if (!TextUtils.isEmpty(key) && !"null".equals(key)) {
				zlStarDetailView.setKey(key);
			}
			setContentView(zlStarDetailView);
		} else {
			starDetailView = new StarDetailView(this);
			if (!TextUtils.isEmpty(key) && !"null".equals(key)) {
				starDetailView.setKey(key);
			}
			setContentView(starDetailView);
			// Pages are added only by setCurrentContent; start on today.
			starDetailView.setCurrentContent(0);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The sign picked in ChooseStarActivity, started by StarDetailView.openChooseStar.
		if (requestCode == 0x4E20 && resultCode == RESULT_OK) {
			// The extra is the grid position from ChooseStarActivity, 0 to 11 in its sign order,
			// and defaults to 0 when absent.
			starDetailView.setSelectStar(data.getIntExtra("star", 0));
		}
	}



}
