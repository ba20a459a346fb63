package com.ixvoria.base.bean.baidu.map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Snake_case field names match the map service's JSON keys; unknown keys are ignored so added
 * response fields do not break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaiduMapYingYanEntityBean {

	/**
	 * The name of entity
	 */
	String entity_name;

	/**
	 * The description of entity
	 */
	String entity_desc;

	/**
	 * The time of entity last modified. yyyy-MM-dd HH:mm:ss
	 */
	String modify_time;

	/**
	 * The time of entity created.
	 */
	String create_time;
	
	/**
	 * The latest location of entity
	 */
	BaiduMapYingYanPointBean latest_location;

	public String getEntity_name() {
		return entity_name;
	}

	public String getEntity_desc() {
		return entity_desc;
	}

	/**
	 * Times come back as formatted strings, not parsed dates; callers must parse them with the
	 * stated pattern.
	 */
	public String getModify_time() {
		return modify_time;
	}

	public String getCreate_time() {
		return create_time;
	}

	public BaiduMapYingYanPointBean getLatest_location() {
		return latest_location;
	}

	public void setEntity_name(String entity_name) {
		this.entity_name = entity_name;
	}

	public void setEntity_desc(String entity_desc) {
		this.entity_desc = entity_desc;
	}

	public void setModify_time(String modify_time) {
		this.modify_time = modify_time;
	}

	public void setCreate_time(String create_time) {
		this.create_time = create_time;
	}

	public void setLatest_location(BaiduMapYingYanPointBean latest_location) {
		this.latest_location = latest_location;
	}

}
