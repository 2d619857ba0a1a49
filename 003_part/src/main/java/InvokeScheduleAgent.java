/*
 * Runs inside a live JVM as an attached agent: it fetches the bean unifiedScheduleSyncTask through
 * SpringUtils by reflection, calls its sync() once and prints the result.
 */
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;

public class InvokeScheduleAgent {
    public static void agentmain(String agentArgs, Instrumentation inst) {
        try {
            // Look up the scheduling bean through SpringUtils by reflection and run its sync()
            // A packaged application keeps its classes in its own loader: take its main class's one.
            ClassLoader loader = InvokeScheduleAgent.class.getClassLoader();
            for (Class<?> c : inst.getAllLoadedClasses()) {
                if ("com.ruoyi.RuoYiApplication".equals(c.getName())) {
                    loader = c.getClassLoader();
                    break;
                }
            }
            Class<?> springUtils = Class.forName("com.ruoyi.common.utils.spring.SpringUtils", true, loader);
            Method getBean = springUtils.getMethod("getBean", String.class);
            // getBean is static, so the receiver is null.
            Object bean = getBean.invoke(null, "unifiedScheduleSyncTask");
            // getMethod matches only a public no-argument sync on the bean's runtime class.
            Method sync = bean.getClass().getMethod("sync");
            Object result = sync.invoke(bean);
            System.out.println("[InvokeScheduleAgent] unifiedScheduleSyncTask.sync() result=" + result);
        } catch (Throwable t) {
            // Any missing class, bean or method is only reported here, not thrown out of
            // agentmain.
            System.err.println("[InvokeScheduleAgent] failed");
            t.printStackTrace(System.err);
        }
    }
}
