package oracle.opatchauto.oms;

import java.io.File;

/** Names of the session's files. */
public class StringConstants {
  /** The file whose deletion resumes patching paused after zdt start. */
  public static String getPauseWhenZDTupFile(String home) {
    return new File(home, "pause_when_zdt_up").getPath();
  }
}
