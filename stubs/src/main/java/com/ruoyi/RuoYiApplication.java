/*
 * Stand-in for the application that the agents attach to. It builds the settings, the retry
 * records, the mapper and the sync task from its input, registers them with SpringUtils and keeps
 * running until it is stopped.
 * Settings: system properties retryQuota, retryLimit, dryRun.
 * Records: program arguments, one each, sourcePlanId:syncStatus:retryCount (e.g. P1:FAILED:0).
 */
package com.ruoyi;

import com.ruoyi.bussiness.sync.schedule.config.UnifiedScheduleSyncProperties;
import com.ruoyi.bussiness.sync.schedule.domain.UnifiedSchedulePlanRecord;
import com.ruoyi.bussiness.sync.schedule.mapper.UnifiedScheduleBusinessMapper;
import com.ruoyi.bussiness.sync.schedule.task.UnifiedScheduleSyncTask;
import com.ruoyi.common.utils.spring.SpringUtils;
import java.util.ArrayList;
import java.util.List;

public class RuoYiApplication {
    public static void main(String[] args) throws InterruptedException {
        UnifiedScheduleSyncProperties properties = new UnifiedScheduleSyncProperties(
                Integer.getInteger("retryQuota"), Integer.getInteger("retryLimit"), Boolean.getBoolean("dryRun"));
        List<UnifiedSchedulePlanRecord> records = new ArrayList<>();
        for (String arg : args) {
            String[] fields = arg.split(":");
            records.add(new UnifiedSchedulePlanRecord(fields[0], fields[1], Integer.parseInt(fields[2])));
        }
        UnifiedScheduleBusinessMapper mapper = new UnifiedScheduleBusinessMapper(records);
        SpringUtils.register("unifiedScheduleSyncProperties", properties);
        SpringUtils.register("unifiedScheduleBusinessMapper", mapper);
        SpringUtils.register("unifiedScheduleSyncTask", new UnifiedScheduleSyncTask(properties, mapper));
        System.out.println("RuoYiApplication started");
        Thread.currentThread().join();
    }
}
