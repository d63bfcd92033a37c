/*
 * Subtype of c that declares no members of its own.
 */
package com.j256.ormlite.stmt.b;

interface d extends c {
}
