/*
 * Records one login: the ip, the account as a many-to-one link, the time and the location text.
 * The account link is left out of JSON, so writing a log does not pull in the account and its
 * roles.
 */
package com.ixvoria.base.entity.account;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ixvoria.base.entity.BaseNativeIdEntity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.ManyToOne;

/**
 * One successful login: the account, the ip it came from, when, and where that ip is.
 */
@Entity
public class LoginLog extends BaseNativeIdEntity {
    private static final long serialVersionUID = 1L;

    private String ip;
    /**
     * Many logs point to one account; this side holds the foreign key.
     */
    private BaseAccount user;
    private Date time;
    private String location;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    @JsonIgnore
    @ManyToOne
    public BaseAccount getUser() {
        return user;
    }

    public void setUser(BaseAccount user) {
        this.user = user;
    }

    /**
     * Stored in a column named login_time instead of a column named after the property.
     */
    @Column(name = "login_time")
    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
