/*
 * Runs inside an already running JVM as an attach-time agent and reaches application beans through
 * reflection, so it needs no compile-time dependency on application classes. It reads the retry
 * and dry-run settings, lists the retry records selected with those settings, then calls the sync
 * task once, appending each step to one buffer. Any failure skips the remaining steps and appends
 * a stack trace, and the buffer is always written to a report file at the end.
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

    public static void agentmain(String agentArgs, Instrumentation instrumentation) {
        StringBuilder sb = new StringBuilder();
        try {
            // A packaged application keeps its classes in its own loader: take its main class's one.
            ClassLoader loader = InspectScheduleAgent.class.getClassLoader();
            for (Class<?> c : instrumentation.getAllLoadedClasses()) {
                if ("com.ruoyi.RuoYiApplication".equals(c.getName())) {
                    loader = c.getClassLoader();
                    break;
                }
            }
            Class<?> springUtils = Class.forName("com.ruoyi.common.utils.spring.SpringUtils", true, loader);
            Method getBean = springUtils.getMethod("getBean", String.class);
            Method getBeanType = springUtils.getMethod("getBean", Class.class);

            Object properties = getBeanType.invoke(null, Class.forName("com.ruoyi.bussiness.sync.schedule.config.UnifiedScheduleSyncProperties", true, loader));
            // The casts unbox the reflective results, so a getter that returns null throws here
            // and lands in the catch block.
            int retryQuota = (Integer) properties.getClass().getMethod("getRetryQuota").invoke(properties);
            int retryLimit = (Integer) properties.getClass().getMethod("getRetryLimit").invoke(properties);
            boolean dryRun = (Boolean) properties.getClass().getMethod("isDryRun").invoke(properties);
            sb.append("dryRun=").append(dryRun).append(" retryQuota=").append(retryQuota).append(" retryLimit=").append(retryLimit).append('\n');

            Object mapper = getBeanType.invoke(null, Class.forName("com.ruoyi.bussiness.sync.schedule.mapper.UnifiedScheduleBusinessMapper", true, loader));
            // The ints are autoboxed for invoke, and the lookup matches a method taking two
            // primitive int parameters.
            List<?> retryRecords = (List<?>) mapper.getClass()
                    .getMethod("selectRetryPlanRecords", int.class, int.class)
                    .invoke(mapper, retryQuota, retryLimit);
            sb.append("selectRetryPlanRecords.size=").append(retryRecords.size()).append('\n');
            for (Object record : retryRecords) {
                // Getters are resolved on each record's own class, giving one line per record with
                // id, status and retry count.
                sb.append(record.getClass().getMethod("getSourcePlanId").invoke(record))
                        .append(" status=")
                        .append(record.getClass().getMethod("getSyncStatus").invoke(record))
                        .append(" retry=")
                        .append(record.getClass().getMethod("getRetryCount").invoke(record))
                        .append('\n');
            }

            Object task = getBean.invoke(null, "unifiedScheduleSyncTask");
            // This runs the sync for real; the dryRun value above is only reported here.
            Object result = task.getClass().getMethod("sync").invoke(task);
            sb.append("syncResult=").append(result).append('\n');
        } catch (Throwable throwable) {
            sb.append("FAILED\n");
            StringWriter writer = new StringWriter();
            throwable.printStackTrace(new PrintWriter(writer));
            sb.append(writer);
        }
        // Best effort: failures while writing the report are ignored
        try {
            // Overwrites any earlier report; missing parent directories are not created, so the
            // write then fails silently.
            Files.write(Paths.get("d:/MyJavaProject/SY/.tmp-agent/inspect-result.txt"), sb.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Throwable ignored) {
        }
    }
}
