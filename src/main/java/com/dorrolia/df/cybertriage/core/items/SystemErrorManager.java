/*
 * Declares a store of system error records: one call lists them, the other adds one.
 */
package com.dorrolia.df.cybertriage.core.items;

import com.dorrolia.df.cybertriage.core.error.SystemErrorRecord;

import java.util.List;

public interface SystemErrorManager {

    List<SystemErrorRecord> getSystemErrors();

    void addSystemError(SystemErrorRecord systemError);

}
