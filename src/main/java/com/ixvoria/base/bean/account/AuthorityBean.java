/*
 * Carries an authority and its description as JSON data. AuthorityService.register reads a JSON
 * list into these beans and skips any bean whose authority is empty; unknown JSON fields are
 * ignored.
 */
package com.ixvoria.base.bean.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.ixvoria.base.bean.BaseBean;

/**
 * An authority string, e.g. ACC:ROL:C, and its description.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthorityBean extends BaseBean {
    private String authority;
    private String description;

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
