package oracle.opatchauto.oms;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * The session's side of the management service: batches, managed server app status and
 * maintenance steps, through the control command set as oms.ctl.
 */
public class OMSSessionHelper {
  public static boolean isMTMAPIsSupported = OPatchOMSEnv.flag("oms.mtmApis");
  public static boolean isPauseVerified = false;

  /** Waits for one line of input when oms.promptEnterKey is true. */
  public static void promptEnterKey() {
    if (OPatchOMSEnv.flag("oms.promptEnterKey")) {
      System.out.println("Press Enter to continue...");
      try {
        int c;
        do {
          c = System.in.read();
        } while (c != -1 && c != '\n');
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
  }

  public static String getBatch1List() {
    return OPatchOMSEnv.getOPatchProperties().getProperty("oms.batch1", "");
  }

  public static String getBatch2List() {
    return OPatchOMSEnv.getOPatchProperties().getProperty("oms.batch2", "");
  }

  /**
   * True when exactly size managed servers report status; asks again up to retries more
   * times, waitSeconds apart.
   */
  public static boolean checkMSAppStatus(String home, String status, int size, int retries,
      int waitSeconds) throws Exception {
    for (int i = 0;; i++) {
      int count = 0;
      for (String line : ctl(home, "status").getNormalMessage().split("\n")) {
        String[] words = line.trim().split("\\s+");
        if (words.length > 1 && words[1].equals(status)) {
          count++;
        }
      }
      if (count == size) {
        return true;
      }
      if (i >= retries) {
        return false;
      }
      Thread.sleep(waitSeconds * 1000L);
    }
  }

  public static void registerBatch() throws Exception {
    step("register_batch " + getBatch1List() + " " + getBatch2List());
  }

  public static void executeStartStep(String step, int n, String oms) throws Exception {
    step("start_step " + step + " " + n + " " + oms);
  }

  public static void executeEndStep(String step, int n, String oms, String status,
      String message, String detail) throws Exception {
    step("end_step " + step + " " + n + " " + oms + " " + status + " \"" + message + "\" \""
        + detail + "\"");
  }

  /** Creates the file when missing, then sleeps until it has been deleted. */
  public static void checkFileAndSleep(String path) throws Exception {
    File f = new File(path);
    f.createNewFile();
    while (f.exists()) {
      Thread.sleep(2000);
    }
  }

  private static SystemCall.ExecReturn ctl(String dir, String args) throws Exception {
    String ctl = OPatchOMSEnv.getOPatchProperties().getProperty("oms.ctl");
    return SystemCall.runtimeExec(new String[] { ctl, args }, null, dir, "", false,
        Thread.currentThread());
  }

  /** Runs a maintenance call; a non-zero exit is thrown. */
  private static void step(String args) throws Exception {
    SystemCall.ExecReturn ret = ctl(".", args);
    if (ret.getReturnCode() != 0) {
      throw new RuntimeException(args + ": " + ret.getErrorMessage());
    }
  }
}
