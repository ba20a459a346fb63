/*
 * Mutable holder for a single resource URL, with getter and setter.
 */
package com.ixvoria.base.bean.resource;

public class ResourceUrlBean {
    String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
