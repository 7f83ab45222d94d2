/*
 * Supplies the user-related data shown for whichever threat item is currently selected. A user is
 * taken from the selection, and from that user come three paged logon-session queries (local,
 * outbound remote, inbound remote) and a cached list of mounted drives. Every supplier reads the
 * selection at call time rather than when it is built, so calling setSelectedThreatItem changes
 * what all previously handed-out suppliers return on their next call. Callers get the five
 * suppliers bundled in a RelatedUserDataSupplierProvider through get(). The logon suppliers take
 * their page window from PagedSupplier's limit and offset.
 */
package com.dorrolia.df.cybertriage.ui.controls.suppliers;

import com.dorrolia.df.cybertriage.core.db.LogonSessionQueryConstraints;
import com.dorrolia.df.cybertriage.core.items.SessionItemsManager;
import com.dorrolia.df.cybertriage.core.items.cache.CachedSessionItems;
import com.dorrolia.df.cybertriage.core.items.type.CTLogonSession;
import com.dorrolia.df.cybertriage.core.items.type.CTMountedDrive;
import com.dorrolia.df.cybertriage.core.items.type.CTUser;
import com.dorrolia.df.cybertriage.core.items.type.ThreatItem;
import com.dorrolia.df.cybertriage.core.items.type.UserThreatItemBase;
import com.dorrolia.df.cybertriage.cyberDbManager.RelativeDirection;
import com.dorrolia.df.cybertriage.exception.AppException;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RelatedUserDataSupplier {

	private static final Logger LOGGER = LoggerFactory.getLogger(RelatedUserDataSupplier.class.getName());

	/**
	 * Shared by every supplier below and read fresh on each call; null means nothing is selected,
	 * and every supplier then returns an empty optional.
	 */
	private ThreatItem selectedThreatItem;

	public RelatedUserDataSupplier() {
	}

	public final void setSelectedThreatItem(ThreatItem selectedThreatItem) {
		this.selectedThreatItem = selectedThreatItem;
	}

	/**
	 * The returned supplier is the same instance for the life of this object, and each time it is
	 * called it builds a new provider around the same five inner suppliers.
	 */
	public Supplier<Optional<RelatedUserDataSupplierProvider>> get() {
		return relatedUserDataSupplierProvider;
	}

	private final Supplier<Optional<CTUser>> relatedUserSupplier = () -> {
		// Reads the field once so the null check, the type tests and the cast all see the same
		// item even if the selection is replaced meanwhile; types other than the two handled here
		// yield an empty optional.
		ThreatItem ti = selectedThreatItem;
		if (Objects.nonNull(ti)) {
			if (ti instanceof UserThreatItemBase) {
				UserThreatItemBase uti = (UserThreatItemBase) ti;
				return uti.getUser();
			} else if (ti instanceof CTLogonSession) {
				CTLogonSession ls = (CTLogonSession) ti;
				return ls.getLocalUser();
			}
		}
		return Optional.empty();
	};

	/**
	 * Populate a paged supplier to support retrieval of local login events.
	 */
	private final Supplier<Optional<List<CTLogonSession>>> relatedLocalUserLogonEventsSupplier = new PagedSupplier<Optional<List<CTLogonSession>>>() {
		@Override
		public Optional<List<CTLogonSession>> get() {

			// An empty optional means no user could be derived, while a present optional means the
			// query ran, even if it found nothing.
			if (relatedUserSupplier.get().isPresent()) {
				CTUser currentUser = relatedUserSupplier.get().get();
				// Starts as an empty immutable list so that a failed query still returns a
				// present, empty list; the failure is only visible in the log, not to the caller.
				List<CTLogonSession> loginSessions = List.of();
				try {
					LogonSessionQueryConstraints constraints = new LogonSessionQueryConstraints();
					// For example, with the default limit of 1000 and the offset set to 2000, the
					// query asks for the third page, sessions 2001 to 3000.
					constraints.setOffset(getOffset());
					constraints.setLimit(getLimit());

					// Restricted to local interactive logons whose destination account is the
					// user's OS account, so these are logons made into this user's account on the
					// machine.
					constraints.setLogonType(List.of(CTLogonSession.LogonType.LT_LOCAL_INTERACTIVE.name()));
					constraints.setDstOsAccountObjectIds(List.of(currentUser.getOsAccountId()));

					// The query is scoped to the collection the user belongs to, and the
					// constraints are passed as JSON parameters through the adaptor.
					loginSessions = SessionItemsManager.getInstance().getLogonSessions(
							currentUser.getCollection().getCollectionId(),
							new LogonSessionQueryConstraints.JSONParamAdaptor(constraints));
				} catch (AppException ae) {
					LOGGER.error("Error getting login sessions", ae);
				}
				return Optional.of(loginSessions);
			} else {
				return Optional.empty();
			}
		}
	};

	/**
	 * Populate a paged supplier to support retrieval of remote login events. The
	 * logon events are those from the current user on the selected item, to
	 * destinations outside of the selected item.
	 */
	private final Supplier<Optional<List<CTLogonSession>>> relatedRemoteUserLogonOutboundEventsSupplier = new PagedSupplier<Optional<List<CTLogonSession>>>() {
		@Override
		public Optional<List<CTLogonSession>> get() {

			if (relatedUserSupplier.get().isPresent()) {
				CTUser currentUser = relatedUserSupplier.get().get();
				List<CTLogonSession> loginSessions = List.of();
				try {
					LogonSessionQueryConstraints constraints = new LogonSessionQueryConstraints();
					constraints.setOffset(getOffset());
					constraints.setLimit(getLimit());

					// Note, this does not include network logons
					constraints.setLogonType(List.of(CTLogonSession.LogonType.LT_REMOTE_INTERACTIVE.name()));

					// The current user should be the source, with the destination outside of the selected item
					constraints.setDirection(RelativeDirection.OUTGOING.name());
					// The user must be the source account here, unlike the local and inbound
					// queries, which match the user as the destination.
					constraints.setSrcOsAccountObjectIds(List.of(currentUser.getOsAccountId()));

					loginSessions = SessionItemsManager.getInstance().getLogonSessions(
							currentUser.getCollection().getCollectionId(),
							new LogonSessionQueryConstraints.JSONParamAdaptor(constraints));
				} catch (AppException ae) {
					LOGGER.error("Error getting login sessions", ae);
				}
				return Optional.of(loginSessions);
			} else {
				return Optional.empty();
			}
		}
	};

	/**
	 * Populate a paged supplier to support retrieval of remote login events. The
	 * logon events are "inbound" which from the point of view of the user,
	 * originate from another system and target this item. So this should mean that
	 * the source address is not part of the selected item.
	 */
	private final Supplier<Optional<List<CTLogonSession>>> relatedRemoteUserLogonInboundEventsSupplier = new PagedSupplier<Optional<List<CTLogonSession>>>() {
		@Override
		public Optional<List<CTLogonSession>> get() {

			if (relatedUserSupplier.get().isPresent()) {
				CTUser currentUser = relatedUserSupplier.get().get();
				List<CTLogonSession> loginSessions = List.of();
				try {
					LogonSessionQueryConstraints constraints = new LogonSessionQueryConstraints();
					constraints.setOffset(getOffset());
					constraints.setLimit(getLimit());

					// The current user should be the destination, with the source outside of the selected item
					constraints.setDirection(RelativeDirection.INCOMING.name());
					// Inbound accepts both remote interactive and network logon types, which is
					// wider than the outbound query.
					constraints.setLogonType(List.of(
							CTLogonSession.LogonType.LT_REMOTE_INTERACTIVE.name(),
							CTLogonSession.LogonType.LT_NETWORK.name()));
					constraints.setDstOsAccountObjectIds(List.of(currentUser.getOsAccountId()));

					loginSessions = SessionItemsManager.getInstance().getLogonSessions(
							currentUser.getCollection().getCollectionId(),
							new LogonSessionQueryConstraints.JSONParamAdaptor(constraints));
				} catch (AppException ae) {
					LOGGER.error("Error getting login sessions", ae);
				}
				return Optional.of(loginSessions);
			} else {
				return Optional.empty();
			}
		}
	};

	/**
	 * Reads from the session item cache instead of querying the database, so paging does not
	 * apply. Only CTMountedDrive entries related to the user are kept, and a user with no drives
	 * gets a present, empty list.
	 */
	private final Supplier<Optional<List<CTMountedDrive>>> mountedDrivesSupplier = () -> {
		if (relatedUserSupplier.get().isPresent()) {
			CTUser currentUser = relatedUserSupplier.get().get();
			return Optional.of(CachedSessionItems.getNWConnectionDescriptors(
						currentUser.getCollection().getCollectionId())
					.stream()
					.filter(item -> item instanceof CTMountedDrive)
					.map(item -> (CTMountedDrive)item)
					.filter(item -> item.isItemRelatedToUser(currentUser))
					.collect(Collectors.toList()));
		} else {
			return Optional.empty();
		}
	};

	/**
	 * Bundles the five suppliers so a view can take them as one value; the references are fixed at
	 * construction and exposed only through getters.
	 */
	public static class RelatedUserDataSupplierProvider {
		private final Supplier<Optional<CTUser>> userSupplier;
		private final Supplier<Optional<List<CTLogonSession>>> localLogonEventsSupplier;
		private final Supplier<Optional<List<CTLogonSession>>> remoteLogonOutboundEventsSupplier;
		private final Supplier<Optional<List<CTLogonSession>>> remoteLogonInboundEventsSupplier;
		private final Supplier<Optional<List<CTMountedDrive>>> mountedDrivesSupplier;

		public RelatedUserDataSupplierProvider(Supplier<Optional<CTUser>> userSupplier,
			   Supplier<Optional<List<CTLogonSession>>> localLogonEventsSupplier,
			   Supplier<Optional<List<CTLogonSession>>> remoteLogonOutboundEventsSupplier,
			   Supplier<Optional<List<CTLogonSession>>> remoteLogonInboundEventsSupplier,
			   Supplier<Optional<List<CTMountedDrive>>> mountedDrivesSupplier) {
			this.userSupplier = userSupplier;
			this.localLogonEventsSupplier = localLogonEventsSupplier;
			this.remoteLogonOutboundEventsSupplier = remoteLogonOutboundEventsSupplier;
			this.remoteLogonInboundEventsSupplier = remoteLogonInboundEventsSupplier;
			this.mountedDrivesSupplier = mountedDrivesSupplier;
		}

		public Supplier<Optional<CTUser>> getUserSupplier() {
			return userSupplier;
		}

		public Supplier<Optional<List<CTLogonSession>>> getLocalLogonEventsSupplier() {
			return localLogonEventsSupplier;
		}

		public Supplier<Optional<List<CTLogonSession>>> getRemoteLogonOutboundEventsSupplier() {
			return remoteLogonOutboundEventsSupplier;
		}

		public Supplier<Optional<List<CTMountedDrive>>> getMountedDrivesSupplier() {
			return mountedDrivesSupplier;
		}

		public Supplier<Optional<List<CTLogonSession>>> getRemoteLogonInboundEventsSupplier() {
			return remoteLogonInboundEventsSupplier;
		}
	}

	/**
	 * Always present, since a provider is built on every call even when no item is selected; the
	 * emptiness shows up only when the inner suppliers are called.
	 */
	private final Supplier<Optional<RelatedUserDataSupplierProvider>> relatedUserDataSupplierProvider = () -> Optional.of(
			new RelatedUserDataSupplierProvider(
				relatedUserSupplier,
				relatedLocalUserLogonEventsSupplier,
				relatedRemoteUserLogonOutboundEventsSupplier,
				relatedRemoteUserLogonInboundEventsSupplier,
				mountedDrivesSupplier)
			);
	
	/**
	 * Limit and offset supplier. Requires setting the new offset before each call.
	 */
	public abstract class PagedSupplier<T> implements Supplier<T> {

		/**
		 * These defaults hold until changed and are not reset after a query, so calling a supplier
		 * again without a new offset returns the same page.
		 */
		private Long limit = 1000L;
		private Long offset = 0L;

		protected Long getLimit() {
			return limit;
		}

		public void setLimit(Long limit) {
			this.limit = limit;
		}

		protected Long getOffset() {
			return offset;
		}

		public void setOffset(Long offset) {
			this.offset = offset;
		}
	}
}
