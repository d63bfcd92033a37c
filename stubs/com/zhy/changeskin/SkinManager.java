// Stand-in for the changeskin library (com.zhy.changeskin): skins are resources of the app named
// "<name>_<skin>", looked up by name; with no skin, or no such resource, "<name>" itself.
package com.zhy.changeskin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SkinManager {

    private static final SkinManager INSTANCE = new SkinManager();
    private Context context;
    private SharedPreferences prefs;
    private final ResourceManager resourceManager = new ResourceManager();
    private final List<Activity> activities = new ArrayList<Activity>();

    public static SkinManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences("changeskin", Context.MODE_PRIVATE);
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /** the skin in use, "" for the built-in one */
    public String getCurrentSkinName() {
        return prefs == null ? "" : prefs.getString("name", "");
    }

    public boolean isSkinApplied() {
        return getCurrentSkinName().length() > 0;
    }

    public void changeSkin(String name, String path, SkinChangingCallback callback) {
        callback.onStart();
        if (!new File(path).exists()) {
            callback.onError(new IllegalArgumentException("skin file not found: " + path));
            return;
        }
        prefs.edit().putString("name", name).putString("path", path).commit();
        notifyChanged();
        callback.onComplete();
    }

    public void removeSkin() {
        prefs.edit().clear().commit();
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
            } else if (parts.length == 3 && "textColor".equals(parts[2]) && view instanceof android.widget.TextView) {
                ((android.widget.TextView) view).setTextColor(resourceManager.getColor(parts[1]));
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                injectSkin(group.getChildAt(i));
            }
        }
    }

    Context getContext() {
        return context;
    }

    int resolve(String name, String type) {
        String skin = getCurrentSkinName();
        int id = 0;
        if (skin.length() > 0) {
            id = context.getResources().getIdentifier(name + "_" + skin, type, context.getPackageName());
        }
        if (id == 0) {
            id = context.getResources().getIdentifier(name, type, context.getPackageName());
        }
        return id;
    }
}
