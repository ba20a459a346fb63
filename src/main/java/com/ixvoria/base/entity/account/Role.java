/*
 * Groups Authority rows under a unique, required name and is linked many-to-many from BaseAccount.
 * The predefined flag defaults to false, and appUiConfig holds a text of up to 4000 characters.
 */
package com.ixvoria.base.entity.account;

import com.ixvoria.base.annotation.MetaData;
import com.ixvoria.base.entity.BaseNativeIdEntity;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToMany;

/**
 * A named set of authorities; predefined roles come from the configuration.
 */
@Entity
public class Role extends BaseNativeIdEntity {
    private static final long serialVersionUID = 1L;

    @MetaData(unique = true, nullable = false)
    private String name;
    private String description;
    private boolean predefined = false;
    private String appUiConfig;
    /**
     * Starts empty, so authorities can be added to a new role without a null check.
     */
    private Set<Authority> authorities = new HashSet<>();

    @Column(nullable = false)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isPredefined() {
        return predefined;
    }

    public void setPredefined(boolean predefined) {
        this.predefined = predefined;
    }

    @Column(length = 4000)
    public String getAppUiConfig() {
        return appUiConfig;
    }

    public void setAppUiConfig(String appUiConfig) {
        this.appUiConfig = appUiConfig;
    }

    /**
     * Eager, so an account's authorities can be gathered from its roles without an open session;
     * as accounts load roles eagerly too, loading one account loads its roles and all their
     * authorities.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    public Set<Authority> getAuthorities() {
        return authorities;
    }

    public void setAuthorities(Set<Authority> authorities) {
        this.authorities = authorities;
    }
}
