/*
 * Maps the JSON answer of the Baidu Map geocoding service into nested objects, from result to
 * location to lat and lng. Unknown fields are ignored at every level, so only the status, message
 * and coordinates are kept.
 */
package com.ixvoria.base.bean.baidu.map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The answer of the geocoding service: status 0 with the location of the address, or a message.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaiduMapGeoResult {
    /**
     * Check this before result: the class comment gives 0 as success, and result stays null when
     * the answer carries none.
     */
    private int status;
    private String msg;
    private Result result;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Result {
        private Location location;

        public Location getLocation() {
            return location;
        }

        public void setLocation(Location location) {
            this.location = location;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Location {
        /**
         * Boxed so a missing coordinate stays null instead of becoming 0.0, which is a real point.
         */
        private Double lat;
        private Double lng;

        public Double getLat() {
            return lat;
        }

        public void setLat(Double lat) {
            this.lat = lat;
        }

        public Double getLng() {
            return lng;
        }

        public void setLng(Double lng) {
            this.lng = lng;
        }
    }
}
