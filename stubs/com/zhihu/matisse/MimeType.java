// Stand-in for the Matisse media picker (com.zhihu.matisse, not served): the kinds of media.
package com.zhihu.matisse;

import java.util.EnumSet;
import java.util.Set;

public enum MimeType {
    IMAGE, VIDEO;

    public static Set<MimeType> allOf() {
        return EnumSet.allOf(MimeType.class);
    }
}
