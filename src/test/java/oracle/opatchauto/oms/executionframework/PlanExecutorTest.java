/*
 * Drives PlanExecutor.run end to end: each test writes vertex property files into a temporary
 * home, points oms.ctl at a shell stub whose state folder lies under that home, runs the files and
 * checks the return code, each vertex's node log and the activity log. Node logs and the activity
 * log land in home/12345, because the top log folder is named after the last part of patchLoc.
 * Settings reach the code as oms* system properties and static fields, all JVM-wide, so tearDown
 * must reset them for each test to start alike.
 */
package oracle.opatchauto.oms.executionframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;

import oracle.opatchauto.oms.OMSSessionHelper;
import oracle.opatchauto.oms.OPatchAutoStateManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlanExecutorTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  private String home;
  private String ctl;

  @Before
  public void setUp() {
    home = tmp.getRoot().getPath();
    // A command line rather than a path: the leading variable assignment works because SystemCall
    // joins the elements and runs them through /bin/sh -c. Tests also put ctl inside vertex
    // commands to change the stub's state mid-plan.
    ctl = "OMSCTL_STATE=" + home + "/state sh " + new File("stubs/omsctl").getAbsolutePath();
    System.setProperty("oms.ctl", ctl);
  }

  @After
  public void tearDown() {
    // Removes every key starting with oms in any case, including the OMSPatcher.* keys.
    // isMTMAPIsSupported is read from a property only once at class load, so it must be reset by
    // hand, as must the pause flag and the error code.
    System.getProperties().keySet().removeIf(k -> k.toString().toLowerCase().startsWith("oms"));
    OMSSessionHelper.isMTMAPIsSupported = false;
    OMSSessionHelper.isPauseVerified = false;
    OPatchAutoStateManagerFactory.getInstance().setErrorCode(0);
  }

  /**
   * more holds name and value pairs; an odd count throws ArrayIndexOutOfBoundsException.
   */
  private String vertex(String id, String command, String... more) throws Exception {
    Properties p = new Properties();
    p.setProperty("coreOracleHomePath", home);
    p.setProperty("patchLoc", "/patches/12345");
    p.setProperty("logUniqueID", id);
    p.setProperty("msgOnScreen", "Running " + id);
    p.setProperty("command", command);
    for (int i = 0; i < more.length; i += 2) {
      p.setProperty(more[i], more[i + 1]);
    }
    File f = new File(home, id + ".properties");
    try (FileWriter w = new FileWriter(f)) {
      p.store(w, null);
    }
    return f.getPath();
  }

  private String log(String id) throws Exception {
    // Node logs are named <id>_<timeStamp>.log, so exactly one match means one log per vertex id.
    File[] logs = new File(home, "12345").listFiles((d, n) -> n.startsWith(id + "_"));
    assertEquals(1, logs.length);
    return Files.readString(logs[0].toPath());
  }

  /** Activity log lines as "<vertex> <status>". */
  private List<String> activities() throws Exception {
    // Each line starts with the activity name, the vertex file's path, and then the status; for
    // example "/tmp/x/a.properties COMPLETED_WITH_SUCCESS ..." becomes "a COMPLETED_WITH_SUCCESS".
    return Files.readAllLines(Path.of(home, "12345", "activity.log")).stream()
        .map(l -> l.split(" ")).map(w -> new File(w[0]).getName().replace(".properties", "")
            + " " + w[1]).collect(Collectors.toList());
  }

  private void status(String lines) throws Exception {
    Files.createDirectories(Path.of(home, "state"));
    Files.writeString(Path.of(home, "state", "status"), lines);
  }

  @Test
  public void runsVerticesInOrder() throws Exception {
    assertEquals(0, PlanExecutor.run(vertex("a", "echo out-a"), vertex("b", "echo out-b")));
    // The node log holds the command line, a line separator and then the output, so a leading
    // newline tells the output apart from the echoed command.
    assertTrue(log("a").contains("\nout-a"));
    assertTrue(log("b").contains("\nout-b"));
    assertEquals(List.of("a IN_PROGRESS", "a COMPLETED_WITH_SUCCESS", "b IN_PROGRESS",
        "b COMPLETED_WITH_SUCCESS"), activities());
  }

  @Test
  public void failingCommandStopsTheRun() throws Exception {
    assertEquals(239, PlanExecutor.run(vertex("a", "exit 3"), vertex("b", "echo out-b")));
    assertEquals(List.of("a IN_PROGRESS", "a COMPLETED_WITH_FAILURE"), activities());
  }

  @Test
  public void feederPasswordReachesInput() throws Exception {
    // The value of feederPwd is expected on the command's standard input, where read takes it.
    assertEquals(0, PlanExecutor.run(vertex("a", "read p; echo got-$p", "feederPwd", "s3")));
    assertTrue(log("a").contains("got-s3"));
  }

  @Test
  public void deployLibraryAndApiGatewayEnvironments() throws Exception {
    String deploy = "echo deploy_library $WLST_PROPERTIES";
    // Only TRUE is expected to add ignoreHostnameVerification=true to WLST_PROPERTIES; yes must
    // add nothing.
    System.setProperty("OMSPatcher.OMS_DISABLE_HOST_CHECK", "TRUE");
    PlanExecutor.run(vertex("a", deploy));
    System.setProperty("OMSPatcher.OMS_DISABLE_HOST_CHECK", "yes");
    PlanExecutor.run(vertex("b", deploy),
        vertex("c", "echo apigatewayctl.bat $ORACLE_HOME $EMPERLOHBIN"));
    assertTrue(log("a").contains("ignoreHostnameVerification=true"));
    assertFalse(log("b").contains("ignoreHostname"));
    assertTrue(log("c").contains("\napigatewayctl.bat " + home + " perl/bin"));
  }

  @Test
  public void reportModeRunsNothing() throws Exception {
    System.setProperty("oms.report", "true");
    assertEquals(0, PlanExecutor.run(vertex("a", "touch ran")));
    assertFalse(new File(home, "ran").exists());
  }

  @Test
  public void disconnectedAndNamedStopReturnCodes() throws Exception {
    // A -disconnected line fails unless it comes with the context message, and a named stop passes
    // with exit 2 but fails with exit 3.
    assertEquals(239, PlanExecutor.run(vertex("a", "echo -disconnected")));
    assertEquals(0, PlanExecutor.run(
        vertex("b", "echo Context not fully initialized yet -disconnected; exit 1")));
    assertEquals(0, PlanExecutor.run(vertex("c", "echo stop oms -oms_name x; exit 2")));
    assertEquals(239, PlanExecutor.run(vertex("d", "echo stop oms -oms_name x; exit 3")));
  }

  @Test
  public void downtimeCheck() throws Exception {
    System.setProperty("oms.batch2", "c,d");
    assertEquals(0, PlanExecutor.run(vertex("a", ctl + " set DOWNTIME c d")));
    PrintStream out = System.out;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    // The invalid app status message goes to standard output; the finally block restores
    // System.out even when the assertion fails.
    System.setOut(new PrintStream(b, true));
    try {
      assertEquals(232, PlanExecutor.run(vertex("b", ctl + " set STOPPED d; echo DOWNTIME")));
    } finally {
      System.setOut(out);
    }
    assertTrue(b.toString().contains("The app status is invalid"));
  }

  @Test
  public void failedCheckBeforeZdtStopSkipsTheStop() throws Exception {
    System.setProperty("oms.batch1", "a");
    assertEquals(232, PlanExecutor.run(vertex("v", "touch stopped; echo wls:zdt stop")));
    assertFalse(new File(home, "stopped").exists());
  }

  @Test
  public void maintenanceStepsAroundZdtAndAllStops() throws Exception {
    OMSSessionHelper.isMTMAPIsSupported = true;
    System.setProperty("oms.nzdt", "true");
    System.setProperty("oms.multiOms", "true");
    // The space after the comma is kept as given: the register_batch line below expects "a, b c",
    // with steps for a and for b.
    System.setProperty("oms.batch1", "a, b");
    System.setProperty("oms.batch2", "c");
    status("a NORMAL\nb NORMAL\nc NORMAL\nd NORMAL\n");
    assertEquals(0, PlanExecutor.run(vertex("v1", "echo wls:zdt stop"),
        vertex("v2", ctl + " set STOPPED a b d; echo -all stop")));
    assertTrue(Files.readString(Path.of(home, "state", "steps")).matches("register_batch a, b c\n"
        + "start_step STOP_BATCH1 1 a\nstart_step STOP_BATCH1 1 b\n"
        + "end_step STOP_BATCH1 1 a COMPLETED .*\nend_step STOP_BATCH1 1 b COMPLETED .*\n"));
  }

  /**
   * checkFileAndSleep polls every two seconds until the pause file is gone; the deleter removes it
   * only once, so a second pause in the same run would hang until this timeout.
   */
  @Test(timeout = 30000)
  public void pauseWaitsForDeletionOncePerSession() throws Exception {
    System.setProperty("oms.validateMsService", "true");
    System.setProperty("oms.multiOms", "true");
    status("x DOWNTIME\n");
    File pause = new File(home, "pause_when_zdt_up");
    Thread deleter = new Thread(() -> {
      while (!pause.delete()) {
        LockSupport.parkNanos(1000000);
      }
    });
    deleter.start();
    assertEquals(0, PlanExecutor.run(vertex("a", "echo wls:zdt start"),
        vertex("b", "echo wls:zdt start")));
    // A finished deleter shows the pause file was created and then removed.
    assertFalse(deleter.isAlive());
  }
}
