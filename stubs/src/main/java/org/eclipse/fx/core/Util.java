/*
 * Stand-in for org.eclipse.fx.core.Util of e(fx)clipse (at.bestsolution.eclipse:org.eclipse.fx.core
 * 2.2.0). The 2.2.0 class lacks createRepeatedString, which a newer release has; this class
 * replaces the library's on the compile path and provides the only member the project calls. For
 * it to take effect at run time the project's classes must come before the e(fx)clipse jar.
 */
package org.eclipse.fx.core;

/**
 * General helpers.
 */
public class Util {

    /**
     * @return a string of count times the character, empty when count is 0 or less
     */
    public static String createRepeatedString(char c, int count) {
        if (count <= 0) {
            return "";
        }
        return String.valueOf(c).repeat(count);
    }
}
