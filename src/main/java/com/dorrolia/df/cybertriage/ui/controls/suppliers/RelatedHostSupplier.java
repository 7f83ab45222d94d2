/*
 * Resolves the remote host of the selected threat item. Only NetworkConnectionDescriptor items
 * with a non-null remote host address object id give a result, looked up in CachedHosts by the
 * item's collection id and that id. No selection, any other item type or a null id gives an empty
 * Optional. The supplier reads the field when called, so it follows later selection changes.
 */
package com.dorrolia.df.cybertriage.ui.controls.suppliers;

import com.dorrolia.df.cybertriage.core.items.cache.CachedHosts;
import com.dorrolia.df.cybertriage.core.items.type.CTHostAddress;
import com.dorrolia.df.cybertriage.core.items.type.NetworkConnectionDescriptor;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelatedHostSupplier {

    private static final Logger LOGGER = LoggerFactory.getLogger(RelatedHostSupplier.class.getName());

    private ThreatItem selectedThreatItem;
    
    public final void setSelectedThreatItem(ThreatItem selectedThreatItem) {
        this.selectedThreatItem = selectedThreatItem;
    }

    public final Supplier<Optional<CTHostAddress>> get() {
        return relatedHostSupplier;
    }

    private final Supplier<Optional<CTHostAddress>> relatedHostSupplier = () -> {
        ThreatItem ti = selectedThreatItem;
        Optional<CTHostAddress> host  = Optional.empty();
        if (Objects.nonNull(ti)) {
            // The collection id is the session key the host cache lookup needs alongside the
            // remote id.
            Long sessionId = ti.getCollectionId();
            if (ti instanceof NetworkConnectionDescriptor) {
                Long rid = ((NetworkConnectionDescriptor) ti).getRemoteHostAddressObjectId();
                if (rid != null) {
                    host  = CachedHosts.get().getItemByRID(sessionId, rid);
                }
            }
        }
        return host;
    };

}
