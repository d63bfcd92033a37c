/*
 * Clause that can receive one further clause after it is built.
 */
package com.j256.ormlite.stmt.b;

public interface g extends c {
    void a(c clause);
}
