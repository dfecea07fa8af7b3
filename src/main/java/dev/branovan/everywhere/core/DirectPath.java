/*
 * Tracks announced, host-reported and learned UDP endpoints, probes each with a random nonce, and
 * chooses the egress endpoint from those that answered recently. probe is the periodic driver: it
 * expires stale hosts and checks, prunes candidates, re-runs selection, then picks at most one
 * target (active heartbeat, then backup, then exploration) and records a pending nonce. pong
 * matches a reply to its pending check, which either confirms a candidate and updates its smoothed
 * RTT or learns a new port on an already permitted address. Every entry point synchronizes on the
 * instance, and all times are caller-supplied nanoTime values compared by subtraction.
 */
package dev.branovan.everywhere.core;

import java.net.InetSocketAddress;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Bounded direct reachability state. Every endpoint proves itself before egress is selected. */
final class DirectPath {
    /**
     * The caller sends nonce to target; the reply must carry the same 16 bytes back into pong.
     */
    record Probe(InetSocketAddress target, byte[] nonce) {}
    /**
     * rttMillis is -1 when no path is selected.
     */
    record Diagnostics(int candidates, int confirmed, long checks, long replies,
            long expiredChecks, int rttMillis) {}
    /**
     * An outstanding check, keyed in pending by the base64 form of its nonce.
     */
    private record Pending(InetSocketAddress target, long at) {}

    /**
     * A confirmed candidate counts as fresh, and so selectable, only within 3 s of its last pong.
     */
    private static final long CONSENT = TimeUnit.SECONDS.toNanos(3);
    /**
     * Pongs arriving more than 8 s after their check are ignored, and probe discards such checks
     * as expired.
     */
    private static final long CHECK_TIMEOUT = TimeUnit.SECONDS.toNanos(8);
    /**
     * The active path is probed every 1 s, the backup every 1.25 s, and other candidates are
     * explored every 2 s.
     */
    private static final long HEARTBEAT = TimeUnit.SECONDS.toNanos(1);
    private static final long BACKUP_HEARTBEAT = TimeUnit.MILLISECONDS.toNanos(1250);
    private static final long EXPLORATION = TimeUnit.SECONDS.toNanos(2);

    /**
     * rtt is smoothed nanoseconds; checked means at least one probe has been sent.
     */
    private static final class Candidate {
        long checkedAt;
        long pongAt;
        long rtt;
        boolean checked;
        boolean confirmed;
        /**
         * Compared by subtraction, so a pongAt later than now does not count as fresh.
         */
        boolean fresh(long now) { return confirmed && now - pongAt >= 0 && now - pongAt < CONSENT; }
        /**
         * A candidate that has never been checked is always due.
         */
        boolean due(long now, long interval) { return !checked || now - checkedAt >= interval; }
    }

    /**
     * Insertion order matters: selection, trimming and probe choice iterate in this order, so
     * earlier entries win ties.
     */
    private final Map<InetSocketAddress, Candidate> candidates = new LinkedHashMap<>();
    private final Map<String, Pending> pending = new LinkedHashMap<>();
    /**
     * Host-reported endpoints with their last report time, at most two, each valid for 30 s.
     */
    private final Map<InetSocketAddress, Long> hosts = new LinkedHashMap<>();
    private Set<InetSocketAddress> announced = Set.of();
    private InetSocketAddress selected;
    /**
     * At most one endpoint admitted outside the announced and host sets, such as a new port seen
     * from a permitted address.
     */
    private InetSocketAddress learned;
    private long startedAt;
    private long checks;
    private long replies;
    private long expiredChecks;
    private long exploredAt;
    private long evaluatedAt;
    private boolean explored;
    private boolean evaluated;

    /**
     * Replaces the announced set, which allows at most 5 distinct endpoints and throws
     * IllegalArgumentException above that. An unchanged set returns early so timers and
     * exploration do not restart. A selected endpoint missing from the new set is kept as learned
     * while its address is still permitted, so the active path survives re-announcement.
     */
    synchronized void candidates(Collection<InetSocketAddress> endpoints, long now) {
        Set<InetSocketAddress> next = new LinkedHashSet<>(endpoints);
        if (next.size() > 5) throw new IllegalArgumentException("Candidate limit");
        if (next.equals(announced)) return;
        announced = Set.copyOf(next);
        startedAt = now;
        explored = false;
        evaluated = false;
        if (learned != null && !permits(learned, now)) learned = null;
        if (selected != null && !permits(selected, now)) selected = null;
        if (selected != null && !announced.contains(selected)) learned = selected;
        candidates.keySet().removeIf(e -> !next.contains(e) && !hosts.containsKey(e) && !e.equals(learned));
        next.forEach(e -> candidates.computeIfAbsent(e, ignored -> new Candidate()));
        // Checks to addresses that are no longer permitted are dropped, so their pongs will be
        // ignored.
        pending.entrySet().removeIf(e -> !permits(e.getValue().target, now));
        trim();
    }

    synchronized boolean permits(InetSocketAddress source) { return permits(source, System.nanoTime()); }

    private boolean permits(InetSocketAddress source, long now) {
        return source != null && (announced.stream().anyMatch(e -> e.getAddress().equals(source.getAddress()))
                || hosts.entrySet().stream().anyMatch(e -> e.getKey().getAddress().equals(source.getAddress())
                        && now - e.getValue() >= 0 && now - e.getValue() < TimeUnit.SECONDS.toNanos(30)));
    }

    /**
     * Accepts only addresses HostNetworks.privateAddress accepts, with port at least 1. A third
     * new endpoint evicts the entry reported longest ago that is not selected, preferring one that
     * does not share the selected address; orElseThrow cannot fail because at most one of the two
     * entries equals selected. Re-reporting a known endpoint refreshes its time without restarting
     * exploration.
     */
    synchronized void host(InetSocketAddress endpoint, long now) {
        if (!HostNetworks.privateAddress(endpoint.getAddress()) || endpoint.getPort() < 1) return;
        boolean added = !hosts.containsKey(endpoint);
        if (added && hosts.size() >= 2) {
            InetSocketAddress oldest = hosts.entrySet().stream()
                    .filter(e -> !e.getKey().equals(selected))
                    .min(Comparator.comparingInt((Map.Entry<InetSocketAddress, Long> e) ->
                            selected != null && e.getKey().getAddress().equals(selected.getAddress()) ? 1 : 0)
                            .thenComparingLong(Map.Entry::getValue))
                    .orElseThrow().getKey();
            hosts.remove(oldest);
            candidates.remove(oldest);
        }
        hosts.put(endpoint, now);
        candidates.computeIfAbsent(endpoint, ignored -> new Candidate());
        evaluated = false;
        if (added) {
            startedAt = now;
            explored = false;
        }
        trim();
    }

    synchronized void authenticatedPing(InetSocketAddress source, long now) {
        learn(source, now);
    }

    /**
     * Adopts a permitted but unknown source as the single learned candidate. It first refreshes
     * the selection so that the previous learned endpoint is dropped only when it is neither
     * announced nor selected.
     */
    private void learn(InetSocketAddress source, long now) {
        if (!permits(source, now) || candidates.containsKey(source)) return;
        selected(now);
        if (learned != null && !announced.contains(learned) && !learned.equals(selected)) candidates.remove(learned);
        learned = source;
        candidates.put(source, new Candidate());
        explored = false;
        evaluated = false;
        trim();
    }

    /**
     * First drops candidates that are not announced, host, learned or selected, then caps the
     * count at 6 plus the number of hosts. Each pass evicts the last unconfirmed unprotected
     * candidate, or the first unprotected one if all are confirmed, and stops when only protected
     * entries remain.
     */
    private void trim() {
        candidates.keySet().removeIf(e -> !announced.contains(e) && !hosts.containsKey(e)
                && !e.equals(learned) && !e.equals(selected));
        while (candidates.size() > 6 + hosts.size()) {
            InetSocketAddress victim = null;
            for (Map.Entry<InetSocketAddress, Candidate> entry : candidates.entrySet()) {
                InetSocketAddress endpoint = entry.getKey();
                if (endpoint.equals(selected) || endpoint.equals(learned) || hosts.containsKey(endpoint)) continue;
                if (victim == null || !entry.getValue().confirmed) victim = endpoint;
            }
            if (victim == null) break;
            candidates.remove(victim);
        }
    }

    /**
     * Counts only a 16-byte nonce from a permitted address that matches a check sent 0–8 s earlier
     * to that same address; the check is used up either way. A reply from a different port is
     * learned as a new candidate instead of confirming the probed one.
     */
    synchronized void pong(byte[] nonce, InetSocketAddress source, long now) {
        if (nonce.length != 16 || !permits(source, now)) return;
        Pending check = pending.get(Wire.base64(nonce));
        if (check == null || now - check.at < 0 || now - check.at > CHECK_TIMEOUT
                || !check.target.getAddress().equals(source.getAddress())) return;
        pending.remove(Wire.base64(nonce));
        if (!check.target.equals(source)) {
            learn(source, now);
            return;
        }
        Candidate path = candidates.get(source);
        if (path == null) return;
        long sample = now - check.at;
        // The first sample is taken as it is; later samples use (3·old + sample)/4, so an old
        // value of 20 ms with a 40 ms sample gives 25 ms.
        path.rtt = path.confirmed ? (path.rtt * 3 + sample) / 4 : sample;
        path.confirmed = true;
        path.pongAt = now;
        replies++;
        evaluated = false;
        // Marks a confirmed endpoint outside the announced and host sets as learned, so trim keeps
        // it.
        if (!announced.contains(source) && !hosts.containsKey(source)) learned = source;
        selected(now);
        trim();
    }

    /**
     * Returns the cached choice if it was evaluated less than 50 ms ago and is still fresh, or is
     * null. Otherwise it drops a stale or unpermitted selection and scans fresh, permitted,
     * responsive candidates in order, switching when the current path is unresponsive or
     * improves() favours the new one.
     */
    synchronized InetSocketAddress selected(long now) {
        Candidate current = candidates.get(selected);
        if (evaluated && now - evaluatedAt >= 0 && now - evaluatedAt < TimeUnit.MILLISECONDS.toNanos(50)
                && (selected == null || current != null && current.fresh(now))) return selected;
        evaluated = true;
        evaluatedAt = now;
        if (current == null || !current.fresh(now) || !permits(selected, now)) selected = null;
        boolean currentUnresponsive = selected != null && unresponsive(selected, candidates.get(selected), now);
        for (var entry : candidates.entrySet()) {
            if (!entry.getValue().fresh(now) || !permits(entry.getKey(), now)
                    || unresponsive(entry.getKey(), entry.getValue(), now)) continue;
            if (selected == null || currentUnresponsive
                    || improves(entry.getKey(), entry.getValue(), selected, candidates.get(selected))) {
                selected = entry.getKey();
                currentUnresponsive = false;
            }
        }
        return selected;
    }

    /**
     * True when a check sent after the last pong has waited at least 4×rtt, clamped to 300–1500
     * ms; for example, an rtt of 50 ms gives 300 ms and an rtt of 100 ms gives 400 ms.
     */
    private boolean unresponsive(InetSocketAddress endpoint, Candidate path, long now) {
        long timeout = Math.max(TimeUnit.MILLISECONDS.toNanos(300),
                Math.min(TimeUnit.MILLISECONDS.toNanos(1500), path.rtt * 4L));
        return pending.values().stream().anyMatch(check -> check.target.equals(endpoint)
                && check.at > path.pongAt && now - check.at >= timeout);
    }

    /**
     * A private-address path replaces a non-private one if it is at most 5 ms slower. Otherwise
     * the new path must be faster by max(15 ms, current/5), and by at least 25 ms when leaving a
     * private path for a non-private one. With a current rtt of 100 ms, the next path needs under
     * 80 ms.
     */
    private static boolean improves(InetSocketAddress next, Candidate nextPath,
            InetSocketAddress current, Candidate currentPath) {
        if (next.equals(current)) return false;
        boolean nextLan = HostNetworks.privateAddress(next.getAddress());
        boolean currentLan = HostNetworks.privateAddress(current.getAddress());
        if (nextLan && !currentLan && nextPath.rtt <= currentPath.rtt + TimeUnit.MILLISECONDS.toNanos(5)) return true;
        long margin = Math.max(TimeUnit.MILLISECONDS.toNanos(15), currentPath.rtt / 5);
        if (!nextLan && currentLan) margin = Math.max(margin, TimeUnit.MILLISECONDS.toNanos(25));
        return nextPath.rtt + margin < currentPath.rtt;
    }

    /**
     * The fastest fresh, permitted candidate other than active, or null; on equal rtt the earlier
     * entry wins.
     */
    private InetSocketAddress backup(InetSocketAddress active, long now) {
        InetSocketAddress result = null;
        for (var entry : candidates.entrySet()) {
            if (entry.getKey().equals(active) || !entry.getValue().fresh(now)
                    || !permits(entry.getKey(), now)) continue;
            if (result == null || entry.getValue().rtt < candidates.get(result).rtt) result = entry.getKey();
        }
        return result;
    }

    /**
     * budget is consulted only once a target is chosen, and a false answer leaves no probe state
     * behind. Setting evaluated to false forces a full reselection after pruning. With no active
     * path, every candidate is due each 400 ms for the first 8 s after the candidate set changed,
     * then each 2 s.
     */
    synchronized Probe probe(long now, BooleanSupplier budget) {
        hosts.entrySet().removeIf(e -> now - e.getValue() >= TimeUnit.SECONDS.toNanos(30));
        Iterator<Pending> iterator = pending.values().iterator();
        while (iterator.hasNext()) if (now - iterator.next().at > CHECK_TIMEOUT) {
            iterator.remove();
            expiredChecks++;
        }
        candidates.keySet().removeIf(e -> !permits(e, now));
        evaluated = false;
        InetSocketAddress active = selected(now);
        trim();
        InetSocketAddress target = null;
        boolean exploration = false;
        if (active != null) {
            InetSocketAddress reserve = backup(active, now);
            if (candidates.get(active).due(now, HEARTBEAT)) target = active;
            else if (reserve != null && candidates.get(reserve).due(now, BACKUP_HEARTBEAT)) target = reserve;
            else if (!explored || now - exploredAt >= EXPLORATION) {
                target = oldest(active, reserve, now, EXPLORATION);
                exploration = target != null;
            }
        } else {
            long interval = now - startedAt < CHECK_TIMEOUT ? TimeUnit.MILLISECONDS.toNanos(400) : EXPLORATION;
            target = oldest(null, null, now, interval);
        }
        if (target == null || !budget.getAsBoolean()) return null;
        Candidate path = candidates.get(target);
        path.checked = true;
        path.checkedAt = now;
        if (exploration) {
            explored = true;
            exploredAt = now;
        }
        byte[] nonce = Wire.random(16);
        // Caps pending checks at 32 by dropping the earliest inserted one; its pong will then be
        // ignored, and it is not counted in expiredChecks.
        if (pending.size() >= 32) pending.remove(pending.keySet().iterator().next());
        pending.put(Wire.base64(nonce), new Pending(target, now));
        checks++;
        return new Probe(target, nonce);
    }

    /**
     * A never-checked learned endpoint goes first. Otherwise, among due candidates other than
     * except and backup, the first never-checked one wins; failing that, the one checked longest
     * ago wins.
     */
    private InetSocketAddress oldest(InetSocketAddress except, InetSocketAddress backup, long now, long interval) {
        Candidate reflexive = candidates.get(learned);
        if (reflexive != null && !reflexive.checked && !learned.equals(except) && !learned.equals(backup)) return learned;
        InetSocketAddress result = null;
        for (var entry : candidates.entrySet()) {
            if (entry.getKey().equals(except) || entry.getKey().equals(backup) || !entry.getValue().due(now, interval)) continue;
            var previous = candidates.get(result);
            var candidate = entry.getValue();
            if (result == null || (previous.checked && (!candidate.checked || candidate.checkedAt < previous.checkedAt)))
                result = entry.getKey();
        }
        return result;
    }

    /**
     * confirmed counts fresh candidates, and rttMillis truncates the active path's smoothed rtt to
     * whole milliseconds.
     */
    synchronized Diagnostics diagnostics(long now) {
        InetSocketAddress active = selected(now);
        int confirmed = (int) candidates.values().stream().filter(c -> c.fresh(now)).count();
        return new Diagnostics(candidates.size(), confirmed, checks, replies, expiredChecks,
                active == null ? -1 : (int) TimeUnit.NANOSECONDS.toMillis(candidates.get(active).rtt));
    }

    synchronized int count() { return candidates.size(); }
    synchronized long checks() { return checks; }
}
