/*
 * A resource read from JSON, plus what BaseBean adds: its url and an int type. A missing type
 * reads as 0, and unknown JSON fields are skipped.
 */
package com.ixvoria.base.bean.resource;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.ixvoria.base.bean.BaseBean;

/**
 * A stored resource: its type (Constants.RESOURCE_TYPE_*) and url.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResourceBean extends BaseBean {
    private int type;
    private String url;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
