/*
 * Provides the DLL files loaded by a selected process instance. The setter stores the item, and
 * the supplier checks its type each time it is called. A process instance yields its DLLs,
 * possibly an empty list. Any other item, or no selection, yields an empty Optional.
 */
package com.dorrolia.df.cybertriage.ui.controls.suppliers;

import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class RelatedDllsSupplier {

    private ThreatItem selectedThreatItem;

    public final void setSelectedThreatItem(ThreatItem selectedThreatItem) {
        this.selectedThreatItem = selectedThreatItem;
    }

    public final Supplier<Optional<List<CTFile>>> get() {
        return relatedDllsSupplier;
    }

    private final Supplier<Optional<List<CTFile>>> relatedDllsSupplier = () -> {
        List<CTFile> relatedDlls = new ArrayList<>();
        // instanceof is already false for null, so the item must simply be a process instance.
        if (Objects.nonNull(selectedThreatItem) && selectedThreatItem instanceof CTProcessInstance) {

            CTProcessInstance selProcess = (CTProcessInstance) selectedThreatItem;
            // The DLLs are collected into a new list owned by this call, separate from the
            // collection getDllFiles returns.
            relatedDlls.addAll(selProcess.getDllFiles().stream().collect(Collectors.toList()));
            return Optional.of(relatedDlls);
        }
        return Optional.empty();
    };
}
