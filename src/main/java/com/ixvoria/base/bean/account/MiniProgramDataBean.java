package com.ixvoria.base.bean.account;

/**
 * One keyword of a mini program template message: its key (keyword1, keyword2 ...) and value.
 */
public class MiniProgramDataBean {
    private String key;
    private String value;

    /**
     * There are no setters, so key and value are fixed once the object is built.
     */
    public MiniProgramDataBean(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
