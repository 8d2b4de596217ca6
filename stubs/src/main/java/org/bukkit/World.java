// Stand-in for the Paper server API (stubs/, see README.md): a world with a difficulty; dropped stacks
// are printed.
package org.bukkit;

import org.bukkit.inventory.ItemStack;

public final class World {
    private final Server server;
    private final String name;
    private Difficulty difficulty = Difficulty.NORMAL;

    World(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    public String getName() { return name; }

    public Difficulty getDifficulty() { return difficulty; }

    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }

    /**
     * Only prints here, while Bukkit spawns an item entity and returns it.
     */
    public void dropItemNaturally(Location at, ItemStack stack) {
        server.print("world", "dropped " + stack + " at " + at);
    }
}
