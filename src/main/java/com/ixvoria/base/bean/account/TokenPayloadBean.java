package com.ixvoria.base.bean.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Field names use snake_case so Jackson maps token claim keys directly without name annotations;
 * unknown claims are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenPayloadBean {
    /**
     * user type
     */
    private int user_type;

    /**
     * user id
     */
    private Long user_id;

    /**
     * user name that the token granted for
     */
    private String user_name;

    /**
     * user authorities info
     */
    private List<String> authorities;

    /**
     * user roles info
     */
    private List<String> user_roles;

    /**
     * scope that the token granted for
     */
    private List<String> scope;

    /**
     * token expiration time(timestamp), which is seconds from Jan 1st 1970
     */
    private Long exp;

    /**
     * unique token id
     */
    private String jti;

    /**
     * ID of the client associated with the token
     */
    private String client_id;

	/**
	 * The int user type defaults to 0 when the claim is absent, unlike the boxed fields below,
	 * which stay null.
	 */
	public int getUser_type() {
		return user_type;
	}

	public Long getUser_id() {
		return user_id;
	}

	public String getUser_name() {
		return user_name;
	}

	public List<String> getAuthorities() {
		return authorities;
	}

	public List<String> getUser_roles() {
		return user_roles;
	}

	public List<String> getScope() {
		return scope;
	}

	/**
	 * Seconds since the epoch, not milliseconds; multiply by 1000 before comparing with
	 * System.currentTimeMillis(), e.g. 1700000000 becomes 1700000000000.
	 */
	public Long getExp() {
		return exp;
	}

	public String getJti() {
		return jti;
	}

	public String getClient_id() {
		return client_id;
	}

	public void setUser_type(int user_type) {
		this.user_type = user_type;
	}

	public void setUser_id(Long user_id) {
		this.user_id = user_id;
	}

	public void setUser_name(String user_name) {
		this.user_name = user_name;
	}

	public void setAuthorities(List<String> authorities) {
		this.authorities = authorities;
	}

	public void setUser_roles(List<String> user_roles) {
		this.user_roles = user_roles;
	}

	public void setScope(List<String> scope) {
		this.scope = scope;
	}

	public void setExp(Long exp) {
		this.exp = exp;
	}

	public void setJti(String jti) {
		this.jti = jti;
	}

	public void setClient_id(String client_id) {
		this.client_id = client_id;
	}

}
