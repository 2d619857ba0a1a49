/*
 * Stand-in for the application's scheduled-sync settings.
 */
package com.ruoyi.bussiness.sync.schedule.config;

public class UnifiedScheduleSyncProperties {
    private final int retryQuota;
    private final int retryLimit;
    private final boolean dryRun;

    public UnifiedScheduleSyncProperties(int retryQuota, int retryLimit, boolean dryRun) {
        this.retryQuota = retryQuota;
        this.retryLimit = retryLimit;
        this.dryRun = dryRun;
    }

    public int getRetryQuota() {
        return retryQuota;
    }

    public int getRetryLimit() {
        return retryLimit;
    }

    public boolean isDryRun() {
        return dryRun;
    }
}
