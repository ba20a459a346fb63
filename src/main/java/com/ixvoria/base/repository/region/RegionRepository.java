/*
 * Spring Data repository for Region, with every query inherited from BaseRepository.
 */
package com.ixvoria.base.repository.region;

import com.ixvoria.base.entity.region.Region;
import com.ixvoria.base.repository.BaseRepository;

public interface RegionRepository extends BaseRepository<Region> {
}
