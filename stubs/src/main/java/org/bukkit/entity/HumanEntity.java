// Stand-in for the Paper server API (stubs/, see README.md): whoever clicks in an inventory.
package org.bukkit.entity;

public interface HumanEntity {
    String getName();
}
