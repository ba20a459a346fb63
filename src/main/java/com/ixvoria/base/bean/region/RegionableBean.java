/*
 * Contract for beans holding both a region code and its region.
 */
package com.ixvoria.base.bean.region;

public interface RegionableBean {

	String getRegionCode();

	void setRegionCode(String regionCode);

	RegionBean getRegion();

	void setRegion(RegionBean regionBean);
}
