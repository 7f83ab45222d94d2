/*
 * Holds the outcome of a native process launch: exit code, cause, stderr and stdout. Fields
 * missing from the JSON keep their defaults of 0 and empty strings. getTrace and toString format
 * these fields for logging.
 */
package com.dorrolia.df.cybertriage.jni;

import org.apache.commons.lang3.StringUtils;

public class ProcessLaunch {

    private long exitCode = 0;
    private String cause = "";
    private String stdErr = "";
    private String stdOut = "";

    public long getExitCode() {
        return exitCode;
    }

    public void setExitCode(long exitCode) {
        this.exitCode = exitCode;
    }

    public String getCause() {
        return cause;
    }

    public void setCause(String cause) {
        this.cause = cause;
    }

    public String getStdErr() {
        return stdErr;
    }

    public void setStdErr(String stdErr) {
        this.stdErr = stdErr;
    }

    public String getStdOut() {
        return stdOut;
    }

    public void setStdOut(String stdOut) {
        this.stdOut = stdOut;
    }

    public String getTrace() {
        // Each "~" is turned into a newline, stderr comes before stdout, and a blank part becomes
        // "N/A" with no trailing newline. For example, stdErr "a~b" and an empty stdOut give
        // "a\nb\nN/A".
        return (StringUtils.isNotBlank(getStdErr()) ? getStdErr().replaceAll("~", "\n") +"\n" : "N/A") + (StringUtils.isNotBlank(getStdOut()) ? getStdOut().replaceAll("~", "\n")+"\n" : "N/A");
    }

    @Override
    public String toString() {
        return "Exit Code : " + getExitCode() + "\n" + "Cause " + (StringUtils.isNotBlank(getCause()) ? getCause() : "N/A") + "\n" + "Trace " + getTrace();
    }
}
