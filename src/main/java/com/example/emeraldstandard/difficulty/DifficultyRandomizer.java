/*
 * A Runnable that, on each run, draws one difficulty at random using weights fixed at
 * construction. It sets that difficulty on every world Bukkit currently lists and then broadcasts
 * the result. Each run draws independently of the previous one.
 */
package com.example.emeraldstandard.difficulty;

import com.example.emeraldstandard.util.TextUtil;

import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public final class DifficultyRandomizer implements Runnable {
    private final Plugin plugin;
    private final Random random = new Random();

    private final double wEasy;
    private final double wNormal;
    private final double wHard;

    public DifficultyRandomizer(Plugin plugin, double wEasy, double wNormal, double wHard) {
        this.plugin = plugin;
        // Negative weights are clamped to zero so they cannot shrink the sum or shift the
        // cumulative ranges used in roll.
        this.wEasy = Math.max(0.0, wEasy);
        this.wNormal = Math.max(0.0, wNormal);
        this.wHard = Math.max(0.0, wHard);
    }

    @Override
    public void run() {
        Difficulty d = roll();
        for (World w : Bukkit.getWorlds()) {
            w.setDifficulty(d);
        }
        Bukkit.broadcast(TextUtil.info("Server difficulty is now " + d.name() + "."));
    }

    // Weighted pick; falls back to NORMAL when all weights are zero.
    private Difficulty roll() {
        double sum = wEasy + wNormal + wHard;
        if (sum <= 0.0) return Difficulty.NORMAL;

        // The draw falls in [0, sum) and is tested against cumulative bands. For example, with
        // weights 0.45, 0.35 and 0.20, r = 0.6 fails the EASY test and becomes 0.15, which is
        // below 0.35, so the result is NORMAL.
        double r = random.nextDouble() * sum;
        if (r < wEasy) return Difficulty.EASY;
        r -= wEasy;
        if (r < wNormal) return Difficulty.NORMAL;
        return Difficulty.HARD;
    }
}
