/*
 * Receives the session answer of a WeChat mini program login. The snake_case accessors map
 * session_key directly, and openid, session_key and unionid stay null when the answer leaves them
 * out.
 */
package com.ixvoria.base.bean.weixin;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The session of a mini program user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MiniProgramSessionBean {
    private String openid;
    private String session_key;
    private String unionid;

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public String getSession_key() {
        return session_key;
    }

    public void setSession_key(String session_key) {
        this.session_key = session_key;
    }

    public String getUnionid() {
        return unionid;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }
}
