/*
 * Caches Incident objects in memory, with a unique index on incident id and a navigable index on
 * name. A read-write lock guards all access. load rebuilds the cache from IncidentManager and
 * applies recent access times. Lookups by id or name serve hits under the read lock and, on a
 * miss, call loadIncident, which reads IncidentManager and replaces any cached copy under the
 * write lock. Event-bus handlers reload, remove or refresh incidents and post UI events, some only
 * in client mode. CachedCollections calls handleNewSessionEvent when a new collection arrives.
 */
package com.dorrolia.df.cybertriage.core;

import com.dorrolia.df.cybertriage.api.services.model.OperationStatus;
import com.dorrolia.df.cybertriage.core.config.LocalRuntimeConfigMgr;
import com.dorrolia.df.cybertriage.core.config.RuntimeMode;
import com.dorrolia.df.cybertriage.core.datamodel.Incident;
import com.dorrolia.df.cybertriage.core.event.GlobalEventManager;
import com.dorrolia.df.cybertriage.core.event.psa.IncidentDeleteEvent;
import com.dorrolia.df.cybertriage.core.event.psa.IncidentUpdateEvent;
import com.dorrolia.df.cybertriage.core.event.psa.NewIncidentEvent;
import com.dorrolia.df.cybertriage.core.local.IncidentConfiguration;
import com.dorrolia.df.cybertriage.cyberDbManager.FieldName;
import com.dorrolia.df.cybertriage.exception.AppException;
import com.dorrolia.df.cybertriage.utils.DeleteState;
import com.dorrolia.fx.event.IncidentDeleteUIEvent;
import com.dorrolia.fx.event.RefreshIncidentUIEvent;
import com.google.common.eventbus.Subscribe;
import com.googlecode.cqengine.ConcurrentIndexedCollection;
import com.googlecode.cqengine.IndexedCollection;
import com.googlecode.cqengine.attribute.Attribute;
import com.googlecode.cqengine.attribute.SimpleAttribute;
import com.googlecode.cqengine.index.navigable.NavigableIndex;
import com.googlecode.cqengine.index.unique.UniqueIndex;
import com.googlecode.cqengine.query.QueryFactory;
import com.googlecode.cqengine.query.option.QueryOptions;
import com.googlecode.cqengine.resultset.common.NoSuchObjectException;
import com.googlecode.cqengine.resultset.common.NonUniqueObjectException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedIncidents {
    private static final Logger LOGGER = LoggerFactory.getLogger(CachedIncidents.class);
    private final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    private final IndexedCollection<Incident> incidents;

    /**
     * Names come from the cached snapshot only, with no database lookup; incidents that share a
     * name each contribute an entry.
     */
    public List<String> getAllIncidentNames() {
        return this.listIncidents()
                .stream()
                .map(Incident::getName)
                .collect(Collectors.toList());
    }

    public Optional<Incident> getIncident(long incidentId) {
        Optional<Incident> _incident = Optional.empty();
        rwl.readLock().lock();
        try {
            // NoSuchObjectException on a miss is swallowed so the code falls through to
            // loadIncident; NonUniqueObjectException returns empty without loading.
            _incident = Optional.of(incidents.retrieve(QueryFactory.equal(INCIDENT_ID, incidentId)).uniqueResult());
        } catch (NonUniqueObjectException ex) {
            LOGGER.error("Multiple incidents found with name {}. ", incidentId);
            return Optional.empty();
        } catch (NoSuchObjectException ignored) {
        } finally {
            rwl.readLock().unlock();
        }
        if (_incident.isPresent()) {
            return _incident;
        }

        // Called after the read lock is released, because loadIncident takes the write lock and a
        // thread's own read lock cannot be upgraded.
        return Optional.ofNullable(loadIncident(incidentId));
    }

    /**
     * The name index is not unique, so two cached incidents sharing a name make this lookup return
     * empty rather than pick one.
     */
    public Optional<Incident> getIncident(String incidentName) {

        Optional<Incident> _incident = Optional.empty();
        rwl.readLock().lock();
        try {
            _incident = Optional.of(incidents.retrieve(QueryFactory.equal(INCIDENT_NAME, incidentName)).uniqueResult());
        } catch (NonUniqueObjectException ex) {
            LOGGER.error("Multiple incidents found with name {}. ", incidentName);
            return Optional.empty();
        } catch (NoSuchObjectException ignored) {
        } finally {
            rwl.readLock().unlock();
        }
        if (_incident.isPresent()) {
            return _incident;
        }

        return Optional.ofNullable(loadIncident(incidentName));
    }

    /**
     * The database read happens while the write lock is held, so all readers wait for it. Cached
     * entries with the same name are removed before the fresh copy is added, so a reload replaces
     * rather than duplicates. Returns null, leaving the cache untouched, when IncidentManager has
     * no such incident or throws AppException.
     */
    private Incident loadIncident(String incidentName) {
        rwl.writeLock().lock();
        try {
            Optional<Incident> oInc = IncidentManager.getInstance().getIncident(incidentName);
            if (!oInc.isPresent()) {
                return null;
            }
            List<Incident> incs = incidents.retrieve(QueryFactory.equal(INCIDENT_NAME, incidentName)).stream().collect(Collectors.toList());
            if (!incs.isEmpty()) {
                LOGGER.debug("Incidents found while trying to load - possible timing issue", incs);
                incidents.removeAll(incs);
            }
            incidents.add(oInc.get());
            return oInc.get();
        } catch (AppException ex) {
            LOGGER.error("Error looking up incident by name {}", incidentName, ex);
        } finally {
            rwl.writeLock().unlock();
        }
        return null;
    }

    /**
     * Works like the name variant but matches by id; removing the old copy first keeps the unique
     * id index from holding two objects with one id. It is reached from handleNewSessionEvent, the
     * event handlers and updateIncidentProperty.
     */
    Incident loadIncident(long incidentId) {
        rwl.writeLock().lock();
        try {
            Optional<Incident> oInc = IncidentManager.getInstance().getIncident(incidentId);
            if (!oInc.isPresent()) {
                return null;
            }
            List<Incident> incs = incidents.retrieve(QueryFactory.equal(INCIDENT_ID, incidentId)).stream().collect(Collectors.toList());
            if (!incs.isEmpty()) {
                LOGGER.debug("Incident found in cache already while trying to load.", incs);
                incidents.removeAll(incs);
            }
            incidents.add(oInc.get());
            return oInc.get();

        } catch (AppException ex) {
            LOGGER.error("Error looking up incident by id {}", incidentId, ex);
        } finally {
            rwl.writeLock().unlock();
        }
        return null;
    }


    /**
     * Inserts the given object directly, without reading IncidentManager.
     */
    public void addIncident(Incident incident) {
        rwl.writeLock().lock();
        try {
            this.incidents.add(incident);
        } finally {
            rwl.writeLock().unlock();
        }
    }

    public List<Incident> listIncidents() {
        rwl.readLock().lock();
        try {
            // Copies the matches into a new list under the read lock, so callers can iterate after
            // the lock is released. The incident objects themselves are shared with the cache.
            return this.incidents.retrieve(QueryFactory.all(Incident.class)).stream().collect(Collectors.toList());
        } finally {
            rwl.readLock().unlock();
        }
    }

    public void load() {
        rwl.writeLock().lock();
        try {
            // The cache is cleared before the reload, so if IncidentManager throws, the cache is
            // left empty. Access times are matched on the id as text; for example, a stored entry
            // "12#500" sets incident 12's last access timestamp to 500.
            this.incidents.clear();
            Map<String, Long> recentIncidentMap = loadIncidentAccessTimes();
            IncidentManager im = IncidentManager.getInstance();
            List<Incident> _incidents = im.listIncidents();
            if(!_incidents.isEmpty()) {
                for (Incident incident : _incidents) {
                    if (recentIncidentMap.containsKey(String.valueOf(incident.getIncidentId()))) {
                        incident.setLastAccessTimestamp(recentIncidentMap.get(String.valueOf(incident.getIncidentId())));
                    }
                }
                this.incidents.addAll(_incidents);
            }
        } catch (AppException ex) {
            LOGGER.error("Error looking up incidents", ex);
        }
        finally {
            rwl.writeLock().unlock();
        }
    }

    /**
     * Sends the change to IncidentManager and, on status 200, reloads the cached copy. The write
     * lock is held throughout. The nested getIncident and loadIncident still work because a
     * ReentrantReadWriteLock write holder may also take the read lock and re-enter the write lock.
     * Returns false for any other status or an AppException.
     */
    public boolean updateIncidentProperty(long incidentId, FieldName property, String value) {
        rwl.writeLock().lock();
        try {
            OperationStatus status = IncidentManager.getInstance().updateIncidentProperty(incidentId, property.toString(), value);
            if (status.getStatus() != 200) {
                return false;
            }
            // getIncident loads on a miss, so this reload runs whenever the incident exists in the
            // cache or in IncidentManager, possibly reading it twice.
            getIncident(incidentId).ifPresent(_incident -> {
                loadIncident(incidentId);
            });
            return true;
        } catch (AppException ex) {
            LOGGER.error(String.format("Error updating property %s for incident id %d ", property, incidentId), ex);
        } finally {
            rwl.writeLock().unlock();
            // The UI refresh is posted in the finally block, so it fires on success, on a non-200
            // status and on an exception alike, after the lock is released.
            GlobalEventManager.getUIAsync().postEvent(new RefreshIncidentUIEvent(this, incidentId));
        }
        return false;
    }

    /**
     * Unlike the collection variant, the id part stays a string and only the time is parsed, so
     * only an entry with a non-numeric time is dropped.
     */
    private Map<String, Long> loadIncidentAccessTimes() {
        List<String> recidentIncidents = IncidentConfiguration.getRecentIncidentIds();
        Map<String, Long> recentIncidentsMap = new HashMap<>();
        for (String recentIncident : recidentIncidents) {
            if (recentIncident.contains("#")) {
                String[] split = recentIncident.split("#");
                try {
                    recentIncidentsMap.put(split[0], Long.valueOf(split[1]));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return recentIncidentsMap;
    }

    /**
     * Reloads the incident that owns a newly cached collection, so its cached copy is read again
     * from IncidentManager.
     */
    void handleNewSessionEvent(long incidentId) {
        loadIncident(incidentId);
    }

    /**
     * Only client mode reloads here, and the UI refresh goes out only when the incident was found.
     */
    @Subscribe
    public void handle(NewIncidentEvent event) {
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() != RuntimeMode.CLIENT) {
            return;
        }
        LOGGER.debug("Handling NewIncident - loadIncident called {}", event.getIncidentId());
        Incident incident = loadIncident(event.getIncidentId().longValue());
        if (null != incident) {
            GlobalEventManager.getAsync().postEvent(new RefreshIncidentUIEvent(this, event.getIncidentId()));
        }
    }

    /**
     * Follows the same pattern as the collection delete handler. A STARTED delete removes the
     * incident only in client mode, any other state removes it in every mode, and outside server
     * mode the state and message are forwarded to the UI.
     */
    @Subscribe
    public void handle(IncidentDeleteEvent event) {
        if (event.getDeleteState() == DeleteState.STARTED) {
            if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT) {
                removeIncident(event.getIncidentId());
            }
        } else {
            removeIncident(event.getIncidentId());
        }
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() != RuntimeMode.SERVER) {
            GlobalEventManager.getUIAsync().postEvent(new IncidentDeleteUIEvent(this, event.getDeleteState(), event.getIncidentId(), event.getMessage()));
        }
    }

    private void removeIncident(Long incidentId) {
        rwl.writeLock().lock();
        try {
            // incidentId is unboxed for the comparison, so a null id throws NullPointerException.
            this.incidents.removeIf(inc -> inc.getIncidentId() == incidentId.longValue());
        } finally {
            rwl.writeLock().unlock();
        }
    }

    /**
     * In client mode the incident is reloaded if it is cached or loadable. The UI refresh is
     * posted in every mode.
     */
    @Subscribe
    public void handle(IncidentUpdateEvent event) {
        if (LocalRuntimeConfigMgr.getRuntimeConfig().getMode() == RuntimeMode.CLIENT) {
            if (getIncident(event.getIncidentId()).isPresent()) {
                loadIncident(event.getIncidentId());
            }
        }
        GlobalEventManager.getUIAsync().postEvent(new RefreshIncidentUIEvent(this, event.getIncidentId()));
    }

    private CachedIncidents() {
        this.incidents = new ConcurrentIndexedCollection<>();
        // The navigable name index backs the name lookups and the unique id index backs the id
        // lookups.
        this.incidents.addIndex(NavigableIndex.onAttribute(INCIDENT_NAME));
        incidents.addIndex(UniqueIndex.onAttribute(INCIDENT_ID));
    }

    public static CachedIncidents get() {
        return INSTANCE;
    }

    private static final Attribute<Incident, Long> INCIDENT_ID = new SimpleAttribute<Incident, Long>("incidentId") {
        @Override
        public Long getValue(final Incident inc, QueryOptions queryOptions) {
            return inc.getIncidentId();
        }
    };

    private static final Attribute<Incident, String> INCIDENT_NAME = new SimpleAttribute<Incident, String>("incidentName") {
        @Override
        public String getValue(final Incident inc, QueryOptions queryOptions) {
            return inc.getName();
        }
    };
    /**
     * Declared last because static fields are initialized in order, and the constructor needs
     * INCIDENT_ID and INCIDENT_NAME to be set already.
     */
    private static final CachedIncidents INSTANCE = new CachedIncidents();
}
