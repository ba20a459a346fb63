/*
 * Stores, per restrict type and identity, how many failures were counted and the date until which
 * the identity is restricted. An account's identity has the form account:<id>, as
 * BaseAccount.getRestrictIdentity builds it.
 */
package com.ixvoria.base.entity.account;

import com.ixvoria.base.entity.BaseNativeIdEntity;

import java.util.Date;

import javax.persistence.Entity;

/**
 * The failures counted against one identity (an account, an ip) for one restrict type, and until
 * when it is restricted.
 */
@Entity
public class RestrictRecord extends BaseNativeIdEntity {
    private static final long serialVersionUID = 1L;

    private int type;
    private String identity;
    /**
     * Starts at 0 for a new record.
     */
    private int count;
    /**
     * Stays null until a restriction is set.
     */
    private Date restrictedUntil;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public Date getRestrictedUntil() {
        return restrictedUntil;
    }

    public void setRestrictedUntil(Date restrictedUntil) {
        this.restrictedUntil = restrictedUntil;
    }
}
