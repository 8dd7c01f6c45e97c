package oracle.opatchauto.oms.omsactivities;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import oracle.opatchauto.oms.nodeframework.NodeUtils;
import oracle.opatchauto.oms.sdk.ActivityStatus;

/** Records the session's activities in the activity log of the top log folder. */
public class OMSPatchingActivityManager {
  /** Sets the activity's state and appends it as one line to the activity log. */
  public static void updateAndCommitActivity(OMSActivity oa, ActivityStatus status,
      String[] logFiles, String message) {
    oa.status = status;
    oa.logFiles = logFiles;
    oa.message = message;
    String line = oa.name + " " + status + " " + String.join(",", logFiles) + " " + message
        + System.lineSeparator();
    try {
      Files.writeString(Path.of(NodeUtils.getTopLogDirectory(), "activity.log"), line,
          StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
