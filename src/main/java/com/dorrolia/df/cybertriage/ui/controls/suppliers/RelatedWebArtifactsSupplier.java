/*
 * Finds the web artifacts related to the currently selected threat item by filtering the cached
 * web artifacts of that item's collection. The selected item's type decides the match. Process
 * instances and process configurations match DOWNLOAD artifacts with the same path. Files match
 * artifacts of any type with the same path. Active connections and DNS cache entries match on the
 * remote host identifier. The selection is read when the supplier is called, so
 * setSelectedThreatItem affects a supplier that was obtained earlier.
 */
package com.dorrolia.df.cybertriage.ui.controls.suppliers;

import com.dorrolia.df.cybertriage.core.datamodel.Collection;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.items.type.CTActiveConnection;
import com.dorrolia.df.cybertriage.core.items.type.CTDNSCacheEntry;
import com.dorrolia.df.cybertriage.core.items.type.CTFile;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessConfig;
import com.dorrolia.df.cybertriage.core.items.type.CTProcessInstance;
import com.dorrolia.df.cybertriage.core.items.type.CTWebArtifact;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelatedWebArtifactsSupplier {

	private static final Logger LOGGER = LoggerFactory.getLogger(RelatedUserDataSupplier.class.getName());

	private ThreatItem selectedThreatItem;

	public RelatedWebArtifactsSupplier() {
	}

	public final void setSelectedThreatItem(ThreatItem selectedThreatItem) {
		this.selectedThreatItem = selectedThreatItem;
	}

	/**
	 * Returns the same supplier instance each time; its result depends only on the selection at
	 * the moment it is called.
	 */
	public Supplier<Optional<List<CTWebArtifact>>> get() {
		return relatedWebArtifactsSupplier;
	}

	private final Supplier<Optional<List<CTWebArtifact>>> relatedWebArtifactsSupplier = () -> {
		// A new list is built on each call, so results from earlier selections never accumulate.
		List<CTWebArtifact> relatedWebArtifacts = new ArrayList<>();

		if (Objects.nonNull(selectedThreatItem)) {
			Collection session = selectedThreatItem.getCollection();
			Long sessionId = session.getCollectionId();

			// The type checks run in this order and the first match decides the filter.
			if (selectedThreatItem instanceof CTProcessInstance) {
				CTProcessInstance process = (CTProcessInstance) selectedThreatItem;
				// Paths are compared ignoring case, so an artifact path of c:\tools\a.exe matches
				// a process path of C:\Tools\A.EXE; with StringUtils, two null paths also count as
				// equal.
				relatedWebArtifacts.addAll(CachedSessionItems.getWebArtifacts(sessionId)
						.stream()
						.filter(web -> ((web.getArtifactType() == CTWebArtifact.ArtifactType.DOWNLOAD)
								&& (StringUtils.equalsIgnoreCase(web.getPath(), process.getPath()))))
						.collect(Collectors.toList()));
			} else if (selectedThreatItem instanceof CTActiveConnection) {
				CTActiveConnection connection = (CTActiveConnection) selectedThreatItem;
				// Artifacts match when their remote host identifier equals the connection's,
				// ignoring case.
				relatedWebArtifacts.addAll(CachedSessionItems.getWebArtifacts(sessionId)
						.stream()
						.filter(web -> (StringUtils.equalsIgnoreCase(web.getRemoteHostIdentifier(), connection.getRemoteHostIdentifier())))
						.collect(Collectors.toList()));
			} else if (selectedThreatItem instanceof CTDNSCacheEntry) {
				CTDNSCacheEntry dnsEntry = (CTDNSCacheEntry) selectedThreatItem;
				relatedWebArtifacts.addAll(CachedSessionItems.getWebArtifacts(sessionId)
						.stream()
						.filter(web -> (StringUtils.equalsIgnoreCase(web.getRemoteHostIdentifier(), dnsEntry.getRemoteHostIdentifier())))
						.collect(Collectors.toList()));
			} else if (selectedThreatItem instanceof CTFile) {
				CTFile file = (CTFile) selectedThreatItem;
				// Unlike the process branches, a file matches artifacts of any type, not only
				// downloads.
				relatedWebArtifacts.addAll(CachedSessionItems.getWebArtifacts(sessionId)
						.stream()
						.filter(web -> (StringUtils.equalsIgnoreCase(web.getPath(), file.getPath())))
						.collect(Collectors.toList()));
			} else if (selectedThreatItem instanceof CTProcessConfig) {
				CTProcessConfig programRun = (CTProcessConfig) selectedThreatItem;
				relatedWebArtifacts.addAll(CachedSessionItems.getWebArtifacts(sessionId)
						.stream()
						.filter(web -> ((web.getArtifactType() == CTWebArtifact.ArtifactType.DOWNLOAD)
								&& (StringUtils.equalsIgnoreCase(web.getPath(), programRun.getPath()))))
						.collect(Collectors.toList()));
			}

			// A selected item of any other type gets a present, empty list, while an empty
			// optional is returned only when nothing is selected.
			return Optional.of(relatedWebArtifacts);
		}

		return Optional.empty();
	};
}
