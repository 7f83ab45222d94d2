/*
 * Pebble template function with one argument, opt, that turns an Optional<String> into its
 * contained text, or into an empty string when the Optional is empty, so templates can print
 * optional values directly.
 */
package com.dorrolia.df.cybertriage.reports;

import com.mitchellbosecke.pebble.extension.Function;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class UnboxOptionalString implements Function {

    @Override
    public List<String> getArgumentNames() {
        List<String> names = new ArrayList<>();
        names.add("opt");
        return names;
    }

    @Override
    public Object execute(Map<String, Object> args) {
        Optional<String> optValue = (Optional<String>) args.get("opt");
        StringBuilder result = new StringBuilder("");
        if (optValue.isPresent()) {
            result.append(optValue.get());
        }
        return result.toString();
    }
}
