/*
 * Spring Data repository for Authority, with every query inherited from BaseRepository.
 */
package com.ixvoria.base.repository.account;

import com.ixvoria.base.entity.account.Authority;
import com.ixvoria.base.repository.BaseRepository;

public interface AuthorityRepository extends BaseRepository<Authority> {
}
