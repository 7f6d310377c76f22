package com.taobao.txc.common.util.string;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

/**
 * String helpers of the client.
 */
public class TxcString {

    /**
     * The text between the first head and the next tail after it; null if either is missing.
     */
    public static String getBetween(String s, String head, String tail) {
        if (s == null) {
            return null;
        }
        int start = s.indexOf(head);
        if (start < 0) {
            return null;
        }
        start += head.length();
        // The tail is searched after the head, so both may be the same text, e.g.
        // getBetween("[a]", "[", "]") gives "a".
        int end = s.indexOf(tail, start);
        if (end < 0) {
            return null;
        }
        return s.substring(start, end);
    }

    /**
     * s without its first head...tail (both included); s itself if there is none.
     */
    public static String removeBetweenWithSplitor(String s, String head, String tail) {
        if (s == null) {
            return null;
        }
        int start = s.indexOf(head);
        if (start < 0) {
            return s;
        }
        int end = s.indexOf(tail, start + head.length());
        if (end < 0) {
            return s;
        }
        return s.substring(0, start) + s.substring(end + tail.length());
    }

    /**
     * The lines of s, trimmed, without blank ones.
     */
    public static List<String> readLineToList(String s) {
        List<String> list = new ArrayList<String>();
        if (s == null) {
            return list;
        }
        // Splits on \n or \r\n; trailing empty lines are dropped by split and blank ones by the
        // check below.
        for (String line : s.split("\r?\n")) {
            line = line.trim();
            if (!line.isEmpty()) {
                list.add(line);
            }
        }
        return list;
    }

    public static String toServerAddressVipDataId(String address) {
        return "com.taobao.txc.vip." + address;
    }

    public static String toServerAddressVipVPCDataId(String address) {
        return "com.taobao.txc.vip.vpc." + address;
    }

    /**
     * Whether table matches one of the comma-separated patterns, where '*' stands for any text.
     */
    public static boolean isMatchTable(String table, String pattern) {
        // pattern must not be null; blank entries between commas are skipped.
        for (String p : pattern.split(",")) {
            p = p.trim();
            if (p.isEmpty()) {
                continue;
            }
            // \Q..\E makes '.', '$' and other regex characters literal; each '*' closes the quote,
            // adds .*, and reopens it. E.g. "t_*" becomes \Qt_\E.*\Q\E and matches t_order.
            String regex = ("\\Q" + p + "\\E").replace("*", "\\E.*\\Q");
            // The whole table name must match, and case counts.
            if (Pattern.matches(regex, table)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The date the given number of days before today, as yyyy-MM-dd.
     */
    public static String getDateBeforeNow(int days) {
        // Uses the default time zone and calendar; a negative count gives a later date.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        // SimpleDateFormat is not thread-safe, so each call makes its own.
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /**
     * A method as "Class.method(ParamType,...)", the same for a method and its proxy's override.
     */
    public static String makeTxcAnnoMethodStr(Method method) {
        StringBuilder sb = new StringBuilder();
        sb.append(method.getDeclaringClass().getName()).append('.').append(method.getName()).append('(');
        Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < types.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(types[i].getName());
        }
        return sb.append(')').toString();
    }
}
