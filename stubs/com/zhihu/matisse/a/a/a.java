// Stand-in for Matisse's Glide image engine (com.zhihu.matisse, not served); the system picker draws its own.
package com.zhihu.matisse.a.a;

public class a {
}
