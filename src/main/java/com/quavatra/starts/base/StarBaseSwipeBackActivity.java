/*
 * Base activity that makes every screen closable by a horizontal swipe and keeps it registered
 * with the skin manager. Before the framework creates the window content, initSwipeLayout moves
 * the decor view's first child into a StarBaseSwipeLayout and registers the activity as its
 * listener, so a completed slide ends in finish(). Each setContentView overload then applies the
 * status-bar setup and injects the current skin into the new root. SkinManager registration in
 * onCreate is paired with unregistration in onDestroy.
 */
package com.quavatra.starts.base;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.zhy.changeskin.SkinManager;

/**
 * 基类
 */
public class StarBaseSwipeBackActivity extends FragmentActivity implements
        SlidePositionListener {
    public static final String TAG = StarBaseSwipeBackActivity.class.getCanonicalName();
    private StarBaseSwipeLayout swipeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the decor child is already reparented into the swipe
        // layout when content is later set.
        initSwipeLayout();
        super.onCreate(savedInstanceState);
        SkinManager.getInstance().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SkinManager.getInstance().unregister(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // With a null parent, layout attributes on the XML root are not applied; the View overload
        // below adds the status-bar handling.
        View root = getLayoutInflater().inflate(layoutResID, null);
        setContentView(root);
        SkinManager.getInstance().injectSkin(root);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        setTranslucentStatusBar(this, view);
        SkinManager.getInstance().injectSkin(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        // Like the one-argument overload, this path injects the skin after setting the content.
        setTranslucentStatusBar(this, view);
        SkinManager.getInstance().injectSkin(view);
    }

    /**
     * On API 19 and 20 the status bar becomes translucent. On API 21 and later those translucent
     * flags are cleared again and the content is laid out under a transparent system-drawn status
     * bar instead.
     */
    public static void setTranslucentStatusBar(Activity activity, View rootView) {
        if (Build.VERSION.SDK_INT >= 19) {
            activity.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // The id is resolved by name at runtime, so any layout in this package that contains a
            // view with id emptyView gets it made visible.
            int emptyView = activity.getResources().getIdentifier("emptyView", "id",
                    activity.getPackageName());

            if (rootView != null && rootView.findViewById(emptyView) != null) {
                rootView.findViewById(emptyView).setVisibility(View.VISIBLE);
            }

            if (Build.VERSION.SDK_INT >= 21) {
                Window window = activity.getWindow();
                window.clearFlags(
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
                                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * The swipe layout ends up holding a full-size blank view at index 0 and the original content
     * at index 1, with the content drawn on top.
     */
    private void initSwipeLayout() {
        swipeLayout = new StarBaseSwipeLayout(this);
        View blankView = new View(this);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        blankView.setLayoutParams(params);
        swipeLayout.addView(blankView, 0);
        ViewGroup decor = (ViewGroup) getWindow().getDecorView();
        ViewGroup decorChild = (ViewGroup) decor.getChildAt(0);
        // An opaque white background keeps the content from being see-through while it is slid
        // aside.
        decorChild.setBackgroundColor(getResources().getColor(android.R.color.white));
        // A view can have only one parent, so it must leave the decor before it is added to the
        // swipe layout.
        decor.removeView(decorChild);
        decor.addView(swipeLayout);
        swipeLayout.addView(decorChild, 1);
        swipeLayout.setSlidePositionListener(this);
    }

    @Override
    public void onSlideFinished(int direction) {
        finish();
    }


}
