/*
 * Shows the static help page from its layout and closes when the back button is tapped, which is
 * the only click it handles.
 */
package com.quavatra.bill.module.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.R;

/**
 * 帮助
 */
public class HelpActivity extends BaseSwipeBackActivity implements View.OnClickListener{

    private ImageView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // All help content comes from the activity_help layout, and no other views are bound.
        setContentView(R.layout.activity_help);

        initViews();
        bindListeners();
    }

    private void initViews(){
        backButton = (ImageView) findViewById(R.id.imgBack);
    }

    private void bindListeners(){
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The comparison uses the view reference, so only the bound back button finishes the
        // activity.
        if (view == backButton) {
            finish();
        }
    }
}
