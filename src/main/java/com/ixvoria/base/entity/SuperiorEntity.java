package com.ixvoria.base.entity;

import java.util.List;

/**
 * An entity in a tree: it knows its superior and its children.
 */
public interface SuperiorEntity<T> {
    Long getSuperiorId();

    /**
     * Returns SuperiorEntity<T>, not T, so reaching the concrete type needs a cast.
     */
    SuperiorEntity<T> getSuperior();

    List<T> getChildren();

    List<Long> getChildrenIds();

    List<Long> getAllDescendantIds();
}
