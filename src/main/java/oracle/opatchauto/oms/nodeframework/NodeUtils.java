package oracle.opatchauto.oms.nodeframework;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The session's homes, its top log folder and each worker thread's node log. */
public class NodeUtils {
  private static String coreOracleHome;
  private static String cookedPatchDir;
  private static String topLogDirectory;
  private static final Map<Thread, PrintStream> logs =
      Collections.synchronizedMap(new HashMap<>());

  public static void setCoreOracleHome(String home) {
    coreOracleHome = home;
  }

  public static void setCookedPatchDir(String dir) {
    cookedPatchDir = dir;
  }

  /** Returns and remembers the top log folder: the patch's folder name under the home. */
  public static String getCookedTopLogDirectoryName(String home, String patchLoc) {
    topLogDirectory = new File(home, new File(patchLoc).getName()).getPath();
    return topLogDirectory;
  }

  public static String getTopLogDirectory() {
    return topLogDirectory;
  }

  /** Opens <id>_<timeStamp>.log in the top log folder as t's node log; returns its path. */
  public static String initLogFile(String id, String timeStamp, Thread t, boolean append,
      boolean createDir) throws FileNotFoundException {
    File dir = new File(topLogDirectory);
    if (createDir) {
      dir.mkdirs();
    }
    File f = new File(dir, id + "_" + timeStamp + ".log");
    logs.put(t, new PrintStream(new FileOutputStream(f, append), true));
    return f.getPath();
  }

  /** The node log open for t, or null. */
  public static PrintStream getLog(Thread t) {
    return logs.get(t);
  }

  public static void closeLogFile(Thread t) {
    PrintStream log = logs.remove(t);
    if (log != null) {
      log.close();
    }
  }
}
