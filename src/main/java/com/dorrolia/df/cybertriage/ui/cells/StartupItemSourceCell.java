/*
 * Labels where a startup item is registered: a short form of its registry key name, or Startup
 * Folder when it has no key name. The tooltip holds the full key name, or else the path.
 */
package com.dorrolia.df.cybertriage.ui.cells;

import com.dorrolia.df.cybertriage.core.items.type.SourceInfo;

import java.util.function.Supplier;

import javafx.scene.control.IndexedCell;
import javafx.scene.control.Tooltip;

public class StartupItemSourceCell<X> extends AbstractCellFactory<X, SourceInfo> {

    @Override
    void configureCell(IndexedCell<? extends SourceInfo> cell, SourceInfo item, boolean empty, Supplier<X> cOverride) {
        cOverride.get();

        if (empty || null == item) {
            cell.setTooltip(null);
            cell.setGraphic(null);
            cell.setText(null);
        } else {
            cell.setText(item.getKeyName().map((val) -> {
                // Any key under ControlSet001\Services collapses to the label Services.
                if (val.startsWith("ControlSet001\\Services")) {
                    return "Services";
                }
                // Otherwise the text after the last backslash is shown, e.g.
                // Software\Microsoft\Windows\CurrentVersion\Run gives Run. A name with no
                // backslash stays whole because lastIndexOf returns -1, and a name ending in a
                // backslash is shown in full.
                if (!val.endsWith("\\")) {
                    return val.substring(val.lastIndexOf("\\") + 1);
                }
                return val;
            }).orElse("Startup Folder")
            );
            cell.setGraphic(null);
            cell.setTooltip(new Tooltip(item.getKeyName().orElse(item.getPath().orElse(""))));
        }
    }
}
