/*
 * Renders a string column whose value may be a JSON object of location data, a "pending" marker or
 * plain text. JSON values show their country_name field, and the tooltip lists the object's
 * fields. The marker and other strings are shown as given, and empty or blank values clear text,
 * tooltip and graphic.
 */
package com.dorrolia.df.cybertriage.ui.cells;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.scene.control.IndexedCell;
import javafx.scene.control.Tooltip;

import org.apache.commons.lang3.StringUtils;

public class LocationCell<X> extends AbstractCellFactory<X, String> {

    @Override
    void configureCell(IndexedCell<? extends String> cell, String item, boolean empty, Supplier<X> emptyVal) {
        if (!empty && StringUtils.isNotBlank(item)) {
            // Only a leading brace selects JSON parsing; Gson throws if such text is not
            // well-formed JSON or is not an object, so values of that kind must not start with a
            // brace.
            if (item.startsWith("{")) {
                cell.setGraphic(null);
                JsonObject o = new JsonParser().parse(item).getAsJsonObject();

                if (null != o.get("country_name")) {
                    cell.setText(o.get("country_name").getAsString());
                    // Values go through JsonElement.toString, so JSON strings keep their quotes in
                    // the tooltip, e.g. a line reads country_name : "France".
                    String tt = o.entrySet().stream()
                            .filter(e -> StringUtils.isNotBlank(e.getValue().toString()))
                            .map(e -> e.getKey() + " : " + e.getValue().toString())
                            .collect(Collectors.joining("\n"));
                    cell.setTooltip(new Tooltip(tt));
                } else {
                    // A JSON object without country_name leaves the cell blank with no tooltip.
                    cell.setText("");
                    cell.setTooltip(null);
                }

            } else if (item.equals("pending")) {
                cell.setText("Pending");
                cell.setText(item);
                cell.setTooltip(null);
            } else {
                cell.setGraphic(null);
                cell.setText(item);
                cell.setTooltip(null);
            }
        } else {
            cell.setText("");
            cell.setTooltip(null);
            cell.setGraphic(null);
        }
    }
}
