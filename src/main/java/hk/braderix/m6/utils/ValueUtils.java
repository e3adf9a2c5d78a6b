/*
 * Small string helpers for placeholder substitution and for number parsing that returns null
 * instead of throwing.
 */
package hk.braderix.m6.utils;

import org.apache.commons.lang3.StringUtils;

public abstract class ValueUtils {

    /**
     * Replaces every "#1#", so "Page #1#" with "5" gives "Page 5"; a blank src is returned
     * unchanged.
     */
    public synchronized static String replacePlaceholder(String src, String value) {
        if (StringUtils.isBlank(value)) {
            value = "";
        }
        String result = src;
        if (StringUtils.isNotBlank(result)) {
            result = result.replace("#1#", value);
        }
        return result;
    }

    public static Integer parseIntOrNull(String n) {
        try {
            // Null, non-numeric or out-of-range input such as "2147483648" gives null.
            return Integer.parseInt(n);
        } catch (Exception ex) {
            return null;
        }
    }

    public static Long parseLongOrNull(String n) {
        try {
            return Long.parseLong(n);
        } catch (Exception ex) {
            return null;
        }
    }
}
