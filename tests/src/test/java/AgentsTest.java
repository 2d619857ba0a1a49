/*
 * Starts the stubs jar in a child JVM with retryQuota=2, retryLimit=2 and the RECORDS as
 * arguments, then attaches agent jars to it through jcmd and checks what they report. A daemon
 * thread pumps the child's merged console into a queue, so tests can poll lines in the order
 * printed. Inspect agents write a report file, which inspect() reads after jcmd returns. Each
 * test's child is stopped in stop().
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loads each agent jar into the stand-in application, started in a child JVM, with jcmd as the README says. */
class AgentsTest {
    static final String REPORT = "d:/MyJavaProject/SY/.tmp-agent/inspect-result.txt";
    /**
     * The mapper scans records in argument order. With quota 2 and limit 2, the first run takes P1
     * and P4 and then stops at the limit.
     */
    static final String[] RECORDS = {"P1:FAILED:0", "P2:SUCCESS:0", "P3:FAILED:2", "P4:FAILED:1", "P5:FAILED:0"};

    @TempDir
    Path dir;
    Process app;
    final BlockingQueue<String> output = new LinkedBlockingQueue<>();

    /**
     * The path is made absolute because jcmd hands it to the child JVM, whose working directory is
     * the temp dir rather than the test's.
     */
    static String jar(String module) {
        return Path.of(System.getProperty("root"), module, "target", module + ".jar").toAbsolutePath().normalize().toString();
    }

    /**
     * Tools come from the JDK running the tests, so the child JVM and jcmd match it.
     */
    static String bin(String tool) {
        return Path.of(System.getProperty("java.home"), "bin", tool).toString();
    }

    void start(boolean dryRun) throws Exception {
        // The parent folder must exist before attaching, or the agent has nowhere to write the
        // report.
        Files.createDirectories(dir.resolve(REPORT).getParent());
        List<String> command = new ArrayList<>(List.of(bin("java"), "-DretryQuota=2", "-DretryLimit=2",
                "-DdryRun=" + dryRun, "-jar", jar("stubs")));
        command.addAll(List.of(RECORDS));
        app = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(app.getInputStream()))) {
                in.lines().forEach(output::add);
            } catch (IOException ignored) {
            }
        });
        // Daemon, so a reader still blocked on the child's output cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // The child prints this only after registering its beans, so agents attach to a ready
        // application. A 30-second timeout gives null and fails here.
        assertEquals("RuoYiApplication started", output.poll(30, TimeUnit.SECONDS));
    }

    static void load(long pid, String module) throws Exception {
        Process jcmd = new ProcessBuilder(bin("jcmd"), String.valueOf(pid), "JVMTI.agent_load", jar(module))
                .redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so a full pipe cannot stall jcmd. It also
        // serves as the failure message.
        String said = new String(jcmd.getInputStream().readAllBytes());
        assertTrue(jcmd.waitFor(60, TimeUnit.SECONDS), said);
        assertEquals(0, jcmd.exitValue(), said);
    }

    String inspect(String module) throws Exception {
        load(app.pid(), module);
        // This relies on the agent having written the report before jcmd returned.
        return Files.readString(dir.resolve(REPORT));
    }

    @AfterEach
    void stop() throws Exception {
        if (app != null) {
            app.destroy();
            // Waiting for the child to exit releases its hold on the temp dir before JUnit deletes
            // it.
            app.waitFor();
        }
    }

    @Test
    void inspectReportsSelectedRecordsAndSyncs() throws Exception {
        start(false);
        // P2 is not FAILED, P3 has reached the quota and P5 is past the limit.
        assertEquals("dryRun=false retryQuota=2 retryLimit=2\nselectRetryPlanRecords.size=2\n"
                + "P1 status=FAILED retry=0\nP4 status=FAILED retry=1\nsyncResult=2\n", inspect("001_part"));
        // The first sync counted a retry on P1 and P4, so P4 has now reached the quota.
        assertEquals("dryRun=false retryQuota=2 retryLimit=2\nselectRetryPlanRecords.size=2\n"
                + "P1 status=FAILED retry=1\nP5 status=FAILED retry=0\nsyncResult=2\n", inspect("001_part"));
    }

    @Test
    void secondInspectVersionReportsDryRunThatChangesNothing() throws Exception {
        start(true);
        String report = inspect("002_part");
        assertEquals("dryRun=true retryQuota=2 retryLimit=2\nselectRetryPlanRecords.size=2\n"
                + "P1 status=FAILED retry=0\nP4 status=FAILED retry=1\nsyncResult=2\n", report);
        // In dry-run mode retry counts never change, so a second run must select and report the
        // same records.
        assertEquals(report, inspect("002_part"));
    }

    @Test
    void invokePrintsSyncResultOnApplicationConsole() throws Exception {
        start(false);
        load(app.pid(), "003_part");
        // This must be the very next console line after startup.
        assertEquals("[InvokeScheduleAgent] unifiedScheduleSyncTask.sync() result=2", output.poll(30, TimeUnit.SECONDS));
    }

    @Test
    void inspectWithoutApplicationReportsFailure() throws Exception {
        // The path resolves against the test's own working directory, not the temp dir.
        Path report = Path.of(REPORT).toAbsolutePath();
        Files.createDirectories(report.getParent());
        // Deleting the report first stops a leftover file from a prior run passing the checks.
        Files.deleteIfExists(report);
        // The agent is loaded into the test JVM itself, which never ran the application, so it
        // should report failure.
        load(ProcessHandle.current().pid(), "001_part");
        String text = Files.readString(report);
        assertTrue(text.startsWith("FAILED\n"), text);
        assertTrue(text.contains("RuoYi application classloader not found"), text);
    }
}
