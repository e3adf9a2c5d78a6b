/*
 * Helpers that treat null like an empty collection, for emptiness checks, for joining a list into
 * a string and for splitting a string into a list. Every method is static synchronized, so
 * concurrent calls take turns on the class lock.
 */
package hk.braderix.m6.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class CollectionUtils {

    public static synchronized boolean isListEmpty(List list) {
        return list == null || list.isEmpty();
    }

    public static synchronized boolean isMapEmpty(Map map) {
        return map == null || map.isEmpty();
    }

    public static synchronized String joinList(List list) {
        return joinWithSeparator(list, ",");
    }

    /**
     * Joins elements with toString, so elements must be non-null: [a, b, c] with "," gives
     * "a,b,c". A null or empty list gives "".
     */
    public static synchronized String joinWithSeparator(List list, String separator) {
        StringBuffer sb = new StringBuffer();
        if (!isListEmpty(list)) {
            boolean first = true;
            for (Object o: list) {
                if (first) {
                    sb.append(o.toString());
                    first = false;
                } else {
                    sb.append(separator + o.toString());
                }
            }
        }
        return sb.toString();
    }

    public static synchronized List<String> splitCommaList(String text) {
        return splitToList(text, ",");
    }

    public static synchronized List<String> splitToList(String text, String separator) {
        List<String> resultList = new ArrayList<>();
        if (!StringUtils.isEmpty(text)) {
            // All spaces are removed first, even inside tokens, and the separator is a regex for
            // String.split. Empty tokens are then skipped: " a, ,b,," becomes "a,,b,," and yields
            // [a, b].
            text = text.replaceAll(" ", "");
            String[] array = text.split(separator);
            for (int i = 0; i < array.length; i++) {
                String str = array[i];
                if (!StringUtils.isEmpty(str)) {
                    resultList.add(str);
                }
            }
        }

        return resultList;
    }  
    
}
