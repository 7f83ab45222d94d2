/*
 * Describes an external process to run: its argument list plus an optional environment, working
 * directory, and handlers for the process's error and output streams. E and O are the result types
 * those handlers produce.
 */
package com.dorrolia.df.cybertriage.process;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;

import org.apache.commons.io.input.NullInputStream;

public interface ICommand<E,O> {
    List<String> getCommand();
    
    default Map<String, String> getEnvironmentVariables(){
        return Collections.emptyMap();
    }
    
    default Optional<Callable<E>> getErrorHandler(InputStream processErrorStream) {
        return Optional.empty();
    }
    
    default Optional<Callable<O>> getOutputHandler(InputStream processOutStream) {
        return Optional.empty();
    }
    
    // Inherit IO only when neither an error nor an output handler is provided
    default boolean inheritIO(){
        // The probe calls each handler factory once with a zero-length stream and discards any
        // handler it returns. The result is true only when neither factory supplies a handler.
        boolean isErrorHandler = !getErrorHandler(new NullInputStream(0)).isPresent();
        boolean isOutputHandler = !getOutputHandler(new NullInputStream(0)).isPresent();
        
        return isErrorHandler && isOutputHandler;
    }
    
    default Optional<File> getWorkingDir() {
        return Optional.empty();
    }
}
