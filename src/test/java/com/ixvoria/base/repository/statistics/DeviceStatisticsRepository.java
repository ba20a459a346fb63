/*
 * Repository for DeviceStatistics rows; all of its queries come from BaseRepository.
 */
package com.ixvoria.base.repository.statistics;

import com.ixvoria.base.entity.statistics.DeviceStatistics;
import com.ixvoria.base.repository.BaseRepository;

public interface DeviceStatisticsRepository extends BaseRepository<DeviceStatistics> {
}
