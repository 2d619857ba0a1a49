/*
 * Stand-in for the application's scheduled sync task: a run retries the records that the mapper
 * selects, counting one more retry on each unless dryRun is set.
 */
package com.ruoyi.bussiness.sync.schedule.task;

import com.ruoyi.bussiness.sync.schedule.config.UnifiedScheduleSyncProperties;
import com.ruoyi.bussiness.sync.schedule.domain.UnifiedSchedulePlanRecord;
import com.ruoyi.bussiness.sync.schedule.mapper.UnifiedScheduleBusinessMapper;
import java.util.List;

public class UnifiedScheduleSyncTask {
    private final UnifiedScheduleSyncProperties properties;
    private final UnifiedScheduleBusinessMapper mapper;

    public UnifiedScheduleSyncTask(UnifiedScheduleSyncProperties properties, UnifiedScheduleBusinessMapper mapper) {
        this.properties = properties;
        this.mapper = mapper;
    }

    /** Returns how many records this run took. */
    public int sync() {
        List<UnifiedSchedulePlanRecord> records = mapper.selectRetryPlanRecords(properties.getRetryQuota(), properties.getRetryLimit());
        if (!properties.isDryRun()) {
            for (UnifiedSchedulePlanRecord record : records) {
                record.setRetryCount(record.getRetryCount() + 1);
            }
        }
        return records.size();
    }
}
