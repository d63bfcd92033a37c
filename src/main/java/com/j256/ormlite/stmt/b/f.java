/*
 * Joins clauses into one parenthesised group, writing the separator string e between neighbours.
 * The first constructor takes one clause and leaves the second to be attached later through a(c).
 * The array constructor fills a and b from the first two entries and renders the rest from index
 * d. For example, clauses {x, y, z} with "AND" render as "(" x "AND " y "AND " z ") ".
 */
package com.j256.ormlite.stmt.b;

import com.j256.ormlite.stmt.a_2;

import java.sql.SQLException;
import java.util.List;

public class f implements c, g {
    private final c a;
    private c b;
    private final String e;
    private final c[] c;
    // index in c of the first clause not already held in a or b
    private final int d;

    public f(c clause, String str) {
        this.a = clause;
        this.b = null;
        this.c = null;
        this.d = 0;
        this.e = str;
    }

    /**
     * The array must hold at least one clause, because index 0 is read unconditionally; with one
     * clause d becomes 1 and the loop adds nothing.
     */
    public f(c[] clauses, String str) {
        this.a = clauses[0];
        if (clauses.length < 2) {
            this.b = null;
            this.d = clauses.length;
        } else {
            this.b = clauses[1];
            this.d = 2;
        }
        this.c = clauses;
        this.e = str;
    }

    @Override
    public void a(com.j256.ormlite.a.c db, String str, StringBuilder stringBuilder, List<a_2> list) throws SQLException {
        stringBuilder.append("(");
        this.a.a(db, str, stringBuilder, list);
        // With the one-clause constructor b stays null until a(c) is called, so the group renders
        // just "(" a ") ".
        if (this.b != null) {
            stringBuilder.append(this.e).append(' ');
            this.b.a(db, str, stringBuilder, list);
        }
        if (this.c != null) {
            // The loop starts at d, so entries already rendered through a and b are not written
            // twice.
            for (int i = this.d; i < this.c.length; i++) {
                stringBuilder.append(this.e).append(' ');
                this.c[i].a(db, str, stringBuilder, list);
            }
        }
        stringBuilder.append(") ");
    }

    @Override
    public void a(c clause) {
        this.b = clause;
    }
}
