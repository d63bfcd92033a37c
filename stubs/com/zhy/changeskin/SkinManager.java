// Stand-in for the changeskin library (com.zhy.changeskin): a skin is a plugin package (an APK file)
// holding resources under the app's names. changeSkin loads its resources and remembers its path, so
// that names are looked up in the skin first, else in the app; removeSkin goes back to the app's own.
package com.zhy.changeskin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SkinManager {

    private static final SkinManager INSTANCE = new SkinManager();
    private Context context;
    private SharedPreferences prefs;
    private ResourceManager resourceManager;
    private final List<Activity> activities = new ArrayList<Activity>();

    public static SkinManager getInstance() {
        return INSTANCE;
    }

    /** called once by the application; reloads the skin in use */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("changeskin", Context.MODE_PRIVATE);
        try {
            load(getCurrentSkinName(), prefs.getString("pkg", ""));
        } catch (Exception e) {
            prefs.edit().clear().commit();
            resourceManager = new ResourceManager(this.context.getResources(), this.context.getPackageName(), null, null);
        }
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /** path of the skin package in use, "" for the built-in skin */
    public String getCurrentSkinName() {
        return prefs == null ? "" : prefs.getString("path", "");
    }

    public boolean isSkinApplied() {
        return getCurrentSkinName().length() > 0;
    }

    public void changeSkin(String pluginPath, String pluginPkg, SkinChangingCallback callback) {
        callback.onStart();
        try {
            load(pluginPath, pluginPkg);
        } catch (Exception e) {
            callback.onError(e);
            return;
        }
        prefs.edit().putString("path", pluginPath).putString("pkg", pluginPkg).commit();
        notifyChanged();
        callback.onComplete();
    }

    public void removeSkin() {
        prefs.edit().clear().commit();
        resourceManager = new ResourceManager(context.getResources(), context.getPackageName(), null, null);
        notifyChanged();
    }

    public void register(Activity activity) {
        activities.add(activity);
    }

    public void unregister(Activity activity) {
        activities.remove(activity);
    }

    private void notifyChanged() {
        for (Activity activity : activities) {
            injectSkin(activity.getWindow().getDecorView());
        }
    }

    /** views tagged "skin:<name>:background|textColor" take that skin resource */
    public void injectSkin(View view) {
        Object tag = view.getTag();
        if (tag instanceof String && ((String) tag).startsWith("skin:")) {
            String[] parts = ((String) tag).split(":");
            if (parts.length == 3 && "background".equals(parts[2])) {
                view.setBackgroundDrawable(resourceManager.getDrawable(parts[1]));
            } else if (parts.length == 3 && "textColor".equals(parts[2]) && view instanceof TextView) {
                ((TextView) view).setTextColor(resourceManager.getColor(parts[1]));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                injectSkin(group.getChildAt(i));
            }
        }
    }

    /** "" loads the app's own resources; else the resources of the package file at path */
    private void load(String path, String pkg) throws Exception {
        Resources skinResources = null;
        if (path.length() > 0) {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = new File(path).isFile() ? pm.getPackageArchiveInfo(path, 0) : null;
            if (info == null) {
                throw new IllegalArgumentException("not a skin package: " + path);
            }
            ApplicationInfo appInfo = info.applicationInfo;
            appInfo.sourceDir = path;
            appInfo.publicSourceDir = path;
            skinResources = pm.getResourcesForApplication(appInfo);
            if (pkg.length() == 0) {
                pkg = info.packageName;
            }
        }
        resourceManager = new ResourceManager(context.getResources(), context.getPackageName(), skinResources, pkg);
    }
}
