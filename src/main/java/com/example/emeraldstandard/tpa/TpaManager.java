/*
 * Keeps pending teleport requests in memory, keyed first by target and then by requester, each
 * with an absolute expiry time. The request method adds entries, and accept or deny consumes them.
 * Expired entries are dropped lazily by lookups and by a repeating sweep that the constructor
 * starts. The sweep is scheduled with runTaskTimer, so it runs on the server's main thread
 * alongside command handling.
 */
package com.example.emeraldstandard.tpa;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class TpaManager {

    private final Plugin plugin;
    private final long timeoutMillis;

    /**
     * expiresAtMillis is wall-clock time in milliseconds, and a request counts as expired once the
     * current time passes it.
     */
    public record Request(UUID requester, long expiresAtMillis) {}

    // target -> (requester -> request)
    private final Map<UUID, Map<UUID, Request>> requests = new HashMap<>();

    public TpaManager(Plugin plugin, long timeoutSeconds) {
        this.plugin = plugin;
        // Converted to milliseconds once, so a timeout of 60 seconds gives 60000.
        this.timeoutMillis = timeoutSeconds * 1000L;

        // Sweeps out expired requests every 20 ticks, after a first delay of 20 ticks.
        Bukkit.getScheduler().runTaskTimer(plugin, this::cleanup, 20L, 20L);
    }

    public void request(Player requester, Player target) {
        long exp = System.currentTimeMillis() + timeoutMillis;
        // A target's inner map is created on their first request. Putting under the requester's id
        // replaces any earlier request from them, which renews its expiry.
        requests.computeIfAbsent(target.getUniqueId(), k -> new HashMap<>())
                .put(requester.getUniqueId(), new Request(requester.getUniqueId(), exp));
    }

    public List<UUID> pendingRequesters(Player target) {
        Map<UUID, Request> map = requests.get(target.getUniqueId());
        if (map == null) return List.of();
        // Expired entries are pruned first, and a copy of the keys is returned so later edits to
        // the map leave the caller's list unchanged.
        cleanupTarget(target.getUniqueId(), map);
        return new ArrayList<>(map.keySet());
    }

    public boolean hasRequest(Player target, Player requester) {
        Map<UUID, Request> map = requests.get(target.getUniqueId());
        if (map == null) return false;
        Request r = map.get(requester.getUniqueId());
        if (r == null) return false;
        if (r.expiresAtMillis < System.currentTimeMillis()) {
            map.remove(requester.getUniqueId());
            return false;
        }
        return true;
    }

    public boolean accept(Player target, Player requester) {
        Map<UUID, Request> map = requests.get(target.getUniqueId());
        if (map == null) return false;
        // The request is removed before the expiry check, so an expired one is consumed and
        // reported as missing; any inner map it leaves empty is dropped by the next sweep.
        Request r = map.remove(requester.getUniqueId());
        if (r == null) return false;
        if (r.expiresAtMillis < System.currentTimeMillis()) return false;
        if (map.isEmpty()) requests.remove(target.getUniqueId());
        return true;
    }

    public boolean deny(Player target, Player requester) {
        Map<UUID, Request> map = requests.get(target.getUniqueId());
        if (map == null) return false;
        Request r = map.remove(requester.getUniqueId());
        // Removing the emptied inner map means the target is not kept around until the next sweep.
        if (map.isEmpty()) requests.remove(target.getUniqueId());
        return r != null;
    }

    private void cleanup() {
        Iterator<Map.Entry<UUID, Map<UUID, Request>>> it = requests.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Map<UUID, Request>> entry = it.next();
            cleanupTarget(entry.getKey(), entry.getValue());
            // Removal goes through the iterator so the outer map can shrink while it is being
            // walked.
            if (entry.getValue().isEmpty()) it.remove();
        }
    }

    private void cleanupTarget(UUID target, Map<UUID, Request> map) {
        long now = System.currentTimeMillis();
        map.entrySet().removeIf(e -> e.getValue().expiresAtMillis < now);
    }
}
