/*
 * Shows the app's About screen: the layout is inflated, the version label is filled from the
 * package manager and the launcher icon is drawn as a rounded logo. The back button is the only
 * click handled, and it closes the screen.
 */
package com.quavatra.bill.module.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.bill.R;
import com.quavatra.common.ImageHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 关于
 */
public class AboutActivity extends BaseSwipeBackActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView versionText;
    private ImageView logoImage;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_about);


        initViews();
        bindListeners();
    }

    private void initViews(){
        backButton = (ImageView)findViewById(R.id.imgBack);
        versionText = (TextView)findViewById(R.id.version);
        // The label reads "版本号:V" plus the version name, so an unknown version yields just
        // "版本号:V".
        versionText.setText("版本号:V"+getVersionName());
        logoImage = (ImageView)findViewById(R.id.logo);
        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.ic_launcher, logoImage, ImageHelper.roundedOptions());
    }

    private void bindListeners(){
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view == backButton) {
            finish();
        }
    }

    /**
     * 获取版本号
     * @return 当前应用的版本号
     */
    private String getVersionName() {
        // Returns the manifest version name, or an empty string when it is null, empty or the
        // package lookup throws.
        String versionName = "";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (versionName != null && versionName.length() > 0) {
                return versionName;
            }
            return "";
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }
}
