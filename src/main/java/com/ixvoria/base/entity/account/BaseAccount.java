/*
 * Persists a sign-in account and serves it to Spring Security as UserDetails. Authorities are not
 * stored on the account: getAuthorities merges those of every role in the eagerly loaded roles
 * set, and getRolesStr lists the role names. The enabled and locked flags are stored, while the
 * account and its credentials are never reported as expired.
 */
package com.ixvoria.base.entity.account;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixvoria.base.annotation.MetaData;
import com.ixvoria.base.entity.BaseNativeIdEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ManyToMany;
import javax.persistence.Transient;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * An account that signs in: the authenticated principal. Its authorities are those of its roles;
 * its class type tells the kinds of accounts of a service apart.
 */
@Entity
public class BaseAccount extends BaseNativeIdEntity implements UserDetails {
    private static final long serialVersionUID = 1L;

    @MetaData(editable = false, nullable = false)
    private String username;
    private String password;
    private String name;
    @MetaData(type = MetaData.Type.TYPE_MOBILE)
    private String phone;
    private boolean enabled = true;
    private boolean accountNonLocked = true;
    /**
     * Defaults to 0 for a new account unless set.
     */
    private int classType = 0;
    private Set<Role> roles = new HashSet<>();

    @Override
    @Column(nullable = false)
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Write-only in JSON: a password sent in a request is read in, but it is never written out in
     * a response.
     */
    @Override
    @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isAccountNonLocked() {
        return accountNonLocked;
    }

    public void setAccountNonLocked(boolean accountNonLocked) {
        this.accountNonLocked = accountNonLocked;
    }

    public int getClassType() {
        return classType;
    }

    public void setClassType(int classType) {
        this.classType = classType;
    }

    /**
     * Loaded eagerly, so getAuthorities and getRolesStr still work after the session that loaded
     * the account has closed.
     */
    @ManyToMany(fetch = FetchType.EAGER)
    public Set<Role> getRoles() {
        return roles;
    }

    public void setRoles(Set<Role> roles) {
        this.roles = roles;
    }

    /**
     * The names of the roles, as the token carries them in user_roles.
     */
    @Transient
    @JsonIgnore
    public List<String> getRolesStr() {
        // Null roles and null entries are skipped, so the result is an empty list rather than an
        // error; a role with a null name still adds null.
        List<String> names = new ArrayList<>();
        if (roles != null) {
            for (Role role : roles) {
                if (role != null) {
                    names.add(role.getName());
                }
            }
        }
        return names;
    }

    /**
     * The identity that failed logins count against.
     */
    @Transient
    @JsonIgnore
    public String getRestrictIdentity() {
        // Built from the id, so id 42 gives account:42, and an unsaved account gives account:null.
        return "account:" + getId();
    }

    @Override
    @Transient
    @JsonIgnore
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // A set, so the same Authority instance reached through two roles is added only once.
        Set<GrantedAuthority> authorities = new HashSet<>();
        if (roles != null) {
            for (Role role : roles) {
                if (role != null && role.getAuthorities() != null) {
                    authorities.addAll(role.getAuthorities());
                }
            }
        }
        return authorities;
    }

    @Override
    @Transient
    @JsonIgnore
    public boolean isAccountNonExpired() {
        return true;
    }

    @Override
    @Transient
    @JsonIgnore
    public boolean isCredentialsNonExpired() {
        return true;
    }
}
