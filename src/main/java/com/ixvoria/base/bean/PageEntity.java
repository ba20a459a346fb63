/*
 * Converts a Spring Data Page of entities into a PageEntity. It copies the total count, the
 * content into a new list, the page number and the page size, and flattens the sort into two
 * parallel comma-separated strings.
 */
package com.ixvoria.base.bean;

import com.ixvoria.base.entity.BaseEntity;

import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Sort;
import org.springframework.util.StringUtils;

public class PageEntity<T extends BaseEntity> extends Pageable<T> {

    public static <T extends BaseEntity> PageEntity<T> fromPage(Page<T> page) {
        PageEntity<T> pageEntity = new PageEntity<>();
        pageEntity.setTotal(page.getTotalElements());
        pageEntity.setData(new ArrayList<T>(page.getContent()));
        // 排序
        // Both fields start empty so the first order is added without a leading comma.
        pageEntity.setOrder("");
        pageEntity.setSort("");

        // Example: sorting by name ascending then id descending yields order "ASC,DESC" and sort
        // "name,id". Each position in one string matches the same position in the other. With no
        // orders, both strings stay empty.
        if (page.getSort() != null) {
            for (Iterator<Sort.Order> orderIt = page.getSort().iterator(); orderIt.hasNext();) {
                Sort.Order order = orderIt.next();
                String orderStr = pageEntity.getOrder();
                if (!StringUtils.isEmpty(orderStr)) {
                    orderStr += ",";
                }
                orderStr += order.getDirection().toString();
                pageEntity.setOrder(orderStr);

                String sortStr = pageEntity.getSort();
                if (!StringUtils.isEmpty(sortStr)) {
                    sortStr += ",";
                }
                sortStr += order.getProperty();
                pageEntity.setSort(sortStr);
            }
        }
        // start receives the page index from getNumber, which Spring Data counts from zero.
        pageEntity.setStart(page.getNumber());
        pageEntity.setSize(page.getSize());
        return pageEntity;
    }
}
