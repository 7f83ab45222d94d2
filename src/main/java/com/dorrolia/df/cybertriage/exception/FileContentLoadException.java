/*
 * Checked exception that carries only a message string and adds no fields.
 */
package com.dorrolia.df.cybertriage.exception;

public class FileContentLoadException extends Exception{

    public FileContentLoadException(String msg){
        super(msg);
    }
}
