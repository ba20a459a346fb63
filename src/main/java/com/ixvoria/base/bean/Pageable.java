package com.ixvoria.base.bean;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One page of a list: the rows, the total count, and the paging that produced them (start is the
 * page number; sort and order are comma lists).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Pageable<T> {
    /**
     * Counts all matching rows, not only this page, so it can exceed the size of data.
     */
    private long total;
    private List<T> data;
    /**
     * This is the page number, not a row offset.
     */
    private int start;
    private int size;
    private String sort;
    private String order;

    /**
     * JsonIgnore keeps this helper out of the JSON. It treats a null list and an empty list alike.
     */
    @JsonIgnore
    public boolean isDataEmpty() {
        return data == null || data.isEmpty();
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    public List<T> getData() {
        return data;
    }

    public void setData(List<T> data) {
        this.data = data;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public String getOrder() {
        return order;
    }

    public void setOrder(String order) {
        this.order = order;
    }
}
