// Stand-in for the vendor's com.qti.qrs API (device service, licence server, product look-up); written from the app's calls.
package com.qti.qrs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A select filter applied before each inventory round: the mask (one hex digit per element, 4 bits each) is
 * compared with tagMaskToCompareBitCount bits of the memory bank from bit msbPtr.
 */
public class QRSPreFilterParam {
    private QRSMemoryBank memoryBank = new QRSMemoryBank(1);
    private int msbPtr;
    private int tagMaskToCompareBitCount;
    private List<Integer> tagMaskToCompare = new ArrayList<>();
    private int truncate;
    private int selectSimplifiedAction;
    private int target;
    private int action;
    private boolean isActive = true;

    public QRSPreFilterParam() {
    }

    public QRSPreFilterParam(QRSMemoryBank memoryBank, int msbPtr, int tagMaskToCompareBitCount,
                             List<Integer> tagMaskToCompare, int truncate, int selectSimplifiedAction, int target,
                             int action, boolean isActive) {
        this.memoryBank = memoryBank;
        this.msbPtr = msbPtr;
        this.tagMaskToCompareBitCount = tagMaskToCompareBitCount;
        this.tagMaskToCompare = tagMaskToCompare;
        this.truncate = truncate;
        this.selectSimplifiedAction = selectSimplifiedAction;
        this.target = target;
        this.action = action;
        this.isActive = isActive;
    }

    public QRSMemoryBank getqRSMemoryBank() {
        return memoryBank;
    }

    public void setqRSMemoryBank(QRSMemoryBank memoryBank) {
        this.memoryBank = memoryBank;
    }

    public int getMsbPtr() {
        return msbPtr;
    }

    public void setMsbPtr(int msbPtr) {
        this.msbPtr = msbPtr;
    }

    public int getTagMaskToCompareBitCount() {
        return tagMaskToCompareBitCount;
    }

    public void setTagMaskToCompareBitCount(int tagMaskToCompareBitCount) {
        this.tagMaskToCompareBitCount = tagMaskToCompareBitCount;
    }

    public List<Integer> getTagMaskToCompare() {
        return tagMaskToCompare;
    }

    public void setTagMaskToCompare(List<Integer> tagMaskToCompare) {
        this.tagMaskToCompare = tagMaskToCompare;
    }

    public int getTruncate() {
        return truncate;
    }

    public void setTruncate(int truncate) {
        this.truncate = truncate;
    }

    public int getSelectSimplifiedAction() {
        return selectSimplifiedAction;
    }

    public void setSelectSimplifiedAction(int selectSimplifiedAction) {
        this.selectSimplifiedAction = selectSimplifiedAction;
    }

    public int getTarget() {
        return target;
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public boolean getIsActive() {
        return isActive;
    }

    public void setIsActive(boolean isActive) {
        this.isActive = isActive;
    }

    /** Position is the code; 2 (truncate the reply) only applies to the UII bank. */
    public static List<String> getTruncateList() {
        return new ArrayList<>(Arrays.asList("UNSPECIFIED", "DISABLE", "ENABLE"));
    }

    /** Simple mode: 0 matching tags are selected, 1 non-matching tags are selected. */
    public static List<String> getSelectSimplifiedActionList() {
        return new ArrayList<>(Arrays.asList("ASSERT_SL", "DEASSERT_SL"));
    }

    /** Flag the filter acts on: the inventoried flag of session S0..S3, or SL. */
    public static List<String> getTargetList() {
        return new ArrayList<>(Arrays.asList("S0", "S1", "S2", "S3", "SL"));
    }

    /** What happens to matching / non-matching tags (assert = SL set or flag A, deassert = SL cleared or flag B). */
    public static List<String> getActionList() {
        return new ArrayList<>(Arrays.asList(
                "ASSERT__DEASSERT", "ASSERT__NOTHING", "NOTHING__DEASSERT", "NEGATE__NOTHING",
                "DEASSERT__ASSERT", "DEASSERT__NOTHING", "NOTHING__ASSERT", "NOTHING__NEGATE"));
    }

    @Override
    public String toString() {
        return "QRSPreFilterParam{memoryBank=" + memoryBank + ", msbPtr=" + msbPtr + ", bitCount="
                + tagMaskToCompareBitCount + ", mask=" + tagMaskToCompare + ", truncate=" + truncate
                + ", simplifiedAction=" + selectSimplifiedAction + ", target=" + target + ", action=" + action
                + ", isActive=" + isActive + "}";
    }
}
