/*
 * Registered as a Spring component, it receives the regions list from configuration under
 * ixvoria.region. Spring Boot binds each list entry to a Region holding a code, name, latitude and
 * longitude.
 */
package com.ixvoria.base.bean.region;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The configured regions, bound from "ixvoria.region.regions".
 */
@Component
@ConfigurationProperties(prefix = "ixvoria.region")
public class RegionConfigBean {
    /**
     * Starts as an empty list, so reading regions when none are configured gives an empty list
     * rather than null.
     */
    private List<Region> regions = new ArrayList<>();

    public List<Region> getRegions() {
        return regions;
    }

    public void setRegions(List<Region> regions) {
        this.regions = regions;
    }

    /**
     * Static, so the binder can create entries without an outer instance; the boxed coordinates
     * stay null for an entry that omits them.
     */
    public static class Region {
        private String code;
        private String name;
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
}
