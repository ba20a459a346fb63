/*
 * Holds a role's name, description, predefined flag, granted authorities and a UI configuration
 * string as a plain getter/setter bean, and tells Jackson to skip unknown JSON properties when
 * reading it.
 */
package com.ixvoria.base.bean.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.ixvoria.base.bean.BaseBean;

import java.util.List;

/**
 * Role Entity
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RoleBean extends BaseBean {

	private String name;

	private String description;

	/**
	 * Starts false, so a role built without calling setPredefined reads as not predefined.
	 */
	private boolean predefined = false;

	/**
	 * The setter stores the caller's list itself and the getter returns that same list, so changes
	 * through either reference are shared.
	 */
	private List<AuthorityBean> authorities;

	private String appUiConfig;

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public boolean isPredefined() {
		return predefined;
	}

	public List<AuthorityBean> getAuthorities() {
		return authorities;
	}

	public String getAppUiConfig() {
		return appUiConfig;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setPredefined(boolean predefined) {
		this.predefined = predefined;
	}

	public void setAuthorities(List<AuthorityBean> authorities) {
		this.authorities = authorities;
	}

	public void setAppUiConfig(String appUiConfig) {
		this.appUiConfig = appUiConfig;
	}

}
