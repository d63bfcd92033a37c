// Stand-in for the changeskin library (com.zhy.changeskin): skin drawables and colours by name,
// from the skin package in use first, else from the app.
package com.zhy.changeskin;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class ResourceManager {

    private final Resources appResources;
    private final String appPackage;
    private final Resources skinResources;
    private final String skinPackage;

    ResourceManager(Resources appResources, String appPackage, Resources skinResources, String skinPackage) {
        this.appResources = appResources;
        this.appPackage = appPackage;
        this.skinResources = skinResources;
        this.skinPackage = skinPackage;
    }

    /** null when neither the skin nor the app has such a drawable */
    public Drawable getDrawable(String name) {
        if (skinResources != null) {
            int id = skinResources.getIdentifier(name, "drawable", skinPackage);
            if (id != 0) {
                return skinResources.getDrawable(id);
            }
        }
        int id = appResources.getIdentifier(name, "drawable", appPackage);
        return id == 0 ? null : appResources.getDrawable(id);
    }

    /** 0 (transparent) when neither the skin nor the app has such a colour */
    public int getColor(String name) {
        if (skinResources != null) {
            int id = skinResources.getIdentifier(name, "color", skinPackage);
            if (id != 0) {
                return skinResources.getColor(id);
            }
        }
        int id = appResources.getIdentifier(name, "color", appPackage);
        return id == 0 ? 0 : appResources.getColor(id);
    }
}
