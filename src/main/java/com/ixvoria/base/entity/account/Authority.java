/*
 * Persists one authority string as a Spring Security GrantedAuthority, so a role can hand it
 * straight to an account's authorities. The column is required, and its MetaData marks it unique
 * and not nullable.
 */
package com.ixvoria.base.entity.account;

import com.ixvoria.base.annotation.MetaData;
import com.ixvoria.base.entity.BaseNativeIdEntity;

import javax.persistence.Column;
import javax.persistence.Entity;

import org.springframework.security.core.GrantedAuthority;

/**
 * An authority such as "ACC:ROL:C" (service:resource:action) and its description.
 */
@Entity
public class Authority extends BaseNativeIdEntity implements GrantedAuthority {
    private static final long serialVersionUID = 1L;

    @MetaData(unique = true, nullable = false)
    private String authority;
    private String description;

    /**
     * Overrides GrantedAuthority, so this stored string is what Spring Security compares in
     * authority checks.
     */
    @Override
    @Column(nullable = false)
    public String getAuthority() {
        return authority;
    }

    public void setAuthority(String authority) {
        this.authority = authority;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
