/*
 * Spring Data repository for BaseAccount, with every query inherited from BaseRepository.
 */
package com.ixvoria.base.repository.account;

import com.ixvoria.base.entity.account.BaseAccount;
import com.ixvoria.base.repository.BaseRepository;

public interface BaseAccountRepository extends BaseRepository<BaseAccount> {
}
