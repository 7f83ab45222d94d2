/*
 * Renders a file signature conclusion as a centered icon with a readable tooltip. Blank values
 * clear the cell, "Pending" shows a spinner, and "Unknown" gets only a tooltip. Trusted
 * conclusions get a check icon, untrusted ones a warning icon, and anything else gets no icon.
 */
package com.dorrolia.df.cybertriage.ui.cells;

import com.dorrolia.df.cybertriage.CSSImageView;
import com.dorrolia.df.cybertriage.core.items.type.CTConclusion;

import java.util.function.Supplier;

import javafx.geometry.Pos;
import javafx.scene.control.IndexedCell;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tooltip;

import org.apache.commons.lang3.StringUtils;

/**
 * Cell which prints exe signature.
 *
 * @param <X>
 * Data type that is being visualized
 */
public class ExeSignatureCell<X> extends AbstractCellFactory<X, String> {

    @Override
    void configureCell(IndexedCell<? extends String> cell, String item, boolean empty, Supplier<X> supplier) {
        cell.setAlignment(Pos.CENTER);
        supplier.get();
        // This check runs first, so the equals calls below never see null or a whitespace-only
        // value.
        if (empty || item == null || item.trim().length() == 0) {
            cell.setTooltip(null);
            cell.setGraphic(null);
            cell.setText(null);
        } else if (item.equals("Pending")) { //special case it
            cell.setText(null);
            ProgressIndicator progressIndicator = new ProgressIndicator();
            progressIndicator.setPrefSize(16, 16);
            progressIndicator.setMinSize(16, 16);
            cell.setGraphic(progressIndicator);
        } else if (item.equals("Unknown")) {
            // Clearing the graphic keeps a spinner left from an earlier pending value out of a
            // reused cell.
            cell.setGraphic(null);
            cell.setTooltip(new Tooltip("Unknown"));
        } else {
            // Each "CR_EXE" occurrence is removed, the rest is lowercased, underscores become
            // spaces and the first character is capitalized. For example, "SIGNED_BY_VENDOR"
            // becomes "Signed by vendor".
            cell.setTooltip(new Tooltip(StringUtils.capitalize(item.replace("CR_EXE", "").toLowerCase().replaceAll("_", " "))));
            // The value is matched against the enum constants' toString forms. Both TRUSTED and
            // TRUSTED_MS share the gray check icon.
            if (item.equals(CTConclusion.FileSignConclusion.TRUSTED.toString())) {
                cell.setGraphic(CSSImageView.withStyleClass("grayCheckIcon"));
            } else if (item.equals(CTConclusion.FileSignConclusion.TRUSTED_MS.toString())) {
                cell.setGraphic(CSSImageView.withStyleClass("grayCheckIcon"));
            } else if (item.equals(CTConclusion.FileSignConclusion.UNTRUSTED.toString())) {
                cell.setGraphic(CSSImageView.withStyleClass("mediumThreatIcon"));
            } else {
                cell.setGraphic(null);
            }
        }
       
    }

}
