package com.ixvoria.base.entity;

import javax.persistence.MappedSuperclass;

/**
 * An entity whose id the database's native generator gives (the AUTO strategy of
 * {@link BaseEntity}: an identity column or a sequence, as the database has).
 */
@MappedSuperclass
public abstract class BaseNativeIdEntity extends BaseEntity {
    /**
     * Adds no columns. It only groups entities that use the inherited AUTO id.
     */
    private static final long serialVersionUID = 1L;
}
