/*
 * Holds the username and phone of an account read from JSON, together with whatever BaseBean adds;
 * fields the JSON has beyond these are ignored rather than failing the read.
 */
package com.ixvoria.base.bean.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.ixvoria.base.bean.BaseBean;

/**
 * An account as the account service returns it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseAccountBean extends BaseBean {
    private String username;
    private String phone;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
