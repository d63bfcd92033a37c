/*
 * Column clause whose operator text is fixed at construction; a(StringBuilder) writes it followed
 * by one space, so "<>" becomes "<> ".
 */
package com.j256.ormlite.stmt.b;

import java.sql.SQLException;

public class i extends a {
    private final String c;

    public i(String str, com.j256.ormlite.field.g fieldType, Object obj, String operator) throws SQLException {
        super(str, fieldType, obj, true);
        this.c = operator;
    }

    @Override
    public void a(StringBuilder stringBuilder) {
        stringBuilder.append(this.c).append(' ');
    }
}
