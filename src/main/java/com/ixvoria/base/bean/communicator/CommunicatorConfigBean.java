/*
 * Holds the settings of a network communicator as a mutable bean. Every field starts with a preset
 * value except port and mode, which stay 0 and null until their setters run. None of the setters
 * checks ranges or allowed values, so any int or string is stored as given. The two time fields
 * are in seconds, as their inline notes say. The two connection flags and the enabled flag all
 * default to true.
 */
package com.ixvoria.base.bean.communicator;

public class CommunicatorConfigBean {

    /**
     * Defaults to true, so a config that never calls setEnabled reads as enabled.
     */
    private boolean enabled = true;

    /**
     * Both thread counts default to 1; zero or negative values are stored without complaint.
     */
    private int bossCount = 1;

    private int workerCount = 1;

    /**
     * No preset, so it reads 0 until setPort is called.
     */
    private int port;

    /**
     * Free-form text, null until set; nothing here restricts its values.
     */
    private String mode;

    /**
     * Defaults to 400.
     */
    private int backlog = 400;

    private int timeout = 90;//second

    private int resendTimeout = 5;//second

    /**
     * Defaults to 3 and works with resendTimeout above, which defaults to 5 seconds.
     */
    private int resendCount = 3;

    private boolean noResponseCloseConnection = true;

    private boolean longConnection = true;

    //max size of sending list for each connection
    private int sendingListMaxSize = 100;

    public boolean isEnabled() {
        return enabled;
    }

    public int getBossCount() {
        return bossCount;
    }

    public int getWorkerCount() {
        return workerCount;
    }

    public int getPort() {
        return port;
    }

    public String getMode() {
        return mode;
    }

    public int getBacklog() {
        return backlog;
    }

    public int getTimeout() {
        return timeout;
    }

    public int getResendTimeout() {
        return resendTimeout;
    }

    public int getResendCount() {
        return resendCount;
    }

    public boolean isNoResponseCloseConnection() {
        return noResponseCloseConnection;
    }

    public boolean isLongConnection() {
        return longConnection;
    }

    public int getSendingListMaxSize() {
        return sendingListMaxSize;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setBossCount(int bossCount) {
        this.bossCount = bossCount;
    }

    public void setWorkerCount(int workerCount) {
        this.workerCount = workerCount;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setBacklog(int backlog) {
        this.backlog = backlog;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setResendTimeout(int resendTimeout) {
        this.resendTimeout = resendTimeout;
    }

    public void setResendCount(int resendCount) {
        this.resendCount = resendCount;
    }

    public void setNoResponseCloseConnection(boolean noResponseCloseConnection) {
        this.noResponseCloseConnection = noResponseCloseConnection;
    }

    public void setLongConnection(boolean longConnection) {
        this.longConnection = longConnection;
    }

    public void setSendingListMaxSize(int sendingListMaxSize) {
        this.sendingListMaxSize = sendingListMaxSize;
    }

}
