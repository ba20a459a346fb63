/*
 * Static string helpers built on the shared BeanUtils.objMap mapper and on Constants. They cover
 * first-letter case, JSON writing with optional views, upper-case hex, pulling quoted authorities
 * out of expressions, and strict date parsing and formatting fixed to GMT+8. They also give
 * statistics period labels and region code levels derived from the digit widths in
 * Constants.REGION_CODE_NUMBERS. Date formats are built anew on each call through getFormat.
 */
package com.ixvoria.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.ixvoria.base.bean.ErrorMessage;
import com.ixvoria.base.config.Constants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String, JSON and date helpers. Dates use the ISO form and the GMT+8 zone of
 * {@link BeanUtils.LwObjectMapper}.
 */
public class StringUtils {

    /**
     * The XXX part writes the offset with a colon, e.g. +08:00.
     */
    public static final String ISO_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    public static final String DAY_FORMAT = "yyyy-MM-dd";
    /**
     * This is a fixed offset with no daylight saving, so every formatted day boundary falls at
     * midnight GMT+8.
     */
    public static final TimeZone TIME_ZONE = TimeZone.getTimeZone("GMT+8");

    /**
     * Captures the text between a pair of single quotes. An unpaired quote yields no match.
     */
    private static final Pattern AUTHORITY_PATTERN = Pattern.compile("'([^']*)'");

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * Only the first character changes: "abc" gives "Abc". Null and "" are returned as they are.
     */
    public static String capitalize(String str) {
        if (isEmpty(str)) {
            return str;
        }
        return Character.toUpperCase(str.charAt(0)) + str.substring(1);
    }

    public static String uncapitalize(String str) {
        if (isEmpty(str)) {
            return str;
        }
        return Character.toLowerCase(str.charAt(0)) + str.substring(1);
    }

    /**
     * Jackson's processing error is turned into ErrorMessage with the JSON parse code and the
     * original message.
     */
    public static String objToJson(Object obj) throws ErrorMessage {
        try {
            return BeanUtils.objMap.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw new ErrorMessage(ErrorMessage.ERR_PARSE_JSON, e.getMessage());
        }
    }

    /**
     * Writes through the given Jackson view, so properties tied to other views are left out.
     */
    public static String objToJson(Class<?> view, Object obj) throws ErrorMessage {
        try {
            return BeanUtils.objMap.writerWithView(view).writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw new ErrorMessage(ErrorMessage.ERR_PARSE_JSON, e.getMessage());
        }
    }

    /**
     * Masking with 0xff makes negative bytes print as two hex digits, e.g. {0x0A, (byte) 0xFF}
     * gives "0AFF".
     */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02X", b & 0xff));
        }
        return builder.toString();
    }

    /**
     * The quoted authorities of a PreAuthorize expression, e.g. "hasAnyAuthority('A:B:R','A:B:U')"
     * gives [A:B:R, A:B:U].
     */
    public static List<String> extractAuthorities(String expression) {
        List<String> authorities = new ArrayList<>();
        if (expression != null) {
            Matcher matcher = AUTHORITY_PATTERN.matcher(expression);
            while (matcher.find()) {
                authorities.add(matcher.group(1));
            }
        }
        return authorities;
    }

    /**
     * A new SimpleDateFormat is made per call because instances of that class are not safe to
     * share across threads.
     */
    private static SimpleDateFormat getFormat(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TIME_ZONE);
        // Non-lenient parsing rejects out-of-range fields such as "2020-02-30" instead of rolling
        // them into March.
        format.setLenient(false);
        return format;
    }

    private static Date parse(String pattern, String str) throws ErrorMessage {
        try {
            return getFormat(pattern).parse(str);
        } catch (ParseException | NullPointerException e) {
            throw new ErrorMessage(ErrorMessage.ERR_INVALID_TIME_FORMAT, str);
        }
    }

    public static Date getDateFromIsoString(String str) throws ErrorMessage {
        return parse(ISO_DATE_TIME_FORMAT, str);
    }

    public static Date getDateFromDayString(String str) throws ErrorMessage {
        return parse(DAY_FORMAT, str);
    }

    /**
     * For example, midnight GMT+8 on 5 January 2020 formats as "2020-01-05T00:00:00.000+08:00".
     */
    public static String getIsoDateTimeString(Date date) {
        return getFormat(ISO_DATE_TIME_FORMAT).format(date);
    }

    /**
     * The calendar works in GMT+8, so adding days or months follows that zone's calendar. Passing
     * Calendar.DAY_OF_MONTH with -1 gives the same time one day earlier.
     */
    public static Date getDiffDate(Date date, int calendarField, int amount) {
        Calendar calendar = Calendar.getInstance(TIME_ZONE);
        calendar.setTime(date);
        calendar.add(calendarField, amount);
        return calendar.getTime();
    }

    /**
     * The period of the date for a Constants.STATISTICS_DURATION_TYPE_*: "2020-01-05" for a day,
     * "2020-01" for a month, "2020" for a year, "2020-W02" for a week; "" for an unknown type.
     */
    public static String getDurationStr(int durationType, Date date) {
        switch (durationType) {
            case Constants.STATISTICS_DURATION_TYPE_DAY:
                return getFormat(DAY_FORMAT).format(date);
            case Constants.STATISTICS_DURATION_TYPE_MONTH:
                return getFormat("yyyy-MM").format(date);
            case Constants.STATISTICS_DURATION_TYPE_YEAR:
                return getFormat("yyyy").format(date);
            case Constants.STATISTICS_DURATION_TYPE_WEEK:
                // YYYY is the week-based year and ww the week of that year, both following the
                // default locale's week rules. Under a US locale, 2019-12-31 gives "2020-W01".
                return getFormat("YYYY-'W'ww").format(date);
            default:
                return "";
        }
    }

    /**
     * Digits of a region code up to and including the given level.
     */
    public static int getRegionLevelLength(int level) {
        // Adds up the digit widths of levels 0 through level. A level past the end of the array
        // gives the full code length. With widths {2, 2, 2}, level 1 gives 4.
        int length = 0;
        for (int i = 0; i <= level && i < Constants.REGION_CODE_NUMBERS.length; i++) {
            length += Constants.REGION_CODE_NUMBERS[i];
        }
        return length;
    }

    /**
     * The deepest level whose digits are not all zero: "110000" gives 0, "110100" 1, "110101" 2.
     */
    public static int getRegionLevel(String code) {
        // Level 0 is never tested, so a code whose digits are all zero still gives 0.
        int level = 0;
        for (int i = 1; i < Constants.REGION_CODE_NUMBERS.length; i++) {
            int start = getRegionLevelLength(i - 1);
            // A code shorter than the full width stops the scan at its end, and the last part is
            // cut to the characters present.
            if (start >= code.length()) {
                break;
            }
            String part = code.substring(start, Math.min(code.length(), getRegionLevelLength(i)));
            // A non-zero part raises the level even when an earlier part was all zeros. In
            // "110101" the parts after the first are "01" and "01", giving 1 and then 2.
            if (!part.matches("0*")) {
                level = i;
            }
        }
        return level;
    }
}
