package com.dorrolia.df.cybertriage.core;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton that tracks incident locks per bearer. An exclusive lock is granted only when the
 * incident has no lock of any kind. A non-exclusive lock is refused while an exclusive one exists.
 * Every compound read-modify-write runs under mutex; the concurrent map alone does not make these
 * steps atomic.
 */
class IncidentLockManager {
    private final static Logger LOGGER = LoggerFactory.getLogger(IncidentLockManager.class);
    private final Map<Long, List<BearerLock>> LOCK_MAP = new ConcurrentHashMap<>();

    private static final IncidentLockManager INSTANCE = new IncidentLockManager();
    private final ReentrantLock mutex = new ReentrantLock();

    /**
     * 5 * 60 * 1000 = 300000 ms.
     */
    private static final long LOCK_EXPIRY_INTERVAL_MILLISECONDS = 5 * 60 * 1000; // 5 min

    private IncidentLockManager() {
    }

    /**
     * Try to get exclusive lock on the incident, if succeeded, create/update the
     * lock in the store
     *
     * @param incidentId
     * @param bearerId
     * @return true if the exclusive lock acquired succesfully
     */
    boolean tryExclusive(Long incidentId, String bearerId) {
        try {
            mutex.lock();
            // Stale non-exclusive locks are dropped first, so they cannot block this request.
            cleanup();
            if (LOCK_MAP.containsKey(incidentId)) {
                LOGGER.debug(" Unable to acquire exclusive lock on the incident, lock exists for incident {}", incidentId);
                return false;
            }

            // The key is known to be absent at this point, so this always yields a new list.
            List<BearerLock> locks = LOCK_MAP.getOrDefault(incidentId, new ArrayList<BearerLock>());
            locks.add(new BearerLock(bearerId, true));
            LOCK_MAP.put(incidentId, locks);
            LOGGER.debug("Exclusive lock acquired by client {} for incident {}", bearerId, incidentId);
        } finally {
            mutex.unlock();
        }

        return true;
    }

    /**
     * Try to get non exclusive lock on the incident, if succeeded, create/update
     * the lock in the store, this will fail if have exclusive lock on the incident
     *
     * @param incidentId
     * @param bearerId
     *
     * @return true if the non-exclusive lock acquired succesfully
     */
    boolean tryNonExclusive(Long incidentId, String bearerId) {

        try {
            mutex.lock();
            cleanup();

            if (containsExclusvie(incidentId)) {
                LOGGER.debug(" Unable to acquire non-exclusive lock on the incident, exclusive lock found for given incident {}", incidentId);
                return false;
            }

            List<BearerLock> locks = LOCK_MAP.getOrDefault(incidentId, new ArrayList<BearerLock>());
            // A repeat acquire by the same bearer bumps the count and refreshes the timestamp of
            // the existing entry instead of adding a second one.
            List<BearerLock> exisitingLocks = searchLocks(locks, bearerId);
            if (exisitingLocks.isEmpty()) {
                // create latest lock
                locks.add(new BearerLock(bearerId, false));
                LOCK_MAP.put(incidentId, locks);
            } else {
                // update latest lock
                exisitingLocks.forEach(lock -> {
                    lock.incrementCount();
                    lock.update();
                });
            }
            LOGGER.debug("Non Exclusive lock acquired by client {} for incident {}, lock count {}",
                    bearerId, incidentId);
        } finally {
            mutex.unlock();
        }

        return true;
    }

    /**
     * Release exclusive lock for the given client on given incident
     *
     * @param incidentId
     * @param bearerId
     * @return true if lock gets releases succesfully
     */
    boolean releaseExclusive(Long incidentId, String bearerId) {
        try {
            mutex.lock();

            if (!LOCK_MAP.containsKey(incidentId)) {
                return false;
            }

            List<BearerLock> locks = LOCK_MAP.get(incidentId);

            // decrementCount runs inside the filter, so each matching exclusive entry is
            // decremented. An entry is removed only when its count reaches 0.
            boolean removed = locks.removeAll(searchLocks(locks, bearerId)
                    .stream()
                    .filter(lock -> lock.isExclusive() && lock.decrementCount() == 0)
                    .collect(Collectors.toList()));

            if (!removed) {
                LOGGER.debug("No exclusive lock found for given parameter {}, {}", incidentId, bearerId);
            } else {
                LOGGER.debug("Exclusive lock released for incident {} by client {}", incidentId, bearerId);
            }

            // The empty key is dropped so that tryExclusive, which checks containsKey, can succeed
            // again.
            if (locks.isEmpty()) {
                LOCK_MAP.remove(incidentId);
            }

            return removed;

        } finally {
            mutex.unlock();
        }
    }

    /**
     * Release non exclusive lock on the incident for given client
     *
     * @param incidentId
     * @param bearerId
     * @return true if the non-exclusive lock released succesfully
     */
    boolean releaseNonExclusive(Long incidentId, String bearerId) {
        try {
            mutex.lock();
            if (!LOCK_MAP.containsKey(incidentId)) {
                return false;
            }

            List<BearerLock> locks = LOCK_MAP.get(incidentId);

            // No isExclusive check here, so every lock of this bearer is decremented, including an
            // exclusive one.
            boolean removed = locks.removeAll(searchLocks(locks, bearerId)
                    .stream()
                    .filter(lock -> lock.decrementCount() == 0)
                    .collect(Collectors.toList()));

            if (!removed) {
                LOGGER.debug("No non exclusive lock found for given parameter {}, {}", incidentId, bearerId);
            } else {
                LOGGER.debug("Non Exclusive lock released for incident {} by client {}", incidentId, bearerId);
            }

            if (locks.isEmpty()) {
                LOCK_MAP.remove(incidentId);
            }

            return removed;

        } finally {
            mutex.unlock();
        }
    }

    /**
     * Update lock
     *
     * @param incidentId
     * @param bearerId
     */
    void updateLock(Long incidentId, String bearerId) {
        try {
            mutex.lock();
            if (LOCK_MAP.containsKey(incidentId)) {

                List<BearerLock> locks = LOCK_MAP.get(incidentId);
                List<BearerLock> clientLocks = locks.stream()
                        .filter(lock -> lock.getBearerId().equals(bearerId))
                        .collect(Collectors.toList());

                clientLocks.forEach(lock -> {
                    LOGGER.debug("Updating lock {}, {} from {} to {}", incidentId,
                            lock.getBearerId(),
                            lock.getLastUpdated(),
                            Instant.now().toEpochMilli()
                    );
                    lock.update();
                });
            }
        } finally {
            mutex.unlock();
        }
    }

    /**
     * Remove old entries from the cache, if incident is no longer open
     */
    private void cleanup() {

        Set<Long> incidentIds = LOCK_MAP.keySet();
        for (Long incidentId : incidentIds) {

            List<BearerLock> locks = LOCK_MAP.get(incidentId);

            // because if incident is in open state, we can keep old locks
            // incident is not in open state
            if (!SessionTasksAdmin.isIncidentActive(incidentId)) {
                // Non exclusive lock older than cache expiry interval
                locks.removeIf(
                        lock -> !lock.isExclusive()
                                && (Instant.now().toEpochMilli() - lock.getLastUpdated()) > LOCK_EXPIRY_INTERVAL_MILLISECONDS
                );
            }

            if (locks.isEmpty()) {
                // No client locks found, remove the incident from the MAP
                LOCK_MAP.remove(incidentId);
            }
        }
    }

    public void logLocks() {
        try {
            mutex.lock();
            StringBuilder locks = new StringBuilder("{ ");
            LOCK_MAP.forEach((Long incidentId, List<BearerLock> lockList) -> {
                locks.append("Incident Id: " + incidentId + " Lock list: " + lockList.toString() + ". ");
            });
            locks.append("}");
            LOGGER.info("Locks: {}", locks.toString());
        } finally {
            mutex.unlock();
        }
    }

    static IncidentLockManager get() {
        return INSTANCE;
    }

    /**
     * The caller must hold mutex.
     */
    private boolean containsExclusvie(Long incidentId) {
        if (LOCK_MAP.containsKey(incidentId)) {
            return LOCK_MAP.get(incidentId).stream().anyMatch(bearerLock -> bearerLock.isExclusive());
        }
        return false;
    }

    private List<BearerLock> searchLocks(List<BearerLock> locks, String bearerId) {
        return locks.stream()
                .filter(lock -> lock.getBearerId().equals(bearerId))
                .collect(Collectors.toList());
    }

    /**
     * Clear all locks
     */
    protected void clearLocks() {
        try {
            mutex.lock();
            LOCK_MAP.clear();
        } finally {
            mutex.unlock();
        }
    }
}
