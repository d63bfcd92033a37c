// Stand-in for Transferee's page indicator (com.hitomi.tilibrary, not served): nothing to draw here.
package com.hitomi.tilibrary.b.a;

public class b {
}
