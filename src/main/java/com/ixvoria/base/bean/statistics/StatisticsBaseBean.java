/*
 * Carries the granularity and time value of a statistics query, extends BaseBean, and through its
 * class annotation ignores unknown JSON properties when Jackson deserializes it.
 */
package com.ixvoria.base.bean.statistics;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.ixvoria.base.bean.BaseBean;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StatisticsBaseBean extends BaseBean {
    private int type; // 0: date 1: hour 2: month
    private String timeDuration; // 时间参数，单位：日-(yyyy-MM-dd)，小时-(yyyy-MM-dd HH)，月-(yyyy-MM)

    public int getType() {
        return type;
    }

    public String getTimeDuration() {
        return timeDuration;
    }

    /**
     * Stores any int; nothing here checks it against the three codes or against the format of
     * timeDuration.
     */
    public void setType(int type) {
        this.type = type;
    }

    public void setTimeDuration(String timeDuration) {
        this.timeDuration = timeDuration;
    }
}
