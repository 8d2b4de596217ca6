// Stand-in for the Paper server API (stubs/, see README.md): a world's difficulty.
package org.bukkit;

public enum Difficulty { PEACEFUL, EASY, NORMAL, HARD }
