/*
 * Records the service command-line flag in static state that other code reads after option
 * parsing.
 */
package com.dorrolia.df.cybertriage;

import org.netbeans.api.sendopts.CommandException;
import org.netbeans.spi.sendopts.Arg;
import org.netbeans.spi.sendopts.ArgsProcessor;
import org.netbeans.spi.sendopts.Env;

public class ArgumentsProcessor implements ArgsProcessor {

    /**
     * Static and only ever set to true, so it stays set once any processor sees the option.
     */
    private static boolean runasService = false;

    @Arg(longName = "cybertriage-service")
    public boolean argRunasService;

    @Override
    public void process(Env env) throws CommandException {
        if (argRunasService) {
            runasService = true;
        }
    }

    public static boolean isRunasService() {
        return runasService;
    }
}
