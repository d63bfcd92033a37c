// Stands in for LeanCloud's SDK: a query over the objects of the local store.
package com.avos.avoscloud;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class AVQuery<T extends AVObject> {
    private interface Condition {
        boolean test(AVObject object) throws AVException;
    }

    /** The class searched; every class when null. */
    protected String className;
    private final List<Condition> conditions = new ArrayList<>();
    private List<AVQuery<T>> alternatives;
    private final List<String> includes = new ArrayList<>();
    /** Sort keys, the first one first; a descending key starts with "-". */
    private final List<String> orders = new ArrayList<>();
    /**
     * -1 means no limit, so find returns every match; LeanCloud applies a default limit of 100
     * when none is set.
     */
    private int limit = -1;
    private int skip;

    public AVQuery(String className) {
        this.className = className;
    }

    /** Objects that match any of the queries (and the conditions added to the result). */
    public static <T extends AVObject> AVQuery<T> or(List<AVQuery<T>> queries) {
        AVQuery<T> query = new AVQuery<>(queries.get(0).className);
        query.alternatives = new ArrayList<>(queries);
        return query;
    }

    public AVQuery<T> whereEqualTo(final String key, final Object value) {
        conditions.add(new Condition() {
            public boolean test(AVObject o) {
                return same(o.value(key), value);
            }
        });
        return this;
    }

    public AVQuery<T> whereNotEqualTo(final String key, final Object value) {
        conditions.add(new Condition() {
            public boolean test(AVObject o) {
                return !same(o.value(key), value);
            }
        });
        return this;
    }

    public AVQuery<T> whereLessThan(String key, Object value) {
        return compared(key, value, -1, false);
    }

    public AVQuery<T> whereLessThanOrEqualTo(String key, Object value) {
        return compared(key, value, -1, true);
    }

    public AVQuery<T> whereGreaterThan(String key, Object value) {
        return compared(key, value, 1, false);
    }

    private AVQuery<T> compared(final String key, final Object value, final int sign, final boolean orEqual) {
        conditions.add(new Condition() {
            public boolean test(AVObject o) {
                Integer c = compare(o.value(key), value);
                return c != null && (Integer.signum(c) == sign || orEqual && c == 0);
            }
        });
        return this;
    }

    /** String fields that hold the substring. */
    public AVQuery<T> whereContains(final String key, final String substring) {
        conditions.add(new Condition() {
            public boolean test(AVObject o) {
                Object v = o.value(key);
                return v instanceof String && ((String) v).contains(substring);
            }
        });
        return this;
    }

    /** Pointers at key to an object that the other query finds. */
    public AVQuery<T> whereMatchesQuery(final String key, final AVQuery<?> query) {
        conditions.add(new Condition() {
            public boolean test(AVObject o) throws AVException {
                Object v = o.value(key);
                if (v instanceof AVObject) {
                    for (AVObject found : query.find()) {
                        if (same(v, found)) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });
        return this;
    }

    public AVQuery<T> include(String key) {
        includes.add(key);
        return this;
    }

    public AVQuery<T> orderByAscending(String key) {
        orders.clear();
        return addAscendingOrder(key);
    }

    public AVQuery<T> orderByDescending(String key) {
        orders.clear();
        orders.add("-" + key);
        return this;
    }

    /** A further ascending key, for objects equal in the keys before it. */
    public AVQuery<T> addAscendingOrder(String key) {
        orders.add(key);
        return this;
    }

    public AVQuery<T> limit(int limit) {
        this.limit = limit;
        return this;
    }

    public AVQuery<T> skip(int skip) {
        this.skip = skip;
        return this;
    }

    protected boolean matches(AVObject object) throws AVException {
        for (Condition condition : conditions) {
            if (!condition.test(object)) {
                return false;
            }
        }
        if (alternatives == null) {
            return true;
        }
        for (AVQuery<T> alternative : alternatives) {
            if (alternative.matches(object)) {
                return true;
            }
        }
        return false;
    }

    /** The string fields of an object, one a line. */
    protected static String text(AVObject object) {
        StringBuilder text = new StringBuilder();
        for (Object v : object.values()) {
            if (v instanceof String) {
                text.append((String) v).append('\n');
            }
        }
        return text.toString();
    }

    private List<AVObject> matching() throws AVException {
        List<AVObject> found = new ArrayList<>();
        try {
            for (JSONObject row : LocalStore.rows(className)) {
                AVObject object = AVObject.fromRow(row);
                if (matches(object)) {
                    found.add(object);
                }
            }
        } catch (JSONException e) {
            throw new AVException(e);
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    public List<T> find() throws AVException {
        List<AVObject> found = matching();
        Collections.sort(found, new Comparator<AVObject>() {
            public int compare(AVObject a, AVObject b) {
                for (String order : orders) {
                    boolean descending = order.startsWith("-");
                    String key = descending ? order.substring(1) : order;
                    Object x = a.value(key);
                    Object y = b.value(key);
                    Integer c = x == null || y == null ? Integer.valueOf((x == null ? 0 : 1) - (y == null ? 0 : 1)) : AVQuery.compare(x, y);
                    int result = c == null ? 0 : c;
                    if (result != 0) {
                        return descending ? -result : result;
                    }
                }
                return 0;
            }
        });
        int from = Math.min(skip, found.size());
        int to = limit < 0 ? found.size() : Math.min(found.size(), from + limit);
        List<AVObject> page = new ArrayList<>(found.subList(from, to));
        try {
            for (String path : includes) {
                AVObject.include(page, path);
            }
        } catch (JSONException e) {
            throw new AVException(e);
        }
        return (List<T>) page;
    }

    /**
     * Queries on the calling thread and posts only the callback, where LeanCloud runs the query on
     * a background thread; countInBackground does the same.
     */
    public void findInBackground(final FindCallback<T> callback) {
        List<T> found = null;
        AVException error = null;
        try {
            found = find();
        } catch (AVException e) {
            error = e;
        }
        final List<T> result = found;
        final AVException e = error;
        AVOSCloud.post(new Runnable() {
            public void run() {
                callback.done(result, e);
            }
        });
    }

    /** The number of matching objects, whatever the limit and skip. */
    public int count() throws AVException {
        return matching().size();
    }

    public void countInBackground(final CountCallback callback) {
        int found = 0;
        AVException error = null;
        try {
            found = count();
        } catch (AVException e) {
            error = e;
        }
        final int result = found;
        final AVException e = error;
        AVOSCloud.post(new Runnable() {
            public void run() {
                callback.done(result, e);
            }
        });
    }

    static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        } else if (a instanceof AVObject && b instanceof AVObject) {
            AVObject x = (AVObject) a;
            AVObject y = (AVObject) b;
            return x.getClassName().equals(y.getClassName()) && x.getObjectId() != null
                    && x.getObjectId().equals(y.getObjectId());
        }
        Integer c = compare(a, b);
        return c != null ? c == 0 : a.equals(b);
    }

    /** Order of two numbers, dates (also against milliseconds) or strings; null if they don't compare. */
    static Integer compare(Object a, Object b) {
        if (a instanceof Date) {
            a = ((Date) a).getTime();
        }
        if (b instanceof Date) {
            b = ((Date) b).getTime();
        }
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        } else if (a instanceof String && b instanceof String) {
            return ((String) a).compareTo((String) b);
        }
        return null;
    }
}
