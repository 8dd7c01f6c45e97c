package oracle.opatchauto.oms.omsactivities;

import oracle.opatchauto.oms.sdk.ActivityStatus;

/** One activity of the session: its name, status, log files and message. */
public class OMSActivity {
  final String name;
  ActivityStatus status;
  String[] logFiles;
  String message;

  public OMSActivity(String name) {
    this.name = name;
  }
}
