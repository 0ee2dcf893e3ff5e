// Stand-in for the host app's shared constants library (not part of this project).
package com.solid.common;

public class Common {
    // The broadcast action that the host app sends when it comes to the top.
    public static final String c = "com.solid.common.Common.c";
}
