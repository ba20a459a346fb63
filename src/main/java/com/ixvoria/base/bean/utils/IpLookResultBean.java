/*
 * Reads the JSON of an IP-location lookup into a code and a nested Data holding country, region
 * and city; fields beyond these are ignored at both levels.
 */
package com.ixvoria.base.bean.utils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The answer of the IP-location service: code 0 with the location of the ip in data.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IpLookResultBean {
    /**
     * Starts at -1, so an answer without a code field is not taken as the success value 0.
     */
    private int code = -1;
    /**
     * Null when the answer has no data; check code before reading it.
     */
    private Data data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {
        private String country;
        private String region;
        private String city;

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public String getRegion() {
            return region;
        }

        public void setRegion(String region) {
            this.region = region;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }
    }
}
