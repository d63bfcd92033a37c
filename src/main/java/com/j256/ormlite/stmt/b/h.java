/*
 * Immutable holder of a string and a flag, returned unchanged by a() and b().
 */
package com.j256.ormlite.stmt.b;

public class h {
    private final String a;
    private final boolean b;

    public h(String str, boolean flag) {
        this.a = str;
        this.b = flag;
    }

    public String a() {
        return this.a;
    }

    public boolean b() {
        return this.b;
    }
}
