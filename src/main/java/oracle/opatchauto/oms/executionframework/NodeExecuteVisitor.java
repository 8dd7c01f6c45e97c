package oracle.opatchauto.oms.executionframework;

/** An operation run on one node of a plan. */
public interface NodeExecuteVisitor {
  void visit(Object node, Object context);
}
