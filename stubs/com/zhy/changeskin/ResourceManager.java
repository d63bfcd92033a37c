// Stand-in for the changeskin library (com.zhy.changeskin): skin drawables and colours by name.
package com.zhy.changeskin;

import android.graphics.drawable.Drawable;

public class ResourceManager {

    /** null when the app has no such drawable */
    public Drawable getDrawable(String name) {
        SkinManager manager = SkinManager.getInstance();
        int id = manager.resolve(name, "drawable");
        return id == 0 ? null : manager.getContext().getResources().getDrawable(id);
    }

    /** 0 (transparent) when the app has no such colour */
    public int getColor(String name) {
        SkinManager manager = SkinManager.getInstance();
        int id = manager.resolve(name, "color");
        return id == 0 ? 0 : manager.getContext().getResources().getColor(id);
    }
}
