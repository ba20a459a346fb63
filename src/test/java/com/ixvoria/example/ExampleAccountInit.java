/*
 * Spring component that hooks the example's AccountService into the AccountApplicationInit
 * start-up for BaseAccount; RegistrationTest calls its initialize() directly.
 */
package com.ixvoria.example;

import com.ixvoria.base.entity.account.BaseAccount;
import com.ixvoria.base.init.account.AccountApplicationInit;
import com.ixvoria.base.service.account.AccountService;
import com.ixvoria.base.service.account.BaseAccountService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ExampleAccountInit extends AccountApplicationInit<BaseAccount> {

    @Autowired
    private AccountService accountService;

    @Override
    public BaseAccountService<BaseAccount> getAccountService() {
        return accountService;
    }

    @Override
    public Map<Integer, String> getExtendErrorMessage() {
        // Supplies no extended error messages, returning null rather than an empty map.
        return null;
    }
}
