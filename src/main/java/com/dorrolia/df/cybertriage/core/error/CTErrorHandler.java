/*
 * Routes errors to the log and to the global event bus as CTErrorEvents, and keeps a
 * Java-serialized list of CTError objects in a file whose path comes from the local runtime
 * configuration. saveErrToFile appends one error by reading the whole list, adding to it and
 * rewriting the file. recordErrorsFromFile reads that list back, deletes the file and writes back
 * any entries left over. I/O and class-loading failures in these file methods are logged and not
 * rethrown.
 */
package com.dorrolia.df.cybertriage.core.error;

import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.session.CTErrorEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CTErrorHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(CTErrorHandler.class);

    /**
     * Always uses category ERR_CAT_UNKOWN and the dialog notification type; the -1L goes into
     * collectionId, and the delegated constructor also sets incidentId to -1L, so both ids are -1.
     */
    public static void showErrorDialog(String dialogTitle, String errorMessage, String errorDetails, Throwable ex) {
        GlobalEventManager.get().postEvent(new CTErrorEvent(new CTError(CTError.CTErrorCategory.ERR_CAT_UNKOWN, CTError.CTErrorNotificationType.ERR_NOTIFICATION_DIALOG, -1L, dialogTitle, errorMessage, errorDetails, ex)));
    }

    public static void handleErr(CTError err) {
        
        if (null != err.getCollectionId()) {
            
            if (err.getCollectionId() > 0 && err.getCategory() != CTError.CTErrorCategory.ERR_CAT_DB_DOWN) {
            }
        }
        
        // With a null Throwable SLF4J logs just the message; otherwise the stack trace is logged
        // too.
        LOGGER.error(err.getMsg(), err.getEX());
        GlobalEventManager.get().postEvent(new CTErrorEvent(err));
    }
    
    private static void saveErrToFile(CTError err) {
        
        List<CTError> errorList;
        String sessionErrorsFilePathName = LocalRuntimeConfigMgr.getRuntimeConfig().getErrorsFilePathName();

        try {
            if (new java.io.File(sessionErrorsFilePathName).exists()) {
                // The file holds one serialized List; the cast checks only that it is a List, not
                // the type of its elements.
                ObjectInputStream ois = new ObjectInputStream(new FileInputStream(sessionErrorsFilePathName));
                errorList = (List<CTError>) ois.readObject();
                ois.close();
            } else {
                // First write: creates missing parent directories and starts an empty list; the
                // mkdirs result is not checked, so a failure shows up as a FileNotFoundException
                // when the output stream is opened.
                new java.io.File(sessionErrorsFilePathName).getParentFile().mkdirs();
                errorList = new ArrayList<CTError>();
            }

            errorList.add(err);

            // The whole list is rewritten on every call, so the cost of writing grows with the
            // number of saved errors.
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(sessionErrorsFilePathName));
            oos.writeObject(errorList);
            oos.close();

        } catch (FileNotFoundException ex) {
            // Nothing much we can do now.
            LOGGER.error("FileNotFoundException in saving error to file : " + sessionErrorsFilePathName, ex);
        } catch (IOException ex) {
            // Nothing much we can do now.
            LOGGER.error("IOException in saving error to file : " + sessionErrorsFilePathName, ex);
        } catch (ClassNotFoundException ex) {
            // Nothing much we can do now.
            LOGGER.error("ClassNotFoundException in reading error file : " + sessionErrorsFilePathName, ex);
        }
                
    }
    
    public static void recordErrorsFromFile() {
        
        String sessionErrorsFilePathName = LocalRuntimeConfigMgr.getRuntimeConfig().getErrorsFilePathName();
        // If error file does not exist, no errors to record
        if (new java.io.File(sessionErrorsFilePathName).exists() == false) {
            return ;
        }
        
        LOGGER.info("Recording unsaved errors in the DB." + sessionErrorsFilePathName);

        try {
            // Reads the whole list in one go; the file is deleted right after, so later steps work
            // only on the in-memory copy.
            ObjectInputStream ois = new ObjectInputStream(new FileInputStream(sessionErrorsFilePathName));
            List<CTError> errorList = (List<CTError>) ois.readObject();
            ois.close();

            // Delete the errors file
            new java.io.File(sessionErrorsFilePathName).delete();

            List<CTError> handledErrors = new ArrayList<CTError>();
            // Each entry is moved to handledErrors in order; an exception stops the loop at that
            // entry, leaving it and every later entry in errorList. The removeAll below matches by
            // identity, because CTError does not override equals.
            for (CTError err : errorList) {
                try {
                    handledErrors.add(err);
                } catch (Exception ex) {
                    LOGGER.error("Exception in saving errors to DB. ", ex);
                    break;
                }
            }

            // Remove the error records already handled
            errorList.removeAll(handledErrors);

            // If there are errors leftover, they have to be saved back into the file for now
            if (!errorList.isEmpty()) {
                // Leftovers recreate the file at the same path, so the next call picks them up
                // again; when nothing is left, the file stays deleted.
                LOGGER.info("Some errors could not be written to DB. Saving them back to the error file : " + sessionErrorsFilePathName);
                ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(sessionErrorsFilePathName));
                oos.writeObject(errorList);
                oos.close();
            }

        } catch (FileNotFoundException ex) {
            // Nothing much we can do now.
            LOGGER.error("FileNotFoundException in reading error file : " + sessionErrorsFilePathName, ex);
        } catch (IOException ex) {
            // Nothing much we can do now.
            LOGGER.error("IOException in reading error file : " + sessionErrorsFilePathName, ex);
        } catch (ClassNotFoundException ex) {
            // Nothing much we can do now.
            LOGGER.error("ClassNotFoundException in reading error file : " + sessionErrorsFilePathName, ex);
        }

    }

        
}
