/*
 * Static helpers that turn strings to and from numbers, lists, dates and times of day, check phone
 * and email text, mask phone numbers, pull addresses out of recipient lists and escape text for
 * JSON. Most parsers swallow their exceptions and return a fallback. The fallbacks differ from
 * method to method (null, 0, 0.0, -1, an empty string or the input itself), so check each one
 * before swapping one call for another.
 */
package cloud.melvono.api.util;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class ConvertUtil {
    public static Integer StringToInteger(Object value) {
        Integer result = null;
        // Only null or an empty String gives null here; text with spaces, such as " 5", fails
        // parseInt and also gives null.
        if (value == null || value.equals("")) return result;
        try {
            result = Integer.parseInt(value.toString());
        } catch (Exception ex) {
        }
        return result;
    }

    public static boolean isPhone(String phone) {
        String regex = "^[0-9\\-\\+]+";
        // The whole string must consist of digits, hyphens and plus signs, so "+86-10" passes and
        // a number containing a space fails; a null argument throws.
        return phone.matches(regex) ? true : false;
    }

    public static boolean isEmail(String str) {
        if (str == null || "".equals(str))
            return false;
        else {
            Pattern p = java.util.regex.Pattern
                    .compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
            java.util.regex.Matcher m = p.matcher(str);
            return m.matches();
        }
    }

    public static List<String> StringToList(String value) {
        String[] vs = value.split(",");
        List<String> vs_ = new ArrayList<String>();
        // Empty pieces are dropped but the rest are not trimmed, e.g. "a,,b" gives [a, b] and "a,
        // b" gives [a, " b"].
        for (String v : vs) if (!v.equals("")) vs_.add(v);
        return vs_;
    }

    public static String StringArrayToString(Object[] vs) {
        return StringArrayToString(vs, true);
    }

    /**
     * With closed set the result is wrapped in commas, for example [1,2] becomes ",1,2,". Null or
     * empty elements are left out, with no comma of their own.
     */
    public static String StringArrayToString(Object[] vs, Boolean closed) {
        if (vs == null) return "";
        StringBuffer sb = new StringBuffer();
        if(closed) sb.append(",");
        for (int i = 0; i < vs.length; i++) {
            Object v = vs[i];
            if (v != null && !v.toString().equals("")) {
                sb.append(v);
                if (i < vs.length - 1) sb.append(",");
            }
        }
        // Drops the comma left after the last kept element when trailing elements were skipped,
        // e.g. [1, null] with closed set builds ",1," and then ",1" before the closing comma. The
        // length test keeps the opening comma, so an array with no kept elements gives ",," when
        // closed and "" otherwise.
        if (sb.length() > (closed ? 1 : 0) && sb.charAt(sb.length() - 1) == ',') sb.setLength(sb.length() - 1);
        if(closed) sb.append(",");
        return sb.toString();
    }

    public static List<Integer> StringToIntegerList(String value) {
        List<Integer> vs = new ArrayList<Integer>();
        if (value == null) return vs;
        String[] vs_ = value.split(",");
        if (vs_ == null || vs_.length == 0) return vs;
        for (int i = 0; i < vs_.length; i++) {
            try {
                // Pieces that do not parse are skipped, so "1,x,3" gives [1, 3] and list positions
                // no longer match the input.
                vs.add(Integer.parseInt(vs_[i]));
            } catch (Exception ex) {
            }
        }
        return vs;
    }

    public static String StringToTime(String value, String pattern) {
        Integer v = StringToInteger(value);
        // Digit-only text is taken as seconds of the day and formatted; any other text comes back
        // unchanged.
        if (v != null) return IntegerToTime(v, pattern);
        return value;
    }

    public static String IntegerToTime(Integer value, String pattern) {
        if (value == null) value = 0;
        String result = value.toString();
        SimpleDateFormat sdf;
        if (value != null) {
            if (pattern == null || pattern.equals("")) pattern = "HH:mm:ss";
            Date date = new Date();
            // Seconds are split into hours, minutes and seconds on today's date, e.g. 3725 gives
            // 1, 2 and 5, so 01:02:05 with the default pattern. From 86400 up the hours pass 24
            // and roll into the next day, so 90000 shows as 01:00:00.
            date.setHours(value / 60 / 60);
            date.setMinutes(value / 60 % 60);
            date.setSeconds(value % 60);
            sdf = new SimpleDateFormat(pattern);
            result = sdf.format(date);
        }
        return result;
    }

    public static Integer TimetoInteger(String value) {
        String[] vs = value.split(":");
        Integer result = 0;
        // Reverses IntegerToTime, e.g. "01:02:05" gives 3725; a part that is not an integer makes
        // StringToInteger return null, and unboxing it throws NullPointerException.
        if (vs.length > 0) result += StringToInteger(vs[0]) * 60 * 60;
        if (vs.length > 1) result += StringToInteger(vs[1]) * 60;
        if (vs.length > 2) result += StringToInteger(vs[2]);
        return result;
    }

    public static Date StringToDateTime(String value) {
        return StringToDateTime(value, null);
    }

    public static Date StringToDateTime(String value, String pattern) {
        if (value == null) return null;
        try {
            if (pattern != null) return new SimpleDateFormat(pattern).parse(value);
            // Without a pattern, the length picks the format: text longer than ten characters must
            // carry a time part, and text of ten or fewer is read as a date at midnight. Any parse
            // failure gives null.
            if (value.length() > 10)
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value);
            else
                return new SimpleDateFormat("yyyy-MM-dd").parse(value);
        } catch (Exception ex) {
            return null;
        }
    }

    public static Date StringToDate(String value) {
        if (value == null) return null;
        try {
            if (value.length() > 10)
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(value);
            else
                return new SimpleDateFormat("yyyy-MM-dd").parse(value);
        } catch (Exception ex) {
            return null;
        }
    }

    public static String DataToString(Date date) {
        return DataToString(date, "yyyy-MM-dd");
    }

    public static String DataToString(Date date, String pattern) {
        if (date == null) return "";
        return new SimpleDateFormat(pattern).format(date);
    }

    public static String StringToString(String value) {
        // Only an exactly empty string becomes null; whitespace-only text is trimmed to an empty
        // string instead.
        if (value != null && value.equals("")) return null;
        return value != null ? value.trim() : value;
    }

    public static String UricodeToString(String value) {
        try {
            // Percent escapes are decoded and plus signs become spaces; on any exception,
            // including null input, the value is returned as given.
            value = URLDecoder.decode(value, "utf8");
        } catch (Exception ex) {
        }
        return value;
    }

    public static int StringToInt(String value) {
        // Blank or unparsable text gives -1, so a real -1 cannot be told apart; the blank test
        // trims but parseInt does not, so " 5" also gives -1.
        if (value == null || value.trim().equals("")) return -1;
        try {
            return Integer.parseInt(value);
        } catch (Exception ex) {
            return -1;
        }
    }

    public static Double StringToDouble(Object value) {
        // Blank input gives 0.0 while unparsable input gives null, so callers must handle both.
        if (value == null || value.toString().trim().equals("")) return 0.0;
        try {
            return Double.parseDouble(value.toString());
        } catch (Exception ex) {
            return null;
        }
    }

    // 隐藏手机号倒数第2至4位，保留最后一位
    public static String HideTelephone(String value) {
        String secret = "";
        if (value == null || value.equals("")) return secret;
        if (value.length() > 4)
            secret = value.substring(0, value.length() - 4) + "***" + value.substring(value.length() - 1);
        else
            secret = "****";
        return secret;
    }

    public static String ParseMobileOrEmail(String value) {
        if (value == null) return "";
        StringBuffer sb = new StringBuffer();
        // Each semicolon-separated item gives the text between < and > (or to the end if > is
        // missing), or the whole item when there is no <. Every result is followed by a comma,
        // e.g. "X <a@h>;b@h" gives "a@h,b@h,".
        for (String item : value.split(";")) {
            int l = item.indexOf("<");
            if (l == -1) sb.append(item + ",");
            else {
                int r = item.indexOf(">");
                if (r == -1) r = item.length();
                sb.append(item.substring(l + 1, r) + ",");
            }
        }
        return sb.toString();
    }

    public static String ObjectToJson(Object value) {
        if (value == null) return "";
        // Escapes quotes, backslashes, slashes and the listed control characters but adds no
        // surrounding quotes; any other control character passes through unchanged.
        String str = value.toString();
        StringBuffer ret = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '\b':
                    ret.append("\\b");
                    break;
                case '\n':
                    ret.append("\\n");
                    break;
                case '\t':
                    ret.append("\\t");
                    break;
                case '\f':
                    ret.append("\\f");
                    break;
                case '\r':
                    ret.append("\\r");
                    break;
                case '"':
                    ret.append("\\\"");
                    break;
                case '/':
                    ret.append("\\/");
                    break;
                case '\\':
                    ret.append("\\\\");
                    break;
                default:
                    ret.append(c);
            }
        }
        return ret.toString();
    }
}
