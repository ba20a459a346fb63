/*
 * Holds the config entries bound from the configs key under the ixvoria prefix; the list stays
 * null until binding sets it, because the field has no initial value.
 */
package com.ixvoria.base.bean;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The configs of a service, bound from "ixvoria.configs".
 */
@ConfigurationProperties(prefix = "ixvoria")
public class ConfigsBean {
    private List<ConfigBean> configs;

    public List<ConfigBean> getConfigs() {
        return configs;
    }

    public void setConfigs(List<ConfigBean> configs) {
        this.configs = configs;
    }
}
