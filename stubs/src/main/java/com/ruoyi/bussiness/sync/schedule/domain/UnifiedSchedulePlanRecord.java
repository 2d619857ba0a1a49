/*
 * Stand-in for the application's sync record of one source plan.
 */
package com.ruoyi.bussiness.sync.schedule.domain;

public class UnifiedSchedulePlanRecord {
    private final String sourcePlanId;
    private final String syncStatus;
    private int retryCount;

    public UnifiedSchedulePlanRecord(String sourcePlanId, String syncStatus, int retryCount) {
        this.sourcePlanId = sourcePlanId;
        this.syncStatus = syncStatus;
        this.retryCount = retryCount;
    }

    public String getSourcePlanId() {
        return sourcePlanId;
    }

    public String getSyncStatus() {
        return syncStatus;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }
}
