// Stand-in for the Matisse media picker (com.zhihu.matisse, not served): the picker's options.
package com.zhihu.matisse;

import android.content.Intent;

import java.util.Set;

public final class SelectionCreator {
    private final Matisse matisse;
    private final Set<MimeType> mimeTypes;
    private int maxSelectable = 1;

    SelectionCreator(Matisse matisse, Set<MimeType> mimeTypes) {
        this.matisse = matisse;
        this.mimeTypes = mimeTypes;
    }

    /** Count selected. */
    public SelectionCreator a(boolean countable) {
        return this;
    }

    /** Most items to pick. */
    public SelectionCreator b(int maxSelectable) {
        this.maxSelectable = maxSelectable;
        return this;
    }

    /** Screen orientation. */
    public SelectionCreator c(int orientation) {
        return this;
    }

    public SelectionCreator thumbnailScale(float scale) {
        return this;
    }

    public SelectionCreator imageEngine(com.zhihu.matisse.a.a.a engine) {
        return this;
    }

    /** Theme. */
    public SelectionCreator a(int themeId) {
        return this;
    }

    /** Starts the picker for a result. */
    public void d(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeTypes.contains(MimeType.VIDEO) ? "*/*" : "image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectable > 1);
        matisse.activity.startActivityForResult(intent, requestCode);
    }
}
