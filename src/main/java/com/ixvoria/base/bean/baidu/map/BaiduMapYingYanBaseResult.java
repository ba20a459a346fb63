/*
 * Base of the track-service answers: subclasses add their own fields and inherit status and
 * message. A missing status stays 0, which reads as success.
 */
package com.ixvoria.base.bean.baidu.map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Status (0 is success) and message of every track-service answer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaiduMapYingYanBaseResult {
    private int status;
    private String message;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
