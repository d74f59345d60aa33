// Stand-in for the vendor's com.qti.qrs API (device service, licence server, product look-up); written from the app's calls.
package com.qti.qrs;

/**
 * When a scan starts and ends. Start: 0 immediate, 1 periodic (utctime + offset, then duration ms in every period
 * ms). Stop: 2 only on command, 3 after timeout ms, 4 on a tag observation (tagFoundtrigger) or timeout.
 * -1 marks a value that does not apply.
 */
public class QRSStartStopTriggers {
    private int startTriggerType;
    private String utctime = "NOT Applicable";
    private long offset = -1;
    private long period = -1;
    private int stopTriggerType = 2;
    private long duration = -1;
    private int tagFoundtrigger = -1;
    private int numberOfTags = -1;
    private int numOfAttempts = -1;
    private long timeout = -1;
    private long idleTime = -1;

    public QRSStartStopTriggers() {
    }

    public QRSStartStopTriggers(int startTriggerType, String utctime, long offset, long period, int stopTriggerType,
                                long duration, int tagFoundtrigger, int numberOfTags, int numOfAttempts,
                                long timeout, long idleTime) {
        this.startTriggerType = startTriggerType;
        this.utctime = utctime;
        this.offset = offset;
        this.period = period;
        this.stopTriggerType = stopTriggerType;
        this.duration = duration;
        this.tagFoundtrigger = tagFoundtrigger;
        this.numberOfTags = numberOfTags;
        this.numOfAttempts = numOfAttempts;
        this.timeout = timeout;
        this.idleTime = idleTime;
    }

    public int getStartTriggerType() {
        return startTriggerType;
    }

    public void setStartTriggerType(int startTriggerType) {
        this.startTriggerType = startTriggerType;
    }

    public String getUtctime() {
        return utctime;
    }

    public void setUtctime(String utctime) {
        this.utctime = utctime;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public long getPeriod() {
        return period;
    }

    public void setPeriod(long period) {
        this.period = period;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getStopTriggerType() {
        return stopTriggerType;
    }

    public void setStopTriggerType(int stopTriggerType) {
        this.stopTriggerType = stopTriggerType;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /** 0 N tags, 1 no more new tags, 2 N attempts, 3 N unique tags, 4 no more unique tags (each "or timeout"). */
    public int getTagFoundtrigger() {
        return tagFoundtrigger;
    }

    public void setTagFoundtrigger(int tagFoundtrigger) {
        this.tagFoundtrigger = tagFoundtrigger;
    }

    public int getNumber_of_tags() {
        return numberOfTags;
    }

    public void setNumber_of_tags(int numberOfTags) {
        this.numberOfTags = numberOfTags;
    }

    public int getNum_of_attempts() {
        return numOfAttempts;
    }

    public void setNum_of_attempts(int numOfAttempts) {
        this.numOfAttempts = numOfAttempts;
    }

    public long getIdle_time() {
        return idleTime;
    }

    public void setIdle_time(long idleTime) {
        this.idleTime = idleTime;
    }

    @Override
    public String toString() {
        return "QRSStartStopTriggers{start=" + startTriggerType + ", utctime=" + utctime + ", offset=" + offset
                + ", period=" + period + ", duration=" + duration + ", stop=" + stopTriggerType + ", timeout="
                + timeout + ", tagFoundtrigger=" + tagFoundtrigger + ", numberOfTags=" + numberOfTags
                + ", numOfAttempts=" + numOfAttempts + ", idleTime=" + idleTime + "}";
    }
}
