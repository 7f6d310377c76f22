package com.taobao.txc.common.task;

/**
 * The type Task parameter.
 */
public class TaskParameter {

    /**
     * Plain mutable holder with no checks. Unset strings stay null, and unset timeouts stay 0.
     */
    private String taskHandlerName;
    private String udata;
    private long startTimeTimeout;
    private long endTimeTimeout;

    /**
     * Gets task handler name.
     *
     * @return the task handler name
     */
    public String getTaskHandlerName() {
        return taskHandlerName;
    }

    /**
     * Sets task handler name.
     *
     * @param taskHandlerName the task handler name
     */
    public void setTaskHandlerName(String taskHandlerName) {
        this.taskHandlerName = taskHandlerName;
    }

    /**
     * Gets udata.
     *
     * @return the udata
     */
    public String getUdata() {
        return udata;
    }

    /**
     * Sets udata.
     *
     * @param udata the udata
     */
    public void setUdata(String udata) {
        this.udata = udata;
    }

    /**
     * Gets start time timeout.
     *
     * @return the start time timeout
     */
    public long getStartTimeTimeout() {
        return startTimeTimeout;
    }

    /**
     * Sets start time timeout.
     *
     * @param startTimeTimeout the start time timeout
     */
    public void setStartTimeTimeout(long startTimeTimeout) {
        // Stored as given; zero or negative values are not rejected.
        this.startTimeTimeout = startTimeTimeout;
    }

    /**
     * Gets end time timeout.
     *
     * @return the end time timeout
     */
    public long getEndTimeTimeout() {
        return endTimeTimeout;
    }

    /**
     * Sets end time timeout.
     *
     * @param endTimeTimeout the end time timeout
     */
    public void setEndTimeTimeout(long endTimeTimeout) {
        // Stored as given; nothing relates it to startTimeTimeout.
        this.endTimeTimeout = endTimeTimeout;
    }
}
