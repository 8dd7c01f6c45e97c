package oracle.opatchauto.oms;

import java.util.Properties;

/** The session's settings: the JVM's system properties. */
public class OPatchOMSEnv {
  public static Properties getOPatchProperties() {
    return System.getProperties();
  }

  static boolean flag(String key) {
    return Boolean.parseBoolean(getOPatchProperties().getProperty(key));
  }

  /** Report mode: commands are shown, not run. */
  public static boolean isReport() {
    return flag("oms.report");
  }

  public static boolean isNZDTMode() {
    return flag("oms.nzdt");
  }

  public static boolean isMultiOMSEnv() {
    return flag("oms.multiOms");
  }

  public static boolean isValidateMsService() {
    return flag("oms.validateMsService");
  }
}
