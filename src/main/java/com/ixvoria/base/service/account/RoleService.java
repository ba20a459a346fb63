/*
 * Role lookups by name, plus setup of the predefined admin role. initAdminRole reuses the role
 * found under Constants.ADMIN_ROLE_NAME or builds a new one. It marks the role predefined and
 * replaces its authorities with everything authorityService returns when given no properties to
 * match.
 */
package com.ixvoria.base.service.account;

import com.ixvoria.base.bean.ErrorMessage;
import com.ixvoria.base.config.Constants;
import com.ixvoria.base.entity.account.Role;
import com.ixvoria.base.repository.BaseRepository;
import com.ixvoria.base.repository.account.RoleRepository;
import com.ixvoria.base.service.BaseService;
import com.ixvoria.utils.ClientUtils;

import java.util.HashMap;
import java.util.HashSet;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class RoleService extends BaseService<Role> {

    @Autowired
    private RoleRepository repository;

    @Autowired
    private AuthorityService authorityService;

    @Override
    protected BaseRepository<Role> getRepository() {
        return repository;
    }

    public Role findByName(String name) {
        return findOneByProperties(ClientUtils.getPara("name", name));
    }

    /**
     * The predefined admin role, holding every authority.
     */
    public Role initAdminRole() throws ErrorMessage {
        // This can be called repeatedly: an existing role is updated, not duplicated.
        Role role = findByName(Constants.ADMIN_ROLE_NAME);
        if (role == null) {
            role = new Role();
            role.setName(Constants.ADMIN_ROLE_NAME);
            // The description is set only when the role is created, so a later edit to it survives
            // re-initialisation.
            role.setDescription(Constants.ADMIN_ROLE_NAME);
        }
        role.setPredefined(true);
        // The authority set is replaced on every call, so authorities added since the last run are
        // granted and any others removed from the role are put back.
        role.setAuthorities(new HashSet<>(authorityService.findAllByProperties(new HashMap<String, Object>())));
        return save(role);
    }
}
