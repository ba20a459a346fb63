/*
 * Base of all the entity repositories: CRUD and paging from JpaRepository, Specification queries,
 * and findByIdIn, which Spring Data derives from its name into an id IN query.
 */
package com.ixvoria.base.repository;

import com.ixvoria.base.entity.BaseEntity;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.NoRepositoryBean;

@NoRepositoryBean
public interface BaseRepository<T extends BaseEntity> extends JpaRepository<T, Long>, JpaSpecificationExecutor<T> {
    List<T> findByIdIn(Collection<Long> ids);
}
