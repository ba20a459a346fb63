/*
 * Spring Data repository for Role, with every query inherited from BaseRepository.
 */
package com.ixvoria.base.repository.account;

import com.ixvoria.base.entity.account.Role;
import com.ixvoria.base.repository.BaseRepository;

public interface RoleRepository extends BaseRepository<Role> {
}
