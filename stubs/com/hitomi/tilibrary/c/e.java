// Stand-in for the Transferee image viewer (com.hitomi.tilibrary, not served): the viewer's settings,
// holding the image urls and the position to open; only the members the app calls.
package com.hitomi.tilibrary.c;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class e {
    List<String> urls = new ArrayList<>();
    int position;

    public static a a() {
        return new a();
    }

    /** Sets the image to open first. */
    public e a(int position) {
        this.position = position;
        return this;
    }

    /** Builder of the settings. */
    public static class a {
        private final e config = new e();

        /** Original image urls. */
        public a b(List<String> urls) {
            if (urls != null) config.urls = urls;
            return this;
        }

        /** Thumbnail urls (not shown apart here). */
        public a a(List<String> thumbnails) {
            if (config.urls.isEmpty() && thumbnails != null) config.urls = thumbnails;
            return this;
        }

        public a a(com.hitomi.tilibrary.b.b.a progressIndicator) {
            return this;
        }

        public a a(com.hitomi.tilibrary.b.a.b indexIndicator) {
            return this;
        }

        public a a(boolean justLoadHitImage) {
            return this;
        }

        public a a(long duration) {
            return this;
        }

        public e a(View listView, int imageId) {
            return config;
        }
    }
}
