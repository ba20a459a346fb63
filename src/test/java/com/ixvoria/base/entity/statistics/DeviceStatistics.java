/*
 * Adds a device identity and a message counter to StatisticsBase. DeviceStatisticsService names
 * deviceId as the identity property, so this setter must accept its identity values, which are
 * Long.
 */
package com.ixvoria.base.entity.statistics;

import javax.persistence.Entity;

/**
 * Test statistics rows: messages counted per device.
 */
@Entity
public class DeviceStatistics extends StatisticsBase {
    private static final long serialVersionUID = 1L;

    private Long deviceId;
    private int messages;

    public Long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Long deviceId) {
        this.deviceId = deviceId;
    }

    public int getMessages() {
        return messages;
    }

    public void setMessages(int messages) {
        this.messages = messages;
    }
}
