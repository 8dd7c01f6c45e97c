package oracle.opatchauto.oms.opatchomslogger;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

/** Messages and time stamps for the screen. */
public class OLogger {
  private static final ResourceBundle messages =
      ResourceBundle.getBundle("oracle.opatchauto.oms.opatchomslogger.messages");

  /** A time stamp fit for a file name. */
  public static String getFormatTimeStamp() {
    return new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS").format(new Date());
  }

  /** The catalogue's message under id, formatted with args. */
  public static String getString(String id, Object[] args) {
    return MessageFormat.format(messages.getString(id), args);
  }

  public static void println(String line) {
    System.out.println(line);
  }
}
