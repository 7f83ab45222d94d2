/*
 * Looks up a PsExec exit code among the listed constants and returns the matching constant, so the
 * caller can build a user message from its text and remedy. Codes that are not listed make
 * getError throw, so the caller must handle a launch failure whose cause is unknown.
 */
package com.dorrolia.df.cybertriage.process;

import com.dorrolia.df.cybertriage.core.exception.CTBaseException;

import java.util.Arrays;

/**
 * Exit codes of a remote collection tool launch through PsExec that have a known cause. PsExec
 * exits with the Windows system error code when it cannot log on, copy or start the tool, so the
 * codes here are Windows error codes. Each message completes the sentence "Collection tool ...",
 * and the remedy tells the user what to check.
 */
public enum ProcessErrorCode {
    FILE_NOT_FOUND(2L, "could not be found on the remote host.",
            "Make sure the remote host does not block or remove the collection tool, for example by antivirus software."),
    ACCESS_DENIED(5L, "could not be started on the remote host. Access is denied.",
            "Use an account that has administrator rights on the remote host."),
    NETWORK_PATH_NOT_FOUND(53L, "could not reach the remote host. The network path was not found.",
            "Check the host name, that the host is running and reachable, and that file and printer sharing is enabled on it."),
    NETWORK_NAME_NOT_FOUND(67L, "could not be copied to the remote host. The ADMIN$ share was not found.",
            "Enable the ADMIN$ administrative share on the remote host."),
    LOGON_FAILURE(1326L, "could not log on to the remote host. The user name or password is incorrect.",
            "Check the domain, user name and password."),
    PASSWORD_EXPIRED(1330L, "could not log on to the remote host. The password of the account has expired.",
            "Change the password of the account, or use another account."),
    ACCOUNT_DISABLED(1331L, "could not log on to the remote host. The account is disabled.",
            "Enable the account, or use another account."),
    LOGON_TYPE_NOT_GRANTED(1385L, "could not log on to the remote host. The account may not log on over the network.",
            "Grant the account network logon on the remote host, or use another account."),
    ACCOUNT_LOCKED_OUT(1909L, "could not log on to the remote host. The account is locked out.",
            "Unlock the account, or use another account.");

    /**
     * Compared with == in getError, which returns the first constant in declaration order that
     * matches, so each code must appear only once.
     */
    private final long exitCode;
    private final String errorMessage;
    private final String remedy;

    ProcessErrorCode(long exitCode, String errorMessage, String remedy) {
        this.exitCode = exitCode;
        this.errorMessage = errorMessage;
        this.remedy = remedy;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getRemedy() {
        return remedy;
    }

    /**
     * @throws CTBaseException when the exit code has no known cause
     */
    public static ProcessErrorCode getError(long exitCode) throws CTBaseException {
        // A linear scan over values(). For example, getError(1326) returns LOGON_FAILURE.
        // getError(0) throws with the text "No known cause for exit code 0", because a zero exit
        // code is not listed.
        return Arrays.stream(values())
                .filter(error -> error.exitCode == exitCode)
                .findFirst()
                .orElseThrow(() -> new CTBaseException("No known cause for exit code " + exitCode));
    }
}
