/*
 * Checks that BaseController.processAndSave, given an entity already loaded from the service,
 * applies the parameters under the update rule rather than the create rule.
 * DeviceStatisticsService refuses only Create to callers without the admin role. So a 200 status
 * and a stored count of 3 show the save was not treated as a create.
 */
package com.ixvoria.base.controller;

import static org.junit.Assert.assertEquals;

import com.ixvoria.base.config.Constants;
import com.ixvoria.base.entity.statistics.DeviceStatistics;
import com.ixvoria.base.service.BaseService;
import com.ixvoria.base.service.statistics.DeviceStatisticsService;
import com.ixvoria.example.ExampleTestBase;
import com.ixvoria.utils.ClientUtils;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * A caller's controller that saves an entity it has loaded, with no signed-in user.
 */
public class BaseControllerTest extends ExampleTestBase {

    @Autowired
    private DeviceStatisticsService service;

    /**
     * This is built before injection, but getService reads the outer service field only when
     * called, so it sees the autowired bean.
     */
    private final BaseController<DeviceStatistics> controller = new BaseController<DeviceStatistics>() {
        @Override
        protected BaseService<DeviceStatistics> getService() {
            return service;
        }
    };

    @Test
    public void savingALoadedEntityIsCheckedAsAnUpdate() throws Exception {
        DeviceStatistics row = service.createStatistics(Constants.STATISTICS_DURATION_TYPE_MONTH, 10L);
        MockHttpServletResponse rsp = new MockHttpServletResponse();
        controller.processAndSave(rsp, ClientUtils.getPara("messages", 3), row);
        assertEquals(rsp.getContentAsString(), 200, rsp.getStatus());
        assertEquals(3, service.findOne(row.getId()).getMessages());
    }
}
