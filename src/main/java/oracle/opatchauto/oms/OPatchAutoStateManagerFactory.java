package oracle.opatchauto.oms;

/** Hands out the session's one state manager. */
public class OPatchAutoStateManagerFactory {
  private static final StateManager instance = new StateManager();

  public static StateManager getInstance() {
    return instance;
  }

  /** The session's state: its error code. */
  public static class StateManager {
    private int errorCode;

    public void setErrorCode(int errorCode) {
      this.errorCode = errorCode;
    }

    public int getErrorCode() {
      return errorCode;
    }
  }
}
