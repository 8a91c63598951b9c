package arc.utils;

import java.util.Collection;
import java.util.Iterator;

public class StringUtil {

    /**
     * True when the string is not null and not empty.
     */
    public static boolean hasValue(String s) {
        return s != null && !s.isEmpty();
    }

    public static boolean isEmptyOrNull(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isEmptyOrNullOrWhitespace(String s) {
        return s == null || s.isBlank();
    }

    /**
     * True when s is not null and starts with the prefix.
     */
    public static boolean startsWith(String s, String prefix) {
        return s != null && s.startsWith(prefix);
    }

    /**
     * The length of the string; 0 for null.
     */
    public static int length(String s) {
        return s == null ? 0 : s.length();
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean equals(String a, String b) {
        return (a == null) ? b == null : a.equals(b);
    }

    /**
     * Joins the values' text with the separator (none when null); null values are left out when
     * excludeNulls, else written as "null".
     */
    public static String join(Iterator<?> it, String separator, boolean excludeNulls) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        while (it.hasNext()) {
            Object o = it.next();
            if (o == null && excludeNulls) {
                continue;
            }
            if (!first && separator != null) {
                sb.append(separator);
            }
            sb.append(o);
            first = false;
        }
        return sb.toString();
    }

    /**
     * Escapes each single quote with a backslash, for use inside a quoted xpath value.
     */
    public static String escapeSingleQuotes(String s) {
        return (s == null) ? null : s.replace("'", "\\'");
    }

    /**
     * Equality ignoring case; two nulls are equal.
     */
    public static boolean equalsIgnoreCase(String a, String b) {
        return (a == null) ? b == null : a.equalsIgnoreCase(b);
    }

    /**
     * Joins the values with the separator; null gives null.
     */
    public static String concat(Collection<String> values, String separator) {
        return (values == null) ? null : String.join(separator, values);
    }
}
