/*
 * Holds one reader test configuration: the RF, prefilter, singulation, trigger and report
 * parameter objects, plus an advanced-singulation flag and a mode number, each with its own getter
 * and setter. addPreFilter builds the prefilter list lazily and appends or replaces entries by
 * index. toString prints the five parameter objects but not the flag or the mode.
 */
package com.DRASANO.Combinations;

import com.qti.qrs.QRSPreFilterParam;
import com.qti.qrs.QRSReportParams;
import com.qti.qrs.QRSSetReaderConfig;
import com.qti.qrs.QRSSingulationControl;
import com.qti.qrs.QRSStartStopTriggers;

import java.util.ArrayList;
import java.util.List;

public class TestConfig {
    private QRSSetReaderConfig rfConfig;

    public QRSSetReaderConfig getRfConfig() {
        return rfConfig;
    }
    public void setRfConfig(QRSSetReaderConfig rfConfig) {
        this.rfConfig = rfConfig;
    }

    private List<QRSPreFilterParam> preFilterSpec;

    public List<QRSPreFilterParam> getPreFilterSpec() {
        return preFilterSpec;
    }

    public void setPreFilterSpec(List<QRSPreFilterParam> preFilterSpec) {
        this.preFilterSpec = preFilterSpec;
    }

    /**
     * Creates the list on first use. An index of -1, or one equal to the current size, appends. An
     * index from 0 to size-1 replaces that entry by removing it and inserting at the same
     * position, and a larger index leaves the list unchanged. For example, with two filters, index
     * 1 replaces the second, index 2 adds a third, and index 5 does nothing.
     */
    public void addPreFilter(QRSPreFilterParam pfp, int index){
        if (preFilterSpec == null) preFilterSpec = new ArrayList<QRSPreFilterParam>();
        if (index == -1) preFilterSpec.add(pfp);
        else if (index == preFilterSpec.size()) preFilterSpec.add(pfp);
        else if (index < preFilterSpec.size()) {
            preFilterSpec.remove(index);
            preFilterSpec.add(index, pfp);
        }
    }

    private QRSSingulationControl singulationControl;

    public QRSSingulationControl getSingulationControl() {
        return singulationControl;
    }

    public void setSingulationControl(QRSSingulationControl singulationControl) {
        this.singulationControl = singulationControl;
    }

    private QRSStartStopTriggers triggerParam;

    public QRSStartStopTriggers getTriggerParam() {
        return triggerParam;
    }

    public void setTriggerParam(QRSStartStopTriggers triggerParam) {
        this.triggerParam = triggerParam;
    }

    private QRSReportParams reportParam;

    public QRSReportParams getReportParam() {
        return reportParam;
    }

    public void setReportParam(QRSReportParams reportParam) {
        this.reportParam = reportParam;
    }

    /**
     * Starts as true until setTagInventoryAdvancedSingulationControl changes it.
     */
    private boolean tagAdvancedSingulationControl = true;

    public boolean getTagAdvancedSingulationControl() {
        return tagAdvancedSingulationControl;
    }
    public void setTagInventoryAdvancedSingulationControl(boolean tagAdvanceSingulation) {this.tagAdvancedSingulationControl = tagAdvanceSingulation;}

    /**
     * Starts at 1, and the setter checks no range.
     */
    private int qrsMode = 1;
    public int getQrsMode() {return qrsMode;}

    public void setQrsMode(int qrsMode) {this.qrsMode = qrsMode;}
    @Override
    public String toString() {
        return "TestConfig {" +
                "RfConfig=" + getRfConfig() +
                ", PreFilterSpec=" + getPreFilterSpec() +
                ", SingulationControl=" + getSingulationControl() +
                ", TriggerParam=" + getTriggerParam() +
                ", ReportParam=" + getReportParam() +
                "}";
    }
}
