/*
 * Finds the configuration items linked to one selected threat item and returns them paired with a
 * display label. The setter only stores the item, and the supplier reads it each time it is
 * called, so one supplier instance follows every later selection. A file-correlated threat is
 * matched by path against scheduled tasks and session config items, ignoring case. A user is
 * matched by asking each session config item whether it relates to that user.
 */
package com.dorrolia.df.cybertriage.ui.controls.suppliers;

import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.items.cache.CachedConfigItems;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.items.type.CTConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTUser;
import com.dorrolia.df.cybertriage.core.items.type.FileCorrelatedThreat;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.util.Pair;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigItemsSupplier {

    private final static Logger LOGGER = LoggerFactory.getLogger(ConfigItemsSupplier.class.getName());

    private ThreatItem selectedThreatItem;

    public final void setSelectedThreatItem(ThreatItem selectedThreatItem) {
        this.selectedThreatItem = selectedThreatItem;
    }

    public Supplier<Optional<Pair<String, List<CTConfig>>>> get() {
        return configItemsSupplier;
    }

    private final Supplier<Optional<Pair<String, List<CTConfig>>>> configItemsSupplier = () -> {
        // Reading the field once into a local gives the filter lambdas a single effectively final
        // value, even if the selection changes while the streams run.
        ThreatItem ti = selectedThreatItem;
        List<CTConfig> relatedConfigItems = new ArrayList<>();
        if (Objects.nonNull(ti)) {
            Collection session = ti.getCollection();
            // Stays empty for item types other than file-correlated threats and users, which still
            // get a present Optional holding an empty label and an empty list.
            String description = "";
            if (ti instanceof FileCorrelatedThreat) {
                String path = ((FileCorrelatedThreat) ti).getPath();
                description = "Startup items for path " + path;
                // Scheduled tasks are matched on their default action path, while session config
                // items below are matched on their own path. Null paths are skipped before
                // equalsIgnoreCase is called.
                relatedConfigItems.addAll(CachedConfigItems.get().getScheduledTasks(session.getCollectionId()).stream()
                        .filter(configItem -> Objects.nonNull(configItem.getDefaultActionPath()) && configItem.getDefaultActionPath().equalsIgnoreCase(path))
                        .collect(Collectors.toList()));
                relatedConfigItems.addAll(CachedSessionItems.getConfigItems(ti.getCollectionId()).stream()
                        .filter(configItem -> Objects.nonNull(configItem.getPath()) && configItem.getPath().equalsIgnoreCase(path))
                        .collect(Collectors.toList()));
            } else if (ti instanceof CTUser) {
                description = "Startup items for  user " + ((CTUser) ti).getUserInfo();
                relatedConfigItems.addAll(CachedSessionItems.getConfigItems(ti.getCollectionId()).stream()
                        .filter(configItem -> configItem.isItemRelatedToUser((CTUser) ti))
                        .collect(Collectors.toList()));
            }
            // Present for any non-null selection, even when no item matched. An empty Optional
            // means nothing is selected.
            return Optional.of(new Pair<>(description, relatedConfigItems));
        }
        return Optional.empty();
    };
}
