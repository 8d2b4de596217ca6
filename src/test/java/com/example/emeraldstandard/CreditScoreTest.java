/*
 * Checks /creditscore output for a new player, who shows 400 (Bad), and the boundaries of
 * tierName.
 */
package com.example.emeraldstandard;

import static com.example.emeraldstandard.credit.CreditScoreCommand.tierName;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CreditScoreTest {
    @TempDir File dir;

    @Test
    void showsTheScoreTierAndRanges() throws Exception {
        TestServer s = new TestServer(dir);

        // The reply is a heading line, the score with its tier, then the ranges line.
        assertEquals(List.of("[alice] [ES] Credit score (placeholder feature):", "[alice] Score: 400 (Bad)",
                "[alice] Ranges: 200-399 Terrible, 400-599 Bad, 600-799 Okay, 800-999 Good, 1000+ Great"),
                s.type(s.join("alice"), "/creditscore"));
    }

    @Test
    void tiersStartAtTheirLowerBound() {
        // Each tier starts at its lower bound: 1000 is Great while 999 is Good, and anything under
        // 400, negatives included, is Terrible.
        assertEquals("Great", tierName(1000));
        assertEquals("Good", tierName(999));
        assertEquals("Okay", tierName(600));
        assertEquals("Bad", tierName(400));
        assertEquals("Terrible", tierName(399));
        assertEquals("Terrible", tierName(-5));
    }
}
