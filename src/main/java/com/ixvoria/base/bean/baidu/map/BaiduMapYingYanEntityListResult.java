/*
 * Carries a list of track-service entity beans on top of what its base result class holds, and
 * ignores unknown JSON fields.
 */
package com.ixvoria.base.bean.baidu.map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BaiduMapYingYanEntityListResult extends BaiduMapYingYanPageBaseResult {

	List<BaiduMapYingYanEntityBean> entities;

	public List<BaiduMapYingYanEntityBean> getEntities() {
		return entities;
	}

	public void setEntities(List<BaiduMapYingYanEntityBean> entities) {
		this.entities = entities;
	}

}
