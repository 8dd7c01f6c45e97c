package oracle.opatchauto.oms.executionframework;

import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import oracle.opatchauto.core.graphlibrary.GraphVertex;
import oracle.opatchauto.oms.OPatchAutoStateManagerFactory;
import oracle.opatchauto.oms.executionframework.generic.SimpleCommandOperation;
import oracle.opatchauto.oms.omsactivities.OMSActivity;

/** Runs a plan: each argument is a properties file describing one vertex. */
public class PlanExecutor {
  public static void main(String[] args) throws IOException {
    System.exit(run(args));
  }

  /** Visits the vertices in order; returns 0, or the error code of the first failure. */
  public static int run(String... files) throws IOException {
    for (String file : files) {
      Properties p = new Properties();
      try (FileReader r = new FileReader(file)) {
        p.load(r);
      }
      GraphVertex gv = new GraphVertex();
      for (String key : p.stringPropertyNames()) {
        gv.getAttributes().setAttribute(key, p.getProperty(key));
      }
      gv.getAttributes().setAttribute("omsActivityID", new OMSActivity(file));
      try {
        new SimpleCommandOperation().visit(gv, Thread.currentThread());
      } catch (RuntimeException e) {
        System.out.println(e.getMessage());
        return OPatchAutoStateManagerFactory.getInstance().getErrorCode();
      }
    }
    return 0;
  }
}
