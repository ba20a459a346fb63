/*
 * Holds a code tied to a phone number together with its expiry time, and reports whether that time
 * has passed.
 */
package com.ixvoria.base.bean.account;

import com.ixvoria.base.bean.BaseBean;

import java.util.Date;

import javax.persistence.Transient;

public class ValidateCodeBean extends BaseBean {

	private String phone;

	private Date expireTime;

	private String code;

	@Transient
	public boolean isExpired() {
		// True once expireTime is strictly earlier than now; a null expireTime throws
		// NullPointerException.
		return expireTime.before(new Date());
	}

	public String getPhone() {
		return phone;
	}

	public Date getExpireTime() {
		return expireTime;
	}

	public String getCode() {
		return code;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setExpireTime(Date expireTime) {
		this.expireTime = expireTime;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
