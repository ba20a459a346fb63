/*
 * Tests StatisticsBaseService through DeviceStatisticsService. Increments must land in one row per
 * duration type and current period, and unknown duration types or identities of the wrong type
 * must create nothing.
 */
package com.ixvoria.base.service.statistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ixvoria.base.bean.ErrorMessage;
import com.ixvoria.base.config.Constants;
import com.ixvoria.base.entity.statistics.DeviceStatistics;
import com.ixvoria.example.ExampleTestBase;
import com.ixvoria.utils.ClientUtils;
import com.ixvoria.utils.StringUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class StatisticsBaseServiceTest extends ExampleTestBase {

    @Autowired
    private DeviceStatisticsService service;

    @Test
    public void increasesCountInOneRowPerPeriod() throws Exception {
        service.increase(7L, 1);
        service.increase(7L, 1);

        List<DeviceStatistics> rows = service.findAllByProperties(ClientUtils.getPara("deviceId", 7L));
        // Two increments for device 7 give four rows, one per duration type, each counted twice,
        // so the second call reused the rows made by the first.
        assertEquals(4, rows.size());
        Set<String> periods = new HashSet<>();
        for (DeviceStatistics row : rows) {
            assertEquals(2, row.getMessages());
            // Each row's period text is the one StringUtils derives from its type and today's
            // date.
            assertEquals(StringUtils.getDurationStr(row.getType(), new Date()), row.getTimeDuration());
            periods.add(row.getType() + " " + row.getTimeDuration());
        }
        assertEquals(4, periods.size());
    }

    @Test
    public void refusesAnUnknownDurationType() {
        try {
            service.createStatistics(9, 8L);
            fail();
        } catch (ErrorMessage e) {
            assertEquals(ErrorMessage.ERR_INVALID_ID, e.getStatusCode());
        }
        // createAllStatistics reports the failure as a returned status instead of throwing. The
        // failed attempts leave device 8 without rows, and a valid month type then gives it
        // exactly one.
        assertEquals(ErrorMessage.ERR_INVALID_ID, service.createAllStatistics(9).getStatusCode());
        assertEquals(0, service.count(ClientUtils.getPara("deviceId", 8L)));
        assertEquals(ErrorMessage.ERR_NONE, service.createAllStatistics(Constants.STATISTICS_DURATION_TYPE_MONTH).getStatusCode());
        assertEquals(1, service.count(ClientUtils.getPara("deviceId", 8L)));
    }

    @Test
    public void refusesAnIdentityThatItsSetterDoesNotTake() {
        try {
            // The int 11 boxes to an Integer, which the Long setter does not accept. The test
            // expects ERR_INTERNAL_PROCESS and no row left with a null deviceId.
            service.createStatistics(Constants.STATISTICS_DURATION_TYPE_MONTH, 11);
            fail();
        } catch (ErrorMessage e) {
            assertEquals(ErrorMessage.ERR_INTERNAL_PROCESS, e.getStatusCode());
        }
        assertEquals(0, service.count(ClientUtils.getPara("deviceId", "null")));
    }
}
