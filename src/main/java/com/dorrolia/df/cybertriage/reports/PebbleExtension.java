/*
 * Registers one Pebble template function, "unboxOptional", backed by UnboxOptionalString.
 * getFunctions returns this same map on every call.
 */
package com.dorrolia.df.cybertriage.reports;

import com.mitchellbosecke.pebble.extension.AbstractExtension;
import com.mitchellbosecke.pebble.extension.Function;

import java.util.HashMap;
import java.util.Map;

public class PebbleExtension extends AbstractExtension {

    private final Map<String, Function> extFunctions = new HashMap<>();

    public PebbleExtension() {
        extFunctions.put("unboxOptional", new UnboxOptionalString());
    }

    @Override
    public Map<String, Function> getFunctions() {
        return this.extFunctions;
    }
}
