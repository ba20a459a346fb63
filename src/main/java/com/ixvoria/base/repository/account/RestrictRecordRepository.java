/*
 * Spring Data repository for RestrictRecord, with every query inherited from BaseRepository.
 */
package com.ixvoria.base.repository.account;

import com.ixvoria.base.entity.account.RestrictRecord;
import com.ixvoria.base.repository.BaseRepository;

public interface RestrictRecordRepository extends BaseRepository<RestrictRecord> {
}
