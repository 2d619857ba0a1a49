/*
 * Stand-in for the application's mapper: it queries the records held in memory instead of a
 * database.
 */
package com.ruoyi.bussiness.sync.schedule.mapper;

import com.ruoyi.bussiness.sync.schedule.domain.UnifiedSchedulePlanRecord;
import java.util.ArrayList;
import java.util.List;

public class UnifiedScheduleBusinessMapper {
    private final List<UnifiedSchedulePlanRecord> records;

    public UnifiedScheduleBusinessMapper(List<UnifiedSchedulePlanRecord> records) {
        this.records = records;
    }

    /** The FAILED records retried fewer than retryQuota times, at most limit of them, in order. */
    public List<UnifiedSchedulePlanRecord> selectRetryPlanRecords(int retryQuota, int limit) {
        List<UnifiedSchedulePlanRecord> selected = new ArrayList<>();
        for (UnifiedSchedulePlanRecord record : records) {
            if (selected.size() < limit && "FAILED".equals(record.getSyncStatus()) && record.getRetryCount() < retryQuota) {
                selected.add(record);
            }
        }
        return selected;
    }
}
