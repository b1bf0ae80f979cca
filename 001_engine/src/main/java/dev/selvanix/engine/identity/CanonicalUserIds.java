package dev.selvanix.engine.identity;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.camunda.bpm.engine.IdentityService;
import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.ProcessEngineException;
import org.camunda.bpm.engine.identity.User;
import org.camunda.bpm.engine.impl.identity.Authentication;

/**
 * Resolves a user identifier to the spelling the {@link IdentityService} has
 * on record, so identifiers can be compared by plain string equality.
 *
 * <p>
 * Answers are cached per identity service for a limited time and are
 * discarded when {@link IdentityChanges} reports an identity change or
 * {@link #clear()} is called.
 */
public final class CanonicalUserIds {

    /** Cached answers are forgotten after this long, see {@link #of}. */
    public static final long TIME_TO_LIVE_MILLIS = 60_000L;

    /**
     * Per-engine ceiling. Keys are caller-supplied strings, so the cache is
     * cleared when it reaches this size; a cleared entry is simply looked up
     * again.
     */
    static final int MAX_ENTRIES_PER_ENGINE = 10_000;

    /**
     * One cache per identity service. Weak, so an identity service that is
     * gone takes its cache with it.
     */
    private static final Map<IdentityService, Map<String, Entry>> CACHES =
        Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Bumped by {@link #clear()}. A lookup that started before the bump does
     * not keep its answer in the cache.
     */
    private static final AtomicLong GENERATION = new AtomicLong();

    private CanonicalUserIds() {}

    /**
     * The directory's spelling of {@code userId}, or {@code userId} itself when
     * there is no such user, when there are several candidates, or when no
     * engine is available.
     */
    public static String of(ProcessEngine engine, String userId) {
        return engine == null ? userId : of(engine.getIdentityService(), userId);
    }

    public static String of(IdentityService identityService, String userId) {
        if (identityService == null || userId == null || userId.isEmpty()) {
            return userId;
        }
        // Collections.synchronizedMap runs computeIfAbsent under its lock, so concurrent callers
        // share one cache per identity service.
        Map<String, Entry> cache = CACHES.computeIfAbsent(identityService,
            service -> new ConcurrentHashMap<>());
        // nanoTime is used so wall-clock changes cannot age entries. The limit is 60_000 ms ×
        // 1_000_000 = 6×10^10 ns.
        long now = System.nanoTime();
        Entry cached = cache.get(userId);
        // A cached answer is used only while it is younger than the time to
        // live and no identity change has been seen since it was produced.
        long identityGeneration = IdentityChanges.generation(identityService);
        if (cached != null
            && now - cached.created < TIME_TO_LIVE_MILLIS * 1_000_000
            && cached.identityGeneration == identityGeneration) {
            return cached.userId;
        }

        // Read before the lookup so that a clear() running during it is detected below.
        long generation = GENERATION.get();
        String canonical = lookup(identityService, userId);
        // The whole cache is emptied rather than one entry evicted. Storing a new id when 10,000
        // are held starts over from one entry.
        if (cache.size() >= MAX_ENTRIES_PER_ENGINE) {
            cache.clear();
        }
        cache.put(userId, new Entry(canonical, now, identityGeneration));
        // The check runs after put, so a clear() between the read and here cannot leave this
        // answer behind.
        if (GENERATION.get() != generation) {
            // A clear() ran while this lookup was in flight; drop the answer
            // rather than keep it past the invalidation.
            cache.remove(userId);
        }
        return canonical;
    }

    /**
     * Forgets every resolved spelling.
     */
    public static void clear() {
        GENERATION.incrementAndGet();
        synchronized (CACHES) {
            CACHES.values().forEach(Map::clear);
        }
    }

    static String lookup(IdentityService identityService, String userId) {
        // Run the query without the current authentication and restore it
        // afterwards.
        Authentication current = identityService.getCurrentAuthentication();
        if (current != null) {
            identityService.clearAuthentication();
        }
        try {
            User user = identityService.createUserQuery().userId(userId).singleResult();
            // A missing user, or one with a null or empty id, keeps the identifier as given.
            return user == null || user.getId() == null || user.getId().isEmpty()
                ? userId : user.getId();
        } catch (ProcessEngineException e) {
            // Several matching users keep the identifier as given; other
            // failures are rethrown.
            if (isAmbiguous(e)) {
                return userId;
            }
            throw e;
        } finally {
            // Runs on success, ambiguity and rethrow alike, so the caller's authentication is
            // always put back.
            if (current != null) {
                identityService.setAuthentication(current);
            }
        }
    }

    /**
     * Whether {@code e} reports that a single-result query found more than
     * one result, recognized by its message.
     */
    public static boolean isAmbiguous(ProcessEngineException e) {
        String message = e.getMessage();
        // Ambiguity is recognized only by the engine's message text. If that text differs, the
        // exception is rethrown from lookup.
        return message != null
            && message.contains("Query return")
            && message.contains("results instead of max 1");
    }

    /**
     * @param identityGeneration what {@link IdentityChanges#generation} said
     * when this answer was produced; an answer from before a change is not used.
     */
    private record Entry(String userId, long created, long identityGeneration) {}
}
