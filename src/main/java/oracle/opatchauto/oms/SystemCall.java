package oracle.opatchauto.oms;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.FutureTask;

import oracle.opatchauto.oms.nodeframework.NodeUtils;

/** Runs shell commands. */
public class SystemCall {
  /** A finished command's exit code, standard output and standard error. */
  public static class ExecReturn {
    private final int returnCode;
    private final String normalMessage;
    private final String errorMessage;

    ExecReturn(int returnCode, String normalMessage, String errorMessage) {
      this.returnCode = returnCode;
      this.normalMessage = normalMessage;
      this.errorMessage = errorMessage;
    }

    public int getReturnCode() {
      return returnCode;
    }

    public String getNormalMessage() {
      return normalMessage;
    }

    public String getErrorMessage() {
      return errorMessage;
    }
  }

  /**
   * Runs cmd's elements, joined by spaces, through /bin/sh in dir, with envp added to the
   * environment and a non-empty password written to its input. The command line and its
   * output go into t's node log, and to standard output when trace is true.
   */
  public static ExecReturn runtimeExec(String[] cmd, String[] envp, String dir,
      String password, boolean trace, Thread t) throws Exception {
    String line = String.join(" ", cmd);
    ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-c", line).directory(new File(dir));
    if (envp != null) {
      for (String e : envp) {
        int i = e.indexOf('=');
        pb.environment().put(e.substring(0, i), e.substring(i + 1));
      }
    }
    Process p = pb.start();
    try (OutputStream in = p.getOutputStream()) {
      if (password != null && !password.isEmpty()) {
        in.write((password + "\n").getBytes());
      }
    } catch (IOException e) {
      // the command ended without reading its input
    }
    FutureTask<String> err = new FutureTask<>(() -> new String(p.getErrorStream().readAllBytes()));
    new Thread(err).start();
    String out = new String(p.getInputStream().readAllBytes());
    ExecReturn ret = new ExecReturn(p.waitFor(), out, err.get());
    String text = line + System.lineSeparator() + out + ret.getErrorMessage();
    PrintStream log = NodeUtils.getLog(t);
    if (log != null) {
      log.println(text);
    }
    if (trace) {
      System.out.println(text);
    }
    return ret;
  }
}
