/*
 * Merges confirmed snapshots of keyed values with local requests that have not yet been
 * acknowledged. request records the latest intent per key and returns its sequence number. update
 * replaces the confirmed set and drops every pending intent covered by the acknowledged number.
 * contains and values answer with pending intents taking precedence over the snapshot.
 */
package nl.dorranor.toji.guild;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PinRequests<K, V> {
    /**
     * A pending intent, where enabled false means the key should be removed.
     */
    private record Request<V>(long sequence, boolean enabled, V value) { }

    private final LinkedHashMap<K, V> confirmed = new LinkedHashMap<>();
    private final LinkedHashMap<K, Request<V>> pending = new LinkedHashMap<>();
    private long sequence;
    /**
     * Starts at -1 so that the first snapshot, with any revision of 0 or more, is accepted.
     */
    private long revision = -1;

    /**
     * A newer request for the same key replaces the older one, so only the latest intent per key
     * waits. Sequence numbers start at 1 after clear.
     */
    public long request(K key, V value, boolean enabled) {
        long next = ++sequence;
        pending.put(key, new Request<>(next, enabled, value));
        return next;
    }

    public void update(Map<K, V> snapshot, long acknowledged, long newRevision) {
        // An older snapshot must not erase a newer confirmation.
        if (newRevision < revision) return;
        revision = newRevision;
        confirmed.clear();
        confirmed.putAll(snapshot);
        // Requests up to and including acknowledged are dropped. For example, with pending
        // sequences 3 and 5 and acknowledged 4, only 5 stays layered over the snapshot.
        pending.entrySet().removeIf(entry -> entry.getValue().sequence <= acknowledged);
    }

    public boolean contains(K key) {
        var intent = pending.get(key);
        return intent == null ? confirmed.containsKey(key) : intent.enabled;
    }

    public Map<K, V> values() {
        var result = new LinkedHashMap<K, V>(confirmed);
        for (var entry : pending.entrySet()) {
            if (entry.getValue().enabled) {
                // The newest local click retains its target until the snapshot confirms it.
                result.put(entry.getKey(), entry.getValue().value);
            } else {
                result.remove(entry.getKey());
            }
        }
        return Collections.unmodifiableMap(result);
    }

    public void clear() {
        confirmed.clear();
        pending.clear();
        sequence = 0;
        revision = -1;
    }
}
