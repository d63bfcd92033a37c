// Stand-in for the Transferee image viewer (com.hitomi.tilibrary, not served): shows the chosen image
// of the settings full screen in a dialog; a tap closes it.
package com.hitomi.tilibrary.c;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class h {
    private final Context context;
    private e config;
    private Dialog dialog;

    private h(Context context) {
        this.context = context;
    }

    public static h a(Context context) {
        return new h(context);
    }

    public h a(e config) {
        this.config = config;
        return this;
    }

    /** Shows the viewer. */
    public void b() {
        if (config == null || config.position < 0 || config.position >= config.urls.size()) return;
        ImageView imageView = new ImageView(context);
        imageView.setBackgroundColor(0xff000000);
        ImageLoader.getInstance().displayImage(config.urls.get(config.position), imageView);
        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
