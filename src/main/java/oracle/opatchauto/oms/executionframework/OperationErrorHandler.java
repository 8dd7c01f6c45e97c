package oracle.opatchauto.oms.executionframework;

/** Base of the plan's operations; keeps the operation's name. */
public abstract class OperationErrorHandler {
  protected final String name;

  protected OperationErrorHandler(String name) {
    this.name = name;
  }
}
