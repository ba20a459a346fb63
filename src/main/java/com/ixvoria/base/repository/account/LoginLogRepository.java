/*
 * Spring Data repository for LoginLog, with every query inherited from BaseRepository.
 */
package com.ixvoria.base.repository.account;

import com.ixvoria.base.entity.account.LoginLog;
import com.ixvoria.base.repository.BaseRepository;

public interface LoginLogRepository extends BaseRepository<LoginLog> {
}
