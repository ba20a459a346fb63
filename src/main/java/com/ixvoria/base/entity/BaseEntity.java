/*
 * Gives each entity an id, an optimistic-lock version, creator and modifier audit fields and a
 * deleted flag. Property access puts the JPA mapping on the getters, so the provider reads and
 * writes columns through them. isNew, isDeleteAble and isMarkDelete are transient and hidden from
 * JSON, and subclasses can override them, and the empty preReturn, to change their behaviour.
 */
package com.ixvoria.base.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonView;
import com.ixvoria.base.audit.SaveUpdateAuditListener;
import com.ixvoria.utils.JsonViews;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.EntityListeners;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;
import javax.persistence.Version;

/**
 * Mapped superclass of all entities. Columns are mapped through the getters; the audit fields are
 * written by {@link SaveUpdateAuditListener}. Marked-delete entities are only flagged as deleted.
 */
@MappedSuperclass
@Access(AccessType.PROPERTY)
@EntityListeners(SaveUpdateAuditListener.class)
public abstract class BaseEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Long opVersion;
    private Long creatorId;
    private Date createdDate;
    private Long modifierId;
    private Date modifiedDate;
    private boolean deleted = false;

    /**
     * AUTO leaves the choice of generator to the persistence provider; the id stays null until the
     * entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * The version column makes each update check and bump opVersion; an update that carries a
     * stale value fails instead of overwriting a newer row.
     */
    @Version
    @JsonView(JsonViews.Full.class)
    public Long getOpVersion() {
        return opVersion;
    }

    public void setOpVersion(Long opVersion) {
        this.opVersion = opVersion;
    }

    /**
     * The audit fields appear in JSON only when a response is written with the Full view.
     */
    @JsonView(JsonViews.Full.class)
    public Long getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Long creatorId) {
        this.creatorId = creatorId;
    }

    @JsonView(JsonViews.Full.class)
    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    @JsonView(JsonViews.Full.class)
    public Long getModifierId() {
        return modifierId;
    }

    public void setModifierId(Long modifierId) {
        this.modifierId = modifierId;
    }

    @JsonView(JsonViews.Full.class)
    public Date getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    /**
     * A null id means the entity has not been persisted yet; after the first save the generated id
     * makes this false.
     */
    @Transient
    @JsonIgnore
    public boolean isNew() {
        return id == null;
    }

    /**
     * Hook called before the entity is returned as JSON.
     */
    public void preReturn() {
    }

    /**
     * Defaults to true; a subclass returns false to forbid deleting its rows.
     */
    @Transient
    @JsonIgnore
    public boolean isDeleteAble() {
        return true;
    }

    /**
     * True: delete only sets deleted, and queries hide deleted rows unless asked for them.
     */
    @Transient
    @JsonIgnore
    public boolean isMarkDelete() {
        return true;
    }
}
