/*
 * Holds a region read from JSON: its code, short and full name and coordinates, plus what BaseBean
 * adds; unknown fields are dropped.
 */
package com.ixvoria.base.bean.region;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.ixvoria.base.bean.BaseBean;

/**
 * A region as the region service returns it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RegionBean extends BaseBean {
    private String code;
    private String name;
    private String fullName;
    /**
     * Latitude and longitude are boxed, so a region without coordinates keeps null rather than
     * 0.0.
     */
    private Double latitude;
    private Double longitude;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }
}
