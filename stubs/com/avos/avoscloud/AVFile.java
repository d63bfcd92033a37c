// Stands in for LeanCloud's SDK: a file whose bytes are kept in a local folder and served over http.
package com.avos.avoscloud;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AVFile {
    /** Host that the stand-in server maps to this machine; it serves the files folder. */
    static final String URL_PREFIX = "http://files.avoscloud.local/";

    private final String name;
    private File localFile;
    private String url;
    private int size;

    private AVFile(String name) {
        this.name = name;
    }

    public static AVFile withAbsoluteLocalPath(String name, String absoluteLocalPath) throws FileNotFoundException {
        File file = new File(absoluteLocalPath);
        if (!file.isFile()) {
            throw new FileNotFoundException(absoluteLocalPath);
        }
        AVFile avFile = new AVFile(name);
        avFile.localFile = file;
        return avFile;
    }

    /** Copies the bytes under a new unique name (keeping the extension) into the files folder. */
    public void save() throws AVException {
        if (url != null) {
            return;
        }
        try {
            byte[] bytes = LocalStore.readAll(new FileInputStream(localFile));
            String ext = extension(name);
            String stored = LocalStore.newId() + (ext.length() > 0 ? ext : extension(localFile.getName()));
            File dir = AVOSCloud.filesDir();
            dir.mkdirs();
            FileOutputStream out = new FileOutputStream(new File(dir, stored));
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            size = bytes.length;
            url = URL_PREFIX + stored;
        } catch (IOException e) {
            throw new AVException(e);
        }
    }

    private static String extension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        String ext = dot < 0 ? "" : fileName.substring(dot);
        return ext.matches("\\.[A-Za-z0-9]{1,8}") ? ext : "";
    }

    /**
     * Saves on the calling thread before returning and only posts the callback to the main thread,
     * whereas LeanCloud uploads on a background thread.
     */
    public void saveInBackground(final SaveCallback callback) {
        AVException error = null;
        try {
            save();
        } catch (AVException e) {
            error = e;
        }
        final AVException e = error;
        AVOSCloud.post(new Runnable() {
            public void run() {
                callback.done(e);
            }
        });
    }

    public String getUrl() {
        return url;
    }

    public int getSize() {
        return size;
    }

    /** Reads the saved bytes back from the files folder. */
    public void getDataInBackground(final GetDataCallback callback, final ProgressCallback progressCallback) {
        byte[] bytes = null;
        AVException error = null;
        try {
            if (url == null || !url.startsWith(URL_PREFIX)) {
                throw new FileNotFoundException(String.valueOf(url));
            }
            // Only URLs under URL_PREFIX are read back, from the files folder; LeanCloud downloads
            // the file from its URL instead.
            bytes = LocalStore.readAll(new FileInputStream(new File(AVOSCloud.filesDir(), url.substring(URL_PREFIX.length()))));
        } catch (IOException e) {
            error = new AVException(e);
        }
        final byte[] data = bytes;
        final AVException e = error;
        AVOSCloud.post(new Runnable() {
            public void run() {
                // Progress is reported once, as 100 and only on success, rather than step by step
                // as a download proceeds.
                if (e == null && progressCallback != null) {
                    progressCallback.done(100);
                }
                callback.done(data, e);
            }
        });
    }

    JSONObject toJson() throws JSONException {
        return new JSONObject().put("__type", "File").put("name", name).put("url", url).put("size", size);
    }

    static AVFile fromJson(JSONObject json) {
        AVFile file = new AVFile(json.optString("name"));
        file.url = json.optString("url", null);
        file.size = json.optInt("size");
        return file;
    }
}
