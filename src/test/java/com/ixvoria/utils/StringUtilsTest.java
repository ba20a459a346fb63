/*
 * Unit tests of the StringUtils date, region-code, duration and authority helpers, and of
 * CrcUtils. The date tests expect a +08:00 offset and expect the BeanUtils mapper to write dates
 * in the ISO form StringUtils produces.
 */
package com.ixvoria.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ixvoria.base.bean.ErrorMessage;
import com.ixvoria.base.config.Constants;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void isoDatesRoundTripInTheMapperForm() throws Exception {
        Date date = StringUtils.getDateFromIsoString("2020-01-05T13:04:05.123+08:00");
        // The +08:00 offset is applied, so the instant is eight hours before the same wall-clock
        // time in UTC.
        assertEquals(1578200645123L, date.getTime());
        assertEquals("2020-01-05T13:04:05.123+08:00", StringUtils.getIsoDateTimeString(date));
        assertEquals(BeanUtils.objMap.writeValueAsString(date), "\"" + StringUtils.getIsoDateTimeString(date) + "\"");
        // The expected instant is that day's midnight at +08:00.
        assertEquals(1578153600000L, StringUtils.getDateFromDayString("2020-01-05").getTime());
    }

    @Test
    public void badDatesGiveTimeFormatError() {
        // A date without a time, a word and null all fail with ERR_INVALID_TIME_FORMAT rather than
        // some other exception.
        for (String bad : new String[]{"2020-01-05", "yesterday", null}) {
            try {
                StringUtils.getDateFromIsoString(bad);
                fail(bad);
            } catch (ErrorMessage e) {
                assertEquals(ErrorMessage.ERR_INVALID_TIME_FORMAT, e.getStatusCode());
            }
        }
        try {
            // Month 13 and day 45 are rejected, not rolled over into later days.
            StringUtils.getDateFromDayString("2020-13-45");
            fail();
        } catch (ErrorMessage e) {
            assertEquals(ErrorMessage.ERR_INVALID_TIME_FORMAT, e.getStatusCode());
        }
    }

    @Test
    public void regionCodeLevels() {
        // Levels 0 to 3 use code prefixes of 2, 4, 6 and 9 characters.
        assertEquals(2, StringUtils.getRegionLevelLength(0));
        assertEquals(4, StringUtils.getRegionLevelLength(1));
        assertEquals(6, StringUtils.getRegionLevelLength(2));
        assertEquals(9, StringUtils.getRegionLevelLength(3));
        assertEquals(0, StringUtils.getRegionLevel("110000"));
        assertEquals(1, StringUtils.getRegionLevel("110100"));
        assertEquals(2, StringUtils.getRegionLevel("110101"));
        // The level comes from the last non-zero part, so "110001" is level 2 although its middle
        // pair is 00.
        assertEquals(2, StringUtils.getRegionLevel("110001"));
        assertEquals(3, StringUtils.getRegionLevel("110101001"));
    }

    @Test
    public void durationStringsPerType() {
        Date date = StringUtils.getDateFromIsoString("2020-01-05T13:04:05.000+08:00");
        assertEquals("2020-01-05", StringUtils.getDurationStr(Constants.STATISTICS_DURATION_TYPE_DAY, date));
        assertEquals("2020-01", StringUtils.getDurationStr(Constants.STATISTICS_DURATION_TYPE_MONTH, date));
        assertEquals("2020", StringUtils.getDurationStr(Constants.STATISTICS_DURATION_TYPE_YEAR, date));
        // One hour earlier falls in the same week, so both give the same string; the week format
        // itself is not fixed here.
        String week = StringUtils.getDurationStr(Constants.STATISTICS_DURATION_TYPE_WEEK, date);
        assertEquals(week, StringUtils.getDurationStr(Constants.STATISTICS_DURATION_TYPE_WEEK,
                StringUtils.getDiffDate(date, Calendar.HOUR_OF_DAY, -1)));
        // An unknown type such as 9 gives an empty string, not an exception.
        assertEquals("", StringUtils.getDurationStr(9, date));
    }

    @Test
    public void authoritiesOfPreAuthorizeExpressions() {
        // Quoted arguments of hasAuthority and hasAnyAuthority come back in order, and an
        // expression without them gives an empty list.
        assertEquals(Collections.singletonList("ACC:ROL:C"), StringUtils.extractAuthorities("hasAuthority('ACC:ROL:C')"));
        assertEquals(Arrays.asList("A:B:R", "A:B:U"), StringUtils.extractAuthorities("hasAnyAuthority('A:B:R','A:B:U')"));
        assertEquals(Collections.emptyList(), StringUtils.extractAuthorities("isAuthenticated()"));
    }

    @Test
    public void modbusCrcOfAKnownFrame() {
        byte[] frame = {0x01, 0x03, 0x00, 0x00, 0x00, 0x0A, (byte) 0xC5, (byte) 0xCD};
        // Over the first six bytes the CRC is 0xCDC5, whose low and high bytes are the last two
        // array bytes in that order; over all eight bytes it is 0.
        assertEquals(0xCDC5, CrcUtils.calcModbusCrc(frame, 0, 6));
        assertEquals(0, CrcUtils.calcModbusCrc(frame, 0, frame.length));
    }
}
