/*
 * Runs one shell command stored on a graph vertex as a patching step. Around the command it sets
 * up a log file, updates the activity log and, for zero-downtime commands, checks managed-server
 * app status before and after. visit reads the command, home, password and log attributes from the
 * vertex, may verify app status and open batch-1 steps, then, outside report mode, runs the
 * command through SystemCall with an environment chosen by the command text. It then picks
 * post-command status checks by substrings in the command, judges success by rules that also
 * depend on that text, and records the outcome in the activity log and the shared error code. A
 * failure inside visit is rethrown as a RuntimeException carrying only the message, and the log
 * file is closed on every path.
 */
package oracle.opatchauto.oms.executionframework.generic;

import java.io.File;
import java.util.Properties;
import java.util.StringTokenizer;

import oracle.opatchauto.core.graphlibrary.GraphVertex;
import oracle.opatchauto.oms.OMSSessionHelper;
import oracle.opatchauto.oms.OPatchAutoStateManagerFactory;
import oracle.opatchauto.oms.OPatchOMSEnv;
import oracle.opatchauto.oms.StringConstants;
import oracle.opatchauto.oms.SystemCall;
import oracle.opatchauto.oms.executionframework.NodeExecuteVisitor;
import oracle.opatchauto.oms.executionframework.OperationErrorHandler;
import oracle.opatchauto.oms.nodeframework.NodeUtils;
import oracle.opatchauto.oms.nodeframework.OPatchAutoLogger;
import oracle.opatchauto.oms.omsactivities.OMSActivity;
import oracle.opatchauto.oms.omsactivities.OMSPatchingActivityManager;
import oracle.opatchauto.oms.opatchomslogger.OLogger;
import oracle.opatchauto.oms.sdk.ActivityStatus;

/**
 * The class declares no fields; each visit reads everything it needs from the vertex attributes
 * and from static helpers.
 */
public class SimpleCommandOperation extends OperationErrorHandler implements
    NodeExecuteVisitor {
  public SimpleCommandOperation() {
    super("Simple command operation");
  }

  /**
   * The enter-key prompt runs on every call, even when node is not a GraphVertex and nothing else
   * happens.
   */
  public void visit(Object node, Object context) {

    // prompt enter key
    OMSSessionHelper.promptEnterKey();
    if (node instanceof GraphVertex) {
      GraphVertex gv = (GraphVertex) node;
      Thread t = null;
      // When context is a Thread it is passed to the log and process calls below; otherwise they
      // receive null.
      if (context instanceof Thread) {
        t = (Thread) context;
      }

      String coreHome =
          (String) gv.getAttributes().getAttribute("coreOracleHomePath");

      String msgOnScreen =
          (String) gv.getAttributes().getAttribute("msgOnScreen");

      String feederPwd =
          (String) gv.getAttributes().getAttribute("feederPwd");

      String logIDRef =
          (String) gv.getAttributes().getAttribute("logUniqueID");

      String patchTop =
          (String) gv.getAttributes().getAttribute("patchLoc");

      // Attributes are cast without checks, and command is dereferenced right away. A vertex
      // lacking "command" therefore fails with a NullPointerException, which the outer catch turns
      // into error code 232 if no code was set yet.
      String command =
          (String) gv.getAttributes().getAttribute("command");

      OMSActivity oa = (OMSActivity) gv.getAttributes().getAttribute("omsActivityID");

      // Starts empty so the Throwable handler still has a value to report when the failure comes
      // before initLogFile.
      String logFileLocation = "";
      try {
        boolean msCheckSuccess = false;

        // perform ms check operation before executing stop command (zdt batch1)
        if ((command.contains("wls:zdt") && command.contains("stop")) &&
            !command.contains("-oms_name")) {
          // Unless the check passed, a failure here stops the vertex before the stop command; a
          // failed start step is only printed.
          try {
            // registerBatch runs before the status check, so if it throws, msCheckSuccess is still
            // false and the catch below rethrows it.
            if (OMSSessionHelper.isMTMAPIsSupported) {
              OMSSessionHelper.registerBatch();
            }
            System.out
                .println("calling the check ms app status before starting the downtime");
            StringTokenizer strToken1 =
                new StringTokenizer(OMSSessionHelper.getBatch1List(), ",");
            StringTokenizer strToken2 =
                new StringTokenizer(OMSSessionHelper.getBatch2List(), ",");

            // Example: batch-1 list "oms1,oms2" and batch-2 list "oms3" give 2 + 1 + 1 = 4. An
            // empty list contributes 0 tokens.
            int size =
                strToken1.countTokens() + strToken2.countTokens() + 1;

            msCheckSuccess =
                OMSSessionHelper.checkMSAppStatus(coreHome, "NORMAL", size,
                    1, 1);
            if (!msCheckSuccess) {
              throw new RuntimeException(
                  "The app status is invalid");
            }

            // Start steps are opened only after the check succeeds, one per batch-1 OMS name.
            // Names are trimmed, so "oms1, oms2" yields "oms2" without the space.
            if (OMSSessionHelper.isMTMAPIsSupported) {
              while (strToken1.hasMoreTokens()) {
                String omsname = strToken1.nextToken().trim();
                OMSSessionHelper.executeStartStep("STOP_BATCH1", 1,
                    omsname);
              }
            }
          } catch (Exception e) {
            if (!msCheckSuccess) {
              throw e;
            }
            e.printStackTrace();
          }

        }

        // In report mode the command, log setup, activity updates and post checks are all skipped.
        // Only the pre-stop check above may already have run, and the finally block still calls
        // closeLogFile.
        if (!OPatchOMSEnv.isReport()) {
          boolean isSuccess = true;
          StringBuffer msg = null;

          // set the required global variables in NodeUtils
          NodeUtils.setCoreOracleHome(coreHome);
          // cooked patch dir
          NodeUtils.setCookedPatchDir("");

          // Called after the core home and an empty cooked patch dir are set in NodeUtils; its
          // return value is discarded.
          NodeUtils.getCookedTopLogDirectoryName(coreHome, patchTop);

          String timeStamp = OLogger.getFormatTimeStamp();

          logFileLocation =
              NodeUtils.initLogFile(logIDRef, timeStamp, t, false, true);
          System.out.println(msgOnScreen);
          System.out.println(OLogger.getString("OUI-68067",
              new Object[] { logFileLocation }));

          // update activityLog file
          OMSPatchingActivityManager.updateAndCommitActivity(oa,
              ActivityStatus.IN_PROGRESS,
              new String[] { logFileLocation }, "");

          SystemCall.ExecReturn ret = null;
          // A non-empty feeder password is passed to runtimeExec as its password argument with no
          // environment. None of the command-specific environments below apply in that case.
          if (feederPwd == null || feederPwd.equals("")) {
            if (command.indexOf("deploy_library") != -1) {
              // take the ignore hostname entry from the property and
              // decide whether to ignore the host name validation or not.
              Properties p = OPatchOMSEnv.getOPatchProperties();
              // This property is read only for deploy_library commands that run without a
              // password.
              String hostKeyCheck =
                  p.getProperty("OMSPatcher.OMS_DISABLE_HOST_CHECK");
              // Only "true", in any letter case, sets the environment. Any other value runs
              // deploy_library with no extra environment.
              if (hostKeyCheck != null) {
                if (Boolean.parseBoolean(hostKeyCheck)) {
                  String[] envp =
                      new String[1];
                  // The value turns off WebLogic SSL hostname verification and constraint
                  // enforcement for the WLST session the command starts.
                  envp[0] =
                      "WLST_PROPERTIES=-Dweblogic.security.SSL.ignoreHostnameVerification=true "
                          + "-Dweblogic.security.SSL.enforceConstraints=off";
                  ret =
                      SystemCall.runtimeExec(new String[] { command }, // command
                          envp, // environmental variables
                          coreHome, // working directory
                          "", // Password
                          false, // trace in stdout as well as in return object
                          t); // Thread
                } else {
                  ret = SystemCall.runtimeExec(
                      new String[] { command }, // command
                      null, // environmental variables
                      coreHome, // working directory
                      "", // Password
                      false, // trace in stdout as well as in return object
                      t); // Thread
                }
              } else {
                ret = SystemCall.runtimeExec(new String[] { command }, // command
                    null, // environmental variables
                    coreHome, // working directory
                    "", // Password
                    false, // trace in stdout as well as in return object
                    t); // Thread
              }

            } else if (command.indexOf("apigatewayctl.bat") != -1) {
              // For apigatewayctl.bat, ORACLE_HOME is set to the core home and EMPERLOHBIN to the
              // relative path perl plus the platform separator plus bin.
              String[] envp = new String[2];
              envp[0] = "ORACLE_HOME=" + coreHome;
              envp[1] =
                  "EMPERLOHBIN=perl" + File.separator + "bin";
              ret = SystemCall.runtimeExec(new String[] { command }, // command
                  envp, // environmental variables
                  coreHome, // working directory
                  "", // Password
                  false, // trace in stdout as well as in return object
                  t); // Thread

            } else {
              // command other than with wlst and apigatewayctl.bat
              ret = SystemCall.runtimeExec(new String[] { command }, // command
                  null, // environmental variables
                  coreHome, // working directory
                  "", // Password
                  false, // trace in stdout as well as in return object
                  t); // Thread
            }
          } else {
            ret = SystemCall.runtimeExec(new String[] { command }, null,
                coreHome, feederPwd, false, t);
          }


          // check ms app status after stopping batch1
          if (command.indexOf("-all") != -1) {
            if (OPatchOMSEnv.isNZDTMode() && OPatchOMSEnv.isMultiOMSEnv()) {
              System.out
                  .println("calling the check ms app status after stopping the batch1");
              StringTokenizer strToken =
                  new StringTokenizer(OMSSessionHelper.getBatch2List(), ",");
              int size = strToken.countTokens();
              // This check runs before the command's return code is examined. If it fails, the
              // throw happens even when the command itself also failed, and the activity is left
              // in progress rather than marked failed.
              msCheckSuccess =
                  OMSSessionHelper.checkMSAppStatus(coreHome,
                      "NORMAL", size, 0, 1);
              if (!msCheckSuccess) {
                throw new RuntimeException(
                    "The app status is invalid");
              }

              StringTokenizer strToken1 =
                  new StringTokenizer(OMSSessionHelper.getBatch1List(), ",");
              // These end steps close the STOP_BATCH1 steps opened before the stop command. A
              // failure for one OMS is only printed, and the loop moves on to the next name.
              if (OMSSessionHelper.isMTMAPIsSupported) {
                while (strToken1.hasMoreTokens()) {
                  String omsname = strToken1.nextToken().trim();
                  System.out.println(" --------------- omsname is " +omsname);
                  try {
                    OMSSessionHelper.executeEndStep("STOP_BATCH1", 1,
                        omsname, "COMPLETED",
                        "stop batch1 oms is completed",
                        "All the services on the oms is stopped.");
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                }
              }
            }
          }

          // Only one of these three checks runs per command. DOWNTIME is tested first, so a
          // command holding both DOWNTIME and NORMAL gets only the downtime check.
          if (command.contains("DOWNTIME")) {
            System.out
                .println("calling the check ms app status after setting the downtime ");
            StringTokenizer strToken =
                new StringTokenizer(OMSSessionHelper.getBatch2List(), ",");
            int size = strToken.countTokens();
            msCheckSuccess =
                OMSSessionHelper.checkMSAppStatus(coreHome, "DOWNTIME",
                    size, 0, 1);
            if (!msCheckSuccess) {
              throw new RuntimeException(
                  "The app status is invalid");
            }

          } else if ((command.contains("wls:zdt") &&
              command.contains("start")) &&
              !command.contains("-oms_name")) {
            System.out
                .println("calling the check ms app status after starting the zdt of batch1");
            StringTokenizer strToken1 =
                new StringTokenizer(OMSSessionHelper.getBatch1List(), ",");
            StringTokenizer strToken2 =
                new StringTokenizer(OMSSessionHelper.getBatch2List(), ",");

            int size =
                strToken1.countTokens() + strToken2.countTokens() + 1;

            System.out.println("---------- size " + size);
            msCheckSuccess =
                OMSSessionHelper.checkMSAppStatus(coreHome, "DOWNTIME",
                    size, 1, 0);
            if (!msCheckSuccess) {
              throw new RuntimeException(
                  "The app status is invalid");
            }

            // The pause happens at most once. After checkFileAndSleep returns, isPauseVerified is
            // set, and later zdt start vertices skip the pause; the printed message tells the user
            // to delete the pause file to resume.
            if (OPatchOMSEnv.isValidateMsService() &&
                OPatchOMSEnv.isMultiOMSEnv() &&
                !OMSSessionHelper.isPauseVerified) {
              OLogger.println("Pausing the patching to verify the services...");
              OLogger.println("Delete the file " +
                  StringConstants.getPauseWhenZDTupFile(coreHome) +
                  " to resume patching\n");
              OPatchAutoLogger.println("Validate MS Services flag is set to true :: Pausing the execution....");
              OMSSessionHelper.checkFileAndSleep(StringConstants.getPauseWhenZDTupFile(coreHome));

              OMSSessionHelper.isPauseVerified = true;
            }

          } else if (command.contains("NORMAL") && OPatchOMSEnv.isMultiOMSEnv()) {
            System.out
                .println(" calling the check ms app status after setting the NORMAL flag");
            StringTokenizer strToken =
                new StringTokenizer(OMSSessionHelper.getBatch1List(), ",");
            // Example: batch-1 list "oms1,oms2" gives 2 + 1 = 3. This check runs only when more
            // than one OMS is present.
            int size = strToken.countTokens() + 1;
            msCheckSuccess =
                OMSSessionHelper.checkMSAppStatus(coreHome, "NORMAL",
                    size, 1, 0);
            if (!msCheckSuccess) {
              throw new RuntimeException(
                  "The app status is invalid");
            }

          }


          // For disconnected commands the return code is ignored. The step passes only when the
          // normal output contains "Context not fully initialized yet".
          if (command.indexOf("-disconnected") != -1) {
            if (ret.getNormalMessage().indexOf(
                "Context not fully initialized yet") == -1) {
              isSuccess = false;
              msg = new StringBuffer(ret.getNormalMessage());
              msg.append("return value : " + ret.getReturnCode());
              msg.append(" " + ret.getErrorMessage());
            }

          } else if ((command.indexOf("-oms_name") != -1) &&
              (command.indexOf("stop") != -1) &&
              (command.indexOf("oms") != -1)) {
            // Any command holding both "-oms_name" and "stop" reaches this branch, since
            // "-oms_name" itself contains "oms". Return codes 0 and 2 both count as success here.
            if (ret.getReturnCode() != 0 && ret.getReturnCode() != 2) {
              isSuccess = false;
              msg = new StringBuffer(ret.getNormalMessage());
              msg.append("return value : " + ret.getReturnCode());
              msg.append(" " + ret.getErrorMessage());
            }

          } else if (ret.getReturnCode() != 0) {
            isSuccess = false;
            msg = new StringBuffer(ret.getNormalMessage());
            msg.append("return value : " + ret.getReturnCode());
            msg.append(" " + ret.getErrorMessage());
          }

          // For apigatewayctl commands the failure is raised but neither logged nor written to the
          // activity log, so that activity stays in progress.
          if (!isSuccess) {
            if (command.indexOf("apigatewayctl") == -1) {
              OMSPatchingActivityManager.updateAndCommitActivity(oa,
                  ActivityStatus.COMPLETED_WITH_FAILURE,
                  new String[] { logFileLocation }, "");
            }
            // This code marks a failed command result. Status-check failures and other exceptions
            // end with 232 instead, provided no code was set earlier.
            OPatchAutoStateManagerFactory.getInstance().setErrorCode(239);
            if (command.indexOf("apigatewayctl") == -1) {
              OPatchAutoLogger.println(msg.toString());
            }
            throw new RuntimeException(msg.toString());
          } else {
            // update activity log with status of completed with success
            OMSPatchingActivityManager.updateAndCommitActivity(oa,
                ActivityStatus.COMPLETED_WITH_SUCCESS,
                new String[] { logFileLocation }, "");
          }

        }

      } catch (Exception e) {
        // Every Exception ends here, including the failures thrown above. A code already set
        // stays. Only the message is kept; the cause and stack trace are not chained.
        if (OPatchAutoStateManagerFactory.getInstance().getErrorCode() == 0) {
          OPatchAutoStateManagerFactory.getInstance().setErrorCode(232);
        }
        throw new RuntimeException(e.getMessage());
      } catch (Throwable tx) {
        // this is unexpected case
        tx.printStackTrace();
        // A Throwable that is not an Exception, such as an Error, is swallowed here. The activity
        // is marked failed and visit returns normally without setting an error code.
        OMSPatchingActivityManager.updateAndCommitActivity(oa,
            ActivityStatus.COMPLETED_WITH_FAILURE,
            new String[] { logFileLocation }, "");
      } finally {
        // Runs on every path through the try, including report mode, where no log file was opened
        // in this call.
        NodeUtils.closeLogFile(t);
      }

    } // end of is instance

  }
}
