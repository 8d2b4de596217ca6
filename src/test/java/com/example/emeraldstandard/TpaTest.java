/*
 * Checks the /tpa request flow between two players: the request message to both sides, tab
 * completion of names, accept moving the requester to the target, deny notifying both, usage and
 * error replies, and expiry after a configured timeout. A request belongs to the target, who can
 * answer it with or without the requester's name.
 */
package com.example.emeraldstandard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TpaTest {
    @TempDir File dir;

    @Test
    void acceptTeleportsTheRequesterAndDenyTellsBoth() throws Exception {
        TestServer s = new TestServer(dir);
        Player alice = s.join("alice");
        Player bob = s.join("bob");
        // bob is moved to a known point so that the accept can be checked by alice's coordinates.
        bob.teleport(new Location(bob.getWorld(), 100, 70, -20));

        assertEquals(List.of("[alice] [ES] TPA request sent to bob.",
                "[bob] [ES] alice wants to teleport to you. Use /tpaccept alice or /tpdeny alice."), s.type(alice, "/tpa bob"));
        assertEquals(List.of("bob"), s.server.tabComplete(alice, "/tpa b"));
        // Completion for /tpaccept offers only names with a request pending to bob.
        assertEquals(List.of("alice"), s.server.tabComplete(bob, "/tpaccept "));
        assertEquals(List.of("[bob] [ES] Accepted teleport request from alice.", "[alice] [ES] bob accepted. Teleporting..."),
                s.type(bob, "/tpaccept"));
        assertEquals(100, alice.getLocation().getX());
        assertEquals(-20, alice.getLocation().getZ());

        s.type(alice, "/tpa bob");
        assertEquals(List.of("[bob] [ES] Denied teleport request from alice.", "[alice] [ES] bob denied your teleport request."),
                s.type(bob, "/tpdeny alice"));
        // The deny removed the request, so nothing is left to accept.
        assertEquals(List.of("[bob] [ES] You have no pending teleport requests."), s.type(bob, "/tpaccept"));

        // With no argument the command prints only its usage line.
        assertEquals(List.of("[alice] /tpa <player>"), s.type(alice, "/tpa"));
        assertEquals(List.of("[alice] [ES] That player is not online."), s.type(alice, "/tpa carol"));
        assertEquals(List.of("[alice] [ES] You can't tpa to yourself."), s.type(alice, "/tpa alice"));
    }

    @Test
    void requestsExpireAfterTheTimeout() throws Exception {
        TestServer s = new TestServer(dir, "tpa:\n  timeoutSeconds: 1\n");
        Player alice = s.join("alice");
        Player bob = s.join("bob");

        s.type(alice, "/tpa bob");
        // Expiry goes by wall-clock time and not by ticks. The test sleeps 1.1 s past the 1 s
        // timeout without ticking the server.
        Thread.sleep(1100);
        assertEquals(List.of("[bob] [ES] No pending request from that player."), s.type(bob, "/tpaccept alice"));
        // The expired accept did not move alice; she is still at x 0, where she joined.
        assertEquals(0, alice.getLocation().getX());
    }
}
