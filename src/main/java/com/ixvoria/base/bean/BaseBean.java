/*
 * Base data bean holding an id plus version and audit fields. The audit fields carry the Full JSON
 * view, so they are written only when that view is active, and unknown JSON properties are ignored
 * when reading. A bean whose id is null counts as new, and equality is decided by id alone.
 */
package com.ixvoria.base.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;
import com.ixvoria.utils.JsonViews;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseBean {
    private Long id;

    @JsonView(JsonViews.Full.class)
    private Long opVersion;
    @JsonView(JsonViews.Full.class)
    private Long creatorId;
    @JsonView(JsonViews.Full.class)
    private Date createdDate;
    @JsonView(JsonViews.Full.class)
    private Long modifierId;
    @JsonView(JsonViews.Full.class)
    private Date modifiedDate;

    /**
     * Marked JsonIgnore so the derived flag is not serialized as an extra property.
     */
    @JsonIgnore
    public boolean isNew() {
        return null == id;
    }

    @Override
    public boolean equals(Object other) {
        // Only ids are compared; a bean without an id equals only itself.
        // hashCode is not overridden alongside this.
        return other == this || (other != null && other instanceof BaseBean && id != null && id.equals(((BaseBean) other).getId()));
    }

    /**
     * Copies the id and the four audit fields by plain assignment, so the Date instances are
     * shared with other. opVersion is not copied and keeps this bean's own value. A null argument
     * throws NullPointerException.
     */
    public void copyProperties(BaseBean other) {
        this.id = other.id;
        this.creatorId = other.creatorId;
        this.createdDate = other.createdDate;
        this.modifierId = other.modifierId;
        this.modifiedDate = other.modifiedDate;
    }

    public Long getId() {
        return id;
    }

    public Long getOpVersion() {
        return opVersion;
    }

    public Long getCreatorId() {
        return creatorId;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public Long getModifierId() {
        return modifierId;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setOpVersion(Long opVersion) {
        this.opVersion = opVersion;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public void setModifierId(Long modifierId) {
        this.modifierId = modifierId;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

}
