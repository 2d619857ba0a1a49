/*
 * Runs inside an already running JVM, inspects the application's scheduled-sync state through
 * reflection, triggers one sync run and writes a text report. It finds the application's class
 * loader from its loaded main class and fetches beans through a static getBean helper. It reads
 * the retry settings and passes the quota and limit to the retry-plan query, then lists each
 * returned row before calling the task's sync. Any failure is recorded with its stack trace
 * instead of being thrown, so a report file is written either way.
 */
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class InspectScheduleAgent {
    /**
     * Entry point for dynamic attachment; args is never read.
     */
    public static void agentmain(String args, Instrumentation inst) {
        StringBuilder out = new StringBuilder();
        try {
            // Locate the application's class loader through its main class
            ClassLoader appLoader = null;
            for (Class<?> c : inst.getAllLoadedClasses()) {
                if ("com.ruoyi.RuoYiApplication".equals(c.getName())) {
                    appLoader = c.getClassLoader();
                    break;
                }
            }
            // Without the main class no loader can resolve the application's classes, so the run
            // stops here and the report shows FAILED.
            if (appLoader == null) {
                throw new IllegalStateException("RuoYi application classloader not found");
            }

            // The classes are resolved through appLoader with initialization disabled, so no
            // static initializers run at lookup time.
            Class<?> springUtilsClass = Class.forName("com.ruoyi.common.utils.spring.SpringUtils", false, appLoader);
            Method getBeanByName = springUtilsClass.getMethod("getBean", String.class);
            Method getBeanByType = springUtilsClass.getMethod("getBean", Class.class);

            Class<?> configClass = Class.forName("com.ruoyi.bussiness.sync.schedule.config.UnifiedScheduleSyncProperties", false, appLoader);
            Object config = getBeanByType.invoke(null, configClass);
            // The unboxing casts need non-null results; a null or mismatched getter value ends up
            // in the catch.
            int quota = (int) config.getClass().getMethod("getRetryQuota").invoke(config);
            int limit = (int) config.getClass().getMethod("getRetryLimit").invoke(config);
            boolean dryRun = (boolean) config.getClass().getMethod("isDryRun").invoke(config);
            out.append("dryRun=").append(dryRun).append(" retryQuota=").append(quota).append(" retryLimit=").append(limit).append('\n');

            Class<?> mapperClass = Class.forName("com.ruoyi.bussiness.sync.schedule.mapper.UnifiedScheduleBusinessMapper", false, appLoader);
            Object mapper = getBeanByType.invoke(null, mapperClass);
            // quota and limit fill the two int parameters in that order.
            List<?> records = (List<?>) mapper.getClass().getMethod("selectRetryPlanRecords", int.class, int.class).invoke(mapper, quota, limit);
            out.append("selectRetryPlanRecords.size=").append(records.size()).append('\n');
            for (Object row : records) {
                out.append(row.getClass().getMethod("getSourcePlanId").invoke(row))
                        .append(" status=").append(row.getClass().getMethod("getSyncStatus").invoke(row))
                        .append(" retry=").append(row.getClass().getMethod("getRetryCount").invoke(row))
                        .append('\n');
            }

            Object task = getBeanByName.invoke(null, "unifiedScheduleSyncTask");
            // This performs a real sync run; a null result prints as null.
            Object result = task.getClass().getMethod("sync").invoke(task);
            out.append("syncResult=").append(result).append('\n');
        } catch (Throwable t) {
            out.append("FAILED\n");
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            out.append(sw);
        }
        try {
            // Files.write replaces any earlier report, and a failed write is swallowed so nothing
            // is thrown back into the target JVM.
            Files.write(Paths.get("d:/MyJavaProject/SY/.tmp-agent/inspect-result.txt"), out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Throwable ignored) {
        }
    }
}
