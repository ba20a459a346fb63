package com.ixvoria.base.bean.baidu.map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A paged track-service answer: total rows and rows in this page.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaiduMapYingYanPageBaseResult extends BaiduMapYingYanBaseResult {
    /**
     * Counts all rows of the query, while size counts only this page. For example, total 120 with
     * size 100 leaves 20 rows for later pages.
     */
    private int total;
    private int size;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
