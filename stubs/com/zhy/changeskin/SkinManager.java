/*
 * Stand-in for the changeskin library (com.zhy.changeskin), which no registry serves.
 * A skin is a plugin APK holding resources under the same names as the app's; changeSkin loads its
 * resources, remembers its path in preferences, and re-skins the registered activities.
 */
package com.zhy.changeskin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zhy.changeskin.callback.ISkinChangingCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SkinManager {

    private static final String PREFS = "changeskin";
    private static SkinManager instance;

    private Context context;
    private ResourceManager resourceManager;
    private String skinPath = "";
    private final List<Activity> activities = new ArrayList<Activity>();

    public static SkinManager getInstance() {
        if (instance == null) {
            instance = new SkinManager();
        }
        return instance;
    }

    /** Called once by the application; reloads the skin that was in use. */
    public void init(Context context) {
        this.context = context.getApplicationContext();
        SharedPreferences prefs = prefs();
        String path = prefs.getString("path", "");
        try {
            if (path.length() > 0 && new File(path).exists()) {
                load(path, prefs.getString("pkg", ""));
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        useAppResources();
    }

    public void changeSkin(String skinPluginPath, String skinPluginPkg, ISkinChangingCallback callback) {
        callback.onStart();
        try {
            load(skinPluginPath, skinPluginPkg);
        } catch (Exception e) {
            callback.onError(e);
            return;
        }
        prefs().edit().putString("path", skinPluginPath).putString("pkg", skinPluginPkg).apply();
        notifyChanged();
        callback.onComplete();
    }

    public void removeAnySkin() {
        prefs().edit().clear().apply();
        useAppResources();
        notifyChanged();
    }

    /** path of the skin package in use, "" for the app's own look */
    public String getSkinPath() {
        return skinPath;
    }

    public boolean needChangeSkin() {
        return skinPath.length() > 0;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public void register(Activity activity) {
        activities.add(activity);
        injectSkin(activity.getWindow().getDecorView());
    }

    public void unregister(Activity activity) {
        activities.remove(activity);
    }

    /** applies tags of the form "skin:<name>:<background|src|textColor>" in the view tree */
    public void injectSkin(View view) {
        Object tag = view.getTag();
        if (tag instanceof String && ((String) tag).startsWith("skin:")) {
            String[] parts = ((String) tag).split(":");
            if (parts.length == 3) {
                apply(view, parts[1], parts[2]);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                injectSkin(group.getChildAt(i));
            }
        }
    }

    private void apply(View view, String name, String attr) {
        if ("textColor".equals(attr) && view instanceof TextView) {
            ((TextView) view).setTextColor(resourceManager.getColor(name));
            return;
        }
        Drawable drawable = resourceManager.getDrawableByName(name);
        if (drawable == null) {
            return;
        }
        if ("src".equals(attr) && view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(drawable);
        } else if ("background".equals(attr)) {
            view.setBackgroundDrawable(drawable);
        }
    }

    private void load(String path, String pkg) throws Exception {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = new File(path).isFile() ? pm.getPackageArchiveInfo(path, 0) : null;
        if (info == null) {
            throw new Exception("not a skin package: " + path);
        }
        ApplicationInfo appInfo = info.applicationInfo;
        appInfo.sourceDir = path;
        appInfo.publicSourceDir = path;
        Resources skinResources = pm.getResourcesForApplication(appInfo);
        resourceManager = new ResourceManager(context.getResources(), context.getPackageName(), skinResources,
                pkg.length() > 0 ? pkg : info.packageName);
        skinPath = path;
    }

    private void useAppResources() {
        resourceManager = new ResourceManager(context.getResources(), context.getPackageName(), null, null);
        skinPath = "";
    }

    private void notifyChanged() {
        for (Activity activity : activities) {
            injectSkin(activity.getWindow().getDecorView());
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
