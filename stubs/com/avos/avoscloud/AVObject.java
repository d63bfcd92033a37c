// Stands in for LeanCloud's SDK: an object of the backend, kept in the local store.
package com.avos.avoscloud;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AVObject {
    private final String className;
    private String objectId;
    private Date createdAt;
    private Date updatedAt;
    private final Map<String, Object> data = new HashMap<>();
    /** Keys put since the last save, and the amounts to add on the next one. */
    private final Set<String> changed = new HashSet<>();
    private final Map<String, Long> increments = new HashMap<>();
    private boolean fetchWhenSave;

    public AVObject(String className) {
        this.className = className;
    }

    static AVObject create(String className) {
        return "_User".equals(className) ? new AVUser() : new AVObject(className);
    }

    public static AVObject createWithoutData(String className, String objectId) {
        AVObject object = create(className);
        object.objectId = objectId;
        return object;
    }

    public String getClassName() {
        return className;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setFetchWhenSave(boolean fetchWhenSave) {
        this.fetchWhenSave = fetchWhenSave;
    }

    public void put(String key, Object value) {
        data.put(key, value);
        changed.add(key);
        increments.remove(key);
    }

    /** Adds one to the stored value when saved, whatever other clients saved meanwhile. */
    public void increment(String key) {
        Object old = data.get(key);
        data.put(key, (old instanceof Number ? ((Number) old).longValue() : 0) + 1);
        if (!changed.contains(key)) {
            Long amount = increments.get(key);
            increments.put(key, amount == null ? 1 : amount + 1);
        }
    }

    /** A field's value; objectId, createdAt and updatedAt too. */
    Object value(String key) {
        if ("objectId".equals(key)) {
            return objectId;
        } else if ("createdAt".equals(key)) {
            return createdAt;
        } else if ("updatedAt".equals(key)) {
            return updatedAt;
        }
        return data.get(key);
    }

    Collection<Object> values() {
        return data.values();
    }

    public String getString(String key) {
        Object v = value(key);
        return v instanceof String ? (String) v : null;
    }

    public boolean getBoolean(String key) {
        Object v = data.get(key);
        return v instanceof Boolean && (Boolean) v;
    }

    public int getInt(String key) {
        Object v = data.get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public long getLong(String key) {
        Object v = data.get(key);
        return v instanceof Number ? ((Number) v).longValue() : 0;
    }

    public Number getNumber(String key) {
        Object v = data.get(key);
        return v instanceof Number ? (Number) v : null;
    }

    public List getList(String key) {
        Object v = data.get(key);
        return v instanceof List ? (List) v : null;
    }

    public AVObject getAVObject(String key) {
        Object v = data.get(key);
        return v instanceof AVObject ? (AVObject) v : null;
    }

    public AVUser getAVUser(String key) {
        Object v = data.get(key);
        return v instanceof AVUser ? (AVUser) v : null;
    }

    public AVFile getAVFile(String key) {
        Object v = data.get(key);
        return v instanceof AVFile ? (AVFile) v : null;
    }

    public void save() throws AVException {
        synchronized (LocalStore.class) {
            try {
                long now = System.currentTimeMillis();
                JSONObject row;
                if (objectId == null) {
                    row = new JSONObject();
                    row.put("className", className);
                    row.put("objectId", LocalStore.newId());
                    row.put("createdAt", now);
                    row.put("data", new JSONObject());
                    if ("CommerceOrderedModel".equals(className)) {
                        // The mall's backend numbers its orders: 1, 2, 3...
                        row.getJSONObject("data").put("identification", LocalStore.rows(className).size() + 1);
                    }
                } else {
                    JSONObject old = LocalStore.get(className, objectId);
                    if (old == null) {
                        throw new AVException(AVException.OBJECT_NOT_FOUND, "Object not found.");
                    }
                    row = new JSONObject(old.toString());
                }
                JSONObject fields = row.getJSONObject("data");
                for (String key : changed) {
                    Object v = data.get(key);
                    if (v == null) {
                        fields.remove(key);
                    } else {
                        fields.put(key, encode(v, false));
                    }
                }
                for (Map.Entry<String, Long> amount : increments.entrySet()) {
                    Object old = fields.opt(amount.getKey());
                    fields.put(amount.getKey(), (old instanceof Number ? ((Number) old).longValue() : 0) + amount.getValue());
                }
                row.put("updatedAt", now);
                // AVObject's own checkUnique has an empty body, so only an override can refuse a
                // row here; on LeanCloud the server itself rejects a value that breaks a unique
                // index, with code 137.
                checkUnique(row);
                LocalStore.put(row);
                if (fetchWhenSave) {
                    load(row);
                } else {
                    objectId = row.getString("objectId");
                    createdAt = new Date(row.getLong("createdAt"));
                    updatedAt = new Date(now);
                    for (String key : increments.keySet()) {
                        data.put(key, fields.get(key));
                    }
                }
                changed.clear();
                increments.clear();
            } catch (JSONException e) {
                throw new AVException(e);
            }
        }
    }

    /** Refuses a row that repeats a value the backend keeps unique. */
    void checkUnique(JSONObject row) throws AVException, JSONException {
    }

    public void saveInBackground() {
        saveInBackground(null);
    }

    /**
     * Saves on the calling thread before returning and only posts the callback to the main thread,
     * unlike LeanCloud, which saves on a background thread; the other InBackground methods below
     * work the same way.
     */
    public void saveInBackground(final SaveCallback callback) {
        AVException error = null;
        try {
            save();
        } catch (AVException e) {
            error = e;
        }
        if (callback != null) {
            final AVException e = error;
            AVOSCloud.post(new Runnable() {
                public void run() {
                    callback.done(e);
                }
            });
        }
    }

    public static void saveAll(List<? extends AVObject> objects) throws AVException {
        for (AVObject object : objects) {
            object.save();
        }
    }

    public static void saveAllInBackground(final List<? extends AVObject> objects, final SaveCallback callback) {
        AVException error = null;
        try {
            saveAll(objects);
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

    public void delete() throws AVException {
        try {
            LocalStore.remove(className, objectId);
        } catch (JSONException e) {
            throw new AVException(e);
        }
    }

    public void deleteInBackground() {
        deleteInBackground(null);
    }

    public void deleteInBackground(final DeleteCallback callback) {
        AVException error = null;
        try {
            delete();
        } catch (AVException e) {
            error = e;
        }
        if (callback != null) {
            final AVException e = error;
            AVOSCloud.post(new Runnable() {
                public void run() {
                    callback.done(e);
                }
            });
        }
    }

    public static void deleteAll(List<? extends AVObject> objects) throws AVException {
        for (AVObject object : objects) {
            object.delete();
        }
    }

    /** Reloads the fields from the store, then the pointers named in keys ("a,b.c"). */
    void fetch(String keys) throws AVException {
        JSONObject row = LocalStore.get(className, objectId);
        if (row == null) {
            throw new AVException(AVException.OBJECT_NOT_FOUND, "Object not found.");
        }
        try {
            load(row);
            if (keys != null) {
                List<AVObject> self = new ArrayList<>();
                self.add(this);
                for (String key : keys.split(",")) {
                    include(self, key.trim());
                }
            }
        } catch (JSONException e) {
            throw new AVException(e);
        }
    }

    public void fetch() throws AVException {
        fetch(null);
    }

    public <T extends AVObject> void fetchInBackground(GetCallback<T> callback) {
        fetchInBackground(null, callback);
    }

    @SuppressWarnings("unchecked")
    public <T extends AVObject> void fetchInBackground(String keys, final GetCallback<T> callback) {
        AVException error = null;
        try {
            fetch(keys);
        } catch (AVException e) {
            error = e;
        }
        final AVException e = error;
        AVOSCloud.post(new Runnable() {
            public void run() {
                callback.done(e == null ? (T) AVObject.this : null, e);
            }
        });
    }

    public static <T extends AVObject> void fetchAllInBackground(final List<T> objects, final FindCallback<T> callback) {
        AVException error = null;
        try {
            for (AVObject object : objects) {
                object.fetch();
            }
        } catch (AVException e) {
            error = e;
        }
        final AVException e = error;
        AVOSCloud.post(new Runnable() {
            public void run() {
                callback.done(e == null ? objects : null, e);
            }
        });
    }

    /** The object as JSON, with the objects that it holds written out in full. */
    @Override
    public String toString() {
        try {
            return encode(this, true).toString();
        } catch (Exception e) {
            return className + "(" + objectId + ")";
        }
    }

    void load(JSONObject row) throws JSONException {
        objectId = row.optString("objectId", null);
        createdAt = row.has("createdAt") ? new Date(row.getLong("createdAt")) : null;
        updatedAt = row.has("updatedAt") ? new Date(row.getLong("updatedAt")) : null;
        data.clear();
        JSONObject fields = row.getJSONObject("data");
        for (Iterator<String> it = fields.keys(); it.hasNext(); ) {
            String key = it.next();
            data.put(key, decode(fields.get(key)));
        }
    }

    static AVObject fromRow(JSONObject row) throws JSONException {
        AVObject object = create(row.getString("className"));
        object.load(row);
        return object;
    }

    /** Loads the pointers at path ("user", "post.user") of each object from the store. */
    static void include(List<? extends AVObject> objects, String path) throws JSONException {
        int dot = path.indexOf('.');
        String key = dot < 0 ? path : path.substring(0, dot);
        List<AVObject> next = new ArrayList<>();
        for (AVObject object : objects) {
            Object v = object.data.get(key);
            if (v instanceof AVObject) {
                AVObject pointer = (AVObject) v;
                JSONObject row = LocalStore.get(pointer.className, pointer.objectId);
                if (row != null) {
                    pointer.load(row);
                    next.add(pointer);
                }
            }
        }
        if (dot >= 0 && !next.isEmpty()) {
            include(next, path.substring(dot + 1));
        }
    }

    /** Stored form of a value; objects become pointers (saved first if new), or full when full is set. */
    static Object encode(Object v, boolean full) throws JSONException, AVException {
        if (v == null) {
            return JSONObject.NULL;
        } else if (v instanceof AVObject) {
            AVObject o = (AVObject) v;
            JSONObject j = new JSONObject();
            if (full) {
                j.put("__type", "Object");
                j.put("className", o.className);
                j.put("objectId", o.objectId);
                if (o.createdAt != null) {
                    j.put("createdAt", o.createdAt.getTime());
                    j.put("updatedAt", o.updatedAt.getTime());
                }
                JSONObject fields = new JSONObject();
                for (Map.Entry<String, Object> entry : o.data.entrySet()) {
                    fields.put(entry.getKey(), encode(entry.getValue(), true));
                }
                j.put("data", fields);
            } else {
                if (o.objectId == null) {
                    o.save();
                }
                j.put("__type", "Pointer");
                j.put("className", o.className);
                j.put("objectId", o.objectId);
            }
            return j;
        } else if (v instanceof AVFile) {
            return ((AVFile) v).toJson();
        } else if (v instanceof Date) {
            return new JSONObject().put("__type", "Date").put("time", ((Date) v).getTime());
        } else if (v instanceof Float) {
            return Double.valueOf(v.toString());
        } else if (v instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) v) {
                array.put(encode(item, full));
            }
            return array;
        } else if (v instanceof Map) {
            JSONObject j = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) v).entrySet()) {
                j.put(String.valueOf(entry.getKey()), encode(entry.getValue(), full));
            }
            return j;
        }
        return v;
    }

    static Object decode(Object j) throws JSONException {
        if (j == null || j == JSONObject.NULL) {
            return null;
        } else if (j instanceof JSONArray) {
            JSONArray array = (JSONArray) j;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(decode(array.get(i)));
            }
            return list;
        } else if (j instanceof JSONObject) {
            JSONObject o = (JSONObject) j;
            String type = o.optString("__type");
            if ("Pointer".equals(type)) {
                return createWithoutData(o.getString("className"), o.getString("objectId"));
            } else if ("Object".equals(type)) {
                return fromRow(o);
            } else if ("Date".equals(type)) {
                return new Date(o.getLong("time"));
            } else if ("File".equals(type)) {
                return AVFile.fromJson(o);
            }
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, decode(o.get(key)));
            }
            return map;
        }
        return j;
    }
}
