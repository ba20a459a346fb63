package com.ixvoria.base.entity.statistics;

import com.ixvoria.base.entity.BaseNativeIdEntity;

import javax.persistence.MappedSuperclass;

/**
 * A statistics row: its duration type (Constants.STATISTICS_DURATION_TYPE_*) and the period
 * string of that type.
 */
@MappedSuperclass
public abstract class StatisticsBase extends BaseNativeIdEntity {
    private static final long serialVersionUID = 1L;

    /**
     * Holds one of Constants.STATISTICS_DURATION_TYPE_*. The timeDuration string takes the form of
     * this type, so set the two together.
     */
    private int type;
    private String timeDuration;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTimeDuration() {
        return timeDuration;
    }

    public void setTimeDuration(String timeDuration) {
        this.timeDuration = timeDuration;
    }
}
