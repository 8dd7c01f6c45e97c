package oracle.opatchauto.oms.nodeframework;

import java.io.PrintStream;

/** Writes to the current thread's node log. */
public class OPatchAutoLogger {
  /** Writes the line to the node log, or to standard output when none is open. */
  public static void println(String line) {
    PrintStream log = NodeUtils.getLog(Thread.currentThread());
    (log != null ? log : System.out).println(line);
  }
}
