/*
 * Reads a yes/no answer about a validate code from JSON; a missing valid field leaves it false,
 * and other fields are ignored.
 */
package com.ixvoria.base.bean.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Whether a validate code is valid.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ValidateCodeValidResultBean {
    private boolean valid;

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }
}
