/*
 * Mirrors the ip, time and location of the LoginLog entity as a JSON bean without its account
 * link; unknown JSON fields are skipped when reading.
 */
package com.ixvoria.base.bean.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.ixvoria.base.bean.BaseBean;

import java.util.Date;

/**
 * A login of an account: from which ip, when, and where.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginLogBean extends BaseBean {
    private String ip;
    /**
     * Read through Jackson's default Date handling, so a number of epoch milliseconds is accepted
     * here.
     */
    private Date time;
    private String location;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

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
