/*
 * Turns the error lines captured from external processes into a user-facing message or a numeric
 * code. getNetuseErrorMessageString picks the most useful error line and adds guidance for
 * access-denied failures. getPsExecErrorCode maps known first-line texts to fixed codes and
 * otherwise runs a CmdKeyCommand for the host to check for stored credentials.
 */
package com.dorrolia.df.cybertriage.process;

import java.util.List;
import java.util.Optional;

public class ErrorListPostProcessorUtil {
    public static String getNetuseErrorMessageString(Optional<List<String>> errors) {
        // Fallback text returned when error lines exist but none of them qualify.
        String errorMessage = "Logon failure: Check username/password and verify access rights.";
        String retErrorMsg = "";
        if (errors.isPresent()) {
            List<String> errorMessages = errors.get();
            if (errorMessages.size() > 0) {
                // Skips lines that are empty or that start with System error or More help. Each
                // later qualifying line overwrites the earlier one, so the last qualifying line
                // wins.
                for (String em : errorMessages) {
                    if (!em.isEmpty() &&
                            !em.startsWith("System error") &&
                            !em.startsWith("More help")) {
                        retErrorMsg = em;
                        if (retErrorMsg.contains("Access is denied")) {
                            String additionalText = " Please make sure the user account has admin privileges on the remote machine. Additionally, if using a local/non-domain account, make sure you have disabled Remote UAC by setting LocalAccountTokenFilterPolicy to 1. Check documentation for details.";
                            retErrorMsg = retErrorMsg.concat(additionalText);
                        }
                    }
                }
            }
            if (!retErrorMsg.isEmpty()) {
                errorMessage = retErrorMsg;
            }
            return errorMessage;
        }
        // null means no error stream was captured, which is different from returning the fallback
        // message.
        return null;
    }

    public static int getPsExecErrorCode(Optional<List<String>> errors, String hostName) {
        // -1 is returned when there are no error lines or no rule matches.
        int exitCode = -1;
        if (errors.isPresent() && errors.get().size() > 0) {
            // Only the first error line is examined. This check must come before the generic %1
            // check, which would otherwise map this text to 193 instead of 216.
            if (errors.get().get(0).startsWith("%1 is not a valid Win32 application")) {
                exitCode = 216;
            } else if (errors.get().get(0).startsWith("This version of %1 is not compatible with ")) {
                exitCode = 193;
            } else if (errors.get().get(0).contains("%1")) {
                exitCode = 193;
            }
            else {
                // Runs the command synchronously. 61 is returned only when it exits with 0 and
                // reports the host in the credentials map; otherwise -1 stays, and an interruption
                // gives -2.
                try {
                    CmdKeyCommand command = new CmdKeyCommand.Builder().hostName(hostName).build();
                    ManagedProcessExecutor exe = new ManagedProcessExecutor<>(command);
                    int retCode = exe.call();
                    boolean isInCredsmap = command.isHostInCredentialsMap();
                    if (retCode == 0 && isInCredsmap) {
                        exitCode = 61;
                    }
                } catch (InterruptedException ex) {
                    exitCode = -2;
                }
            }
        }
        return exitCode;
    }
}
