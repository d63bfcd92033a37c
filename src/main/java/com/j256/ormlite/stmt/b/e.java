/*
 * Renders the IS NULL test for a column: it passes null as the value to the parent constructor,
 * appends no argument, and writes only the operator text.
 */
package com.j256.ormlite.stmt.b;

import com.j256.ormlite.stmt.a_2;

import java.sql.SQLException;
import java.util.List;

public class e extends a {
    public e(String str, com.j256.ormlite.field.g fieldType) throws SQLException {
        super(str, fieldType, null, true);
    }

    // takes no value, so nothing is appended
    @Override
    public void a(com.j256.ormlite.a.c db, StringBuilder sb, List<a_2> list) {
    }

    @Override
    public void a(StringBuilder sb) {
        // The trailing space keeps the operator apart from whatever text is appended next.
        sb.append("IS NULL ");
    }
}
