/*
 * Sets a home, restarts the server on the same folder and teleports back, showing the home is
 * saved to homes.yml across the restart; /home before /sethome and /home from the console are
 * refused.
 */
package com.example.emeraldstandard;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HomeTest {
    @TempDir File dir;

    @Test
    void homeIsSavedToHomesYmlAndSurvivesARestart() throws Exception {
        TestServer s = new TestServer(dir);
        Player alice = s.join("alice");
        assertEquals(List.of("[alice] [ES] You do not have a home set. Use /sethome."), s.type(alice, "/home"));

        alice.teleport(new Location(alice.getWorld(), 10.5, 70, -5));
        assertEquals(List.of("[alice] [ES] Home set at your current location."), s.type(alice, "/sethome"));
        s.close();

        // A new TestServer over the same folder reloads what the first one saved on close.
        s = new TestServer(dir);
        alice = s.join("alice");
        assertEquals(List.of("[alice] [ES] Teleported home."), s.type(alice, "/home"));
        // The coordinates come back exactly as set, fractional x included.
        assertEquals("world 10.5 70.0 -5.0", alice.getLocation().toString());
        assertEquals(List.of("[console] Players only."), s.type(s.server.getConsoleSender(), "/home"));
    }
}
