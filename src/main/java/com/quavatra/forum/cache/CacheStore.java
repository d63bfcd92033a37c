/*
 * Caches forum and post lists on disk as Parcel-marshalled bytes, one file per key, in a directory
 * built from AppConfig.deviceId. save writes an int count followed by a typed list, and load reads
 * them back in that same order. load picks the model type from the key: forumKey yields ForumModel
 * and any other key yields PostModel. IOExceptions in both methods are printed rather than thrown,
 * so callers learn of a failed load only through a null result.
 */
package com.quavatra.forum.cache;

import android.os.Parcel;

import com.quavatra.base.util.AppConfig;
import com.quavatra.forum.model.ForumModel;
import com.quavatra.forum.model.PostModel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 论坛、帖子列表缓存
 */
public class CacheStore {
    public static String forumKey = "FORUM_CACHE";
    public static String postKey = "POST_CACHE1";

    /**
     * Built once when the class is initialised, so a later change to AppConfig.deviceId does not
     * move the directory.
     */
    private static final String cacheDir = AppConfig.deviceId + "cache/";

    /**
     * Returns null when the file does not exist or reading throws an IOException.
     */
    public static List load(String key) {
        File file = new File(cacheDir + key);
        if (!file.exists()) {
            return null;
        }
        try {
            InputStream instream = new FileInputStream(file);
            // The whole file is read into one buffer sized by available() before unmarshalling.
            byte[] buffer = new byte[instream.available()];
            instream.read(buffer);
            Parcel parcel = Parcel.obtain();
            parcel.unmarshall(buffer, 0, buffer.length);
            parcel.setDataPosition(0);
            // The count comes first because save writes it before the list; here it only presizes
            // the ArrayList.
            int size = parcel.readInt();
            // Any key that is not forumKey is parsed with PostModel.CREATOR, so a new cache key
            // for another model type needs its own branch.
            if (key.equals(forumKey)) {
                List<ForumModel> forums = new ArrayList<ForumModel>(size);
                parcel.readTypedList(forums, ForumModel.CREATOR);
                instream.close();
                return forums;
            } else {
                List<PostModel> posts = new ArrayList<PostModel>(size);
                parcel.readTypedList(posts, PostModel.CREATOR);
                instream.close();
                return posts;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates the directory and the file if they are absent, then overwrites the file; the list
     * elements must be Parcelable for writeTypedList.
     */
    public static void save(String key, List cacheObject) {
        File file = new File(cacheDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        try {
            file = new File(cacheDir + key);
            if (!file.exists()) {
                file.createNewFile();
            }
            OutputStream outstream = new FileOutputStream(file);
            OutputStream buffer = new BufferedOutputStream(outstream);
            Parcel parcel = Parcel.obtain();
            // Written first so that load's readInt finds it before the list.
            parcel.writeInt(cacheObject.size());
            parcel.writeTypedList(cacheObject);
            byte[] bytes = parcel.marshall();
            buffer.write(bytes);
            buffer.flush();
            buffer.close();
            outstream.flush();
            outstream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


}
