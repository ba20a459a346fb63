/*
 * Abstract account service for one account entity type, used by Spring Security as its
 * UserDetailsService. Lookups match both the username and the class type read from a fresh
 * instance of the entity class, so each subclass sees only its own kind of account. create hashes
 * the password with BCrypt before saving. loadUserByUsername asks RestrictRecordService whether
 * the login restriction on the account's restrict identity is still active, and saves the account
 * as unlocked once it is not.
 */
package com.ixvoria.base.service.account;

import com.ixvoria.base.bean.ErrorMessage;
import com.ixvoria.base.config.Constants;
import com.ixvoria.base.entity.account.BaseAccount;
import com.ixvoria.base.service.BaseService;
import com.ixvoria.utils.ClientUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.transaction.annotation.Transactional;

/**
 * Accounts of one class type; the user details that sign-in checks passwords against.
 */
@Transactional
public abstract class BaseAccountService<T extends BaseAccount> extends BaseService<T> implements UserDetailsService {

    /**
     * BCrypt salts each hash, so encoding the same password twice gives different strings.
     */
    private final BCryptPasswordEncoder passwordEncoder = new BCryptPasswordEncoder();

    @Autowired
    private RestrictRecordService restrictRecordService;

    /**
     * The class type is read from a throwaway instance of the entity class. That entity needs an
     * accessible no-argument constructor.
     */
    public int getAccountClassType() {
        try {
            // A failure to build the instance is wrapped in ErrorMessage, so callers see only that
            // one exception type.
            return getEntityClass().newInstance().getClassType();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new ErrorMessage(e);
        }
    }

    public T findByUsernameAndClassType(String username, int classType) {
        // Both properties must match, so one username can exist once per account class type.
        return findOneByProperties(ClientUtils.getPara("username", username, "classType", classType));
    }

    /**
     * Stores a new account with its password BCrypt-encoded.
     */
    public T create(T account) throws ErrorMessage {
        // The account passed in is changed in place. Its password must still be plain text, or the
        // stored value will be a hash of a hash.
        account.setPassword(passwordEncoder.encode(account.getPassword()));
        return save(account);
    }

    /**
     * A locked account is unlocked here once its login restriction has ended.
     */
    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
        // A missing account and an account of another class type look the same here. Both end in
        // UsernameNotFoundException.
        T account = findByUsernameAndClassType(username, getAccountClassType());
        if (account == null) {
            throw new UsernameNotFoundException(username);
        }
        // A lock is lifted only when the account is locked and no active login restriction remains
        // for its identity. This includes the case where no restriction record exists at all.
        if (!account.isAccountNonLocked()
                && !restrictRecordService.isRestricted(Constants.RESTRICT_TYPE_LOGIN, account.getRestrictIdentity())) {
            account.setAccountNonLocked(true);
            // The saved copy is returned, so later checks on the UserDetails see the unlocked
            // state.
            account = save(account);
        }
        return account;
    }
}
