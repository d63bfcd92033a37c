// Stands in for LeanCloud's SDK: the backend's data, one JSON file for the process.
package com.avos.avoscloud;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/** Rows are {className, objectId, createdAt, updatedAt (ms), data: {field: encoded value}}. */
class LocalStore {
    private static File file;
    private static JSONObject root = new JSONObject();

    static synchronized void open(File f) {
        file = f;
        root = new JSONObject();
        if (f.exists()) {
            try {
                root = new JSONObject(new String(readAll(new FileInputStream(f)), "UTF-8"));
            } catch (Exception e) {
                throw new RuntimeException("unreadable store " + f, e);
            }
        }
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    private static JSONObject classes() throws JSONException {
        if (!root.has("classes")) {
            root.put("classes", new JSONObject());
        }
        return root.getJSONObject("classes");
    }

    static synchronized JSONObject get(String className, String objectId) {
        try {
            JSONObject table = classes().optJSONObject(className);
            return table == null || objectId == null ? null : table.optJSONObject(objectId);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /** All rows of a class, oldest first; of every class when className is null. */
    static synchronized List<JSONObject> rows(String className) {
        List<JSONObject> out = new ArrayList<>();
        try {
            JSONObject all = classes();
            for (Iterator<String> c = all.keys(); c.hasNext(); ) {
                String name = c.next();
                if (className != null && !className.equals(name)) {
                    continue;
                }
                JSONObject table = all.getJSONObject(name);
                for (Iterator<String> it = table.keys(); it.hasNext(); ) {
                    out.add(table.getJSONObject(it.next()));
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return out;
    }

    static synchronized void put(JSONObject row) throws JSONException {
        String className = row.getString("className");
        JSONObject table = classes().optJSONObject(className);
        if (table == null) {
            table = new JSONObject();
            classes().put(className, table);
        }
        table.put(row.getString("objectId"), row);
        flush();
    }

    static synchronized void remove(String className, String objectId) throws JSONException {
        JSONObject table = classes().optJSONObject(className);
        if (table != null && objectId != null && table.remove(objectId) != null) {
            flush();
        }
    }

    /** The logged-in user's objectId, kept with the data so that it outlives a restart. */
    static synchronized String session() {
        return root.optString("session", null);
    }

    static synchronized void setSession(String userId) {
        try {
            if (userId == null) {
                root.remove("session");
            } else {
                root.put("session", userId);
            }
            flush();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    private static void flush() {
        if (file == null) {
            return;
        }
        try {
            file.getParentFile().mkdirs();
            File tmp = new File(file.getPath() + ".tmp");
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                out.write(root.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            if (!tmp.renameTo(file)) {
                throw new IOException("cannot write " + file);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
