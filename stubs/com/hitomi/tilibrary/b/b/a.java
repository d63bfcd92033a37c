// Stand-in for Transferee's progress indicator (com.hitomi.tilibrary, not served): nothing to draw here.
package com.hitomi.tilibrary.b.b;

public class a {
}
