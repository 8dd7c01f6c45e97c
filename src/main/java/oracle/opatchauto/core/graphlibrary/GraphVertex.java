package oracle.opatchauto.core.graphlibrary;

import java.util.HashMap;
import java.util.Map;

/** One vertex of a patching plan, with its named attributes. */
public class GraphVertex {
  private final Attributes attributes = new Attributes();

  public Attributes getAttributes() {
    return attributes;
  }

  /** The attribute holder of a vertex. */
  public static class Attributes {
    private final Map<String, Object> values = new HashMap<>();

    public Object getAttribute(String name) {
      return values.get(name);
    }

    public void setAttribute(String name, Object value) {
      values.put(name, value);
    }
  }
}
