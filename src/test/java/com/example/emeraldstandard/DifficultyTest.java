/*
 * Runs the difficulty timer with a one-second period and configurable weights. With all weight on
 * hard, every world turns HARD and the change is told to players and broadcast. With all weights
 * zero, the world is set to NORMAL.
 */
package com.example.emeraldstandard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.bukkit.Difficulty;
import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DifficultyTest {
    @TempDir File dir;

    private static String weights(double easy, double normal, double hard) {
        return "difficulty:\n  periodSeconds: 1\n  weights:\n    easy: " + easy + "\n    normal: " + normal + "\n    hard: " + hard + "\n";
    }

    @Test
    void theTimerSetsEveryWorldAndTellsEveryone() throws Exception {
        TestServer s = new TestServer(dir, weights(0, 0, 1));
        s.join("alice");
        // A second world shows that the timer sets every world, not only the default one.
        s.server.getOrCreateWorld("nether");

        // 20 ticks are one second, a single timer period.
        s.ticks(20);
        for (World w : s.server.getWorlds()) assertEquals(Difficulty.HARD, w.getDifficulty(), w.getName());
        // The announcement reaches the joined player and is also broadcast.
        assertTrue(s.lines.containsAll(List.of("[alice] [ES] Server difficulty is now HARD.", "[broadcast] [ES] Server difficulty is now HARD.")));
    }

    @Test
    void zeroWeightsFallBackToNormal() throws Exception {
        TestServer s = new TestServer(dir, weights(0, 0, 0));
        // Starting at EASY makes the switch to NORMAL visible.
        s.server.getWorld("world").setDifficulty(Difficulty.EASY);

        s.ticks(20);
        assertEquals(Difficulty.NORMAL, s.server.getWorld("world").getDifficulty());
    }
}
