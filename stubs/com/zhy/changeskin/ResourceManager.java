/*
 * Stand-in for the changeskin library (com.zhy.changeskin), which no registry serves:
 * looks up skin drawables and colours by name, in the loaded skin package first, else in the app.
 */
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

    /** null when neither the skin nor the app has a drawable of that name */
    public Drawable getDrawableByName(String name) {
        if (skinResources != null) {
            int id = skinResources.getIdentifier(name, "drawable", skinPackage);
            if (id != 0) {
                return skinResources.getDrawable(id);
            }
        }
        int id = appResources.getIdentifier(name, "drawable", appPackage);
        return id == 0 ? null : appResources.getDrawable(id);
    }

    /** throws Resources.NotFoundException when neither has a colour of that name */
    public int getColor(String name) {
        if (skinResources != null) {
            int id = skinResources.getIdentifier(name, "color", skinPackage);
            if (id != 0) {
                return skinResources.getColor(id);
            }
        }
        return appResources.getColor(appResources.getIdentifier(name, "color", appPackage));
    }
}
