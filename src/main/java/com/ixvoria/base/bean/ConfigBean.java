package com.ixvoria.base.bean;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One config entry of a service: the service it belongs to, its name and value.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigBean extends BaseBean {
    /**
     * Unknown JSON fields are ignored, so an answer carrying more than these three fields still
     * binds. The value is kept as a raw string.
     */
    private String service;
    private String name;
    private String value;

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
