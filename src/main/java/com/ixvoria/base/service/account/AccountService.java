/*
 * Serves plain BaseAccount rows. BaseAccountService does the work, and getRepository supplies it
 * the BaseAccountRepository; the class is marked transactional.
 */
package com.ixvoria.base.service.account;

import com.ixvoria.base.entity.account.BaseAccount;
import com.ixvoria.base.repository.BaseRepository;
import com.ixvoria.base.repository.account.BaseAccountRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class AccountService extends BaseAccountService<BaseAccount> {

    @Autowired
    private BaseAccountRepository repository;

    @Override
    protected BaseRepository<BaseAccount> getRepository() {
        return repository;
    }
}
