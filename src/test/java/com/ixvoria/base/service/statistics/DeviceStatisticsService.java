/*
 * Plugs DeviceStatistics into StatisticsBaseService by supplying the repository, deviceId as the
 * identity property, the device list and the per-row increment.
 */
package com.ixvoria.base.service.statistics;

import com.ixvoria.base.bean.ErrorMessage;
import com.ixvoria.base.entity.statistics.DeviceStatistics;
import com.ixvoria.base.repository.BaseRepository;
import com.ixvoria.base.repository.statistics.DeviceStatisticsRepository;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Test statistics service: devices 7 and 8, one counter.
 */
@Service
public class DeviceStatisticsService extends StatisticsBaseService<DeviceStatistics> {

    @Autowired
    private DeviceStatisticsRepository repository;

    @Override
    protected BaseRepository<DeviceStatistics> getRepository() {
        return repository;
    }

    @Override
    public String getIdentityName() {
        return "deviceId";
    }

    @Override
    public List<?> getIdentities() {
        // These are Long values, matching setDeviceId; an Integer identity makes creation fail, as
        // StatisticsBaseServiceTest shows.
        return Arrays.asList(7L, 8L);
    }

    /**
     * Rows are created by the service itself: a caller without the admin role may only update.
     */
    @Override
    protected boolean isNotLimited(DeviceStatistics entity, LimitType type) {
        return type != LimitType.Create;
    }

    @Override
    public void increase(DeviceStatistics entity, int statisticsType) throws ErrorMessage {
        // statisticsType is not used here: each call adds exactly one message to the given row and
        // saves it at once.
        entity.setMessages(entity.getMessages() + 1);
        save(entity);
    }
}
