// Stand-in for the Paper server API (stubs/, see README.md): an item's name, lore, enchantments and
// persistent data. Components are not Java-serializable, so name and lore travel as plain text.
package org.bukkit.inventory.meta;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Serializable, Cloneable {
    private transient Component displayName;
    private transient List<Component> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private PersistentDataContainer data = new PersistentDataContainer();

    public Component displayName() { return displayName; }

    public void displayName(Component name) { this.displayName = name; }

    /** Null when the item has no lore. */
    public List<Component> lore() { return lore == null ? null : new ArrayList<>(lore); }

    public void lore(List<? extends Component> lines) { this.lore = lines == null ? null : new ArrayList<>(lines); }

    public boolean hasLore() { return lore != null && !lore.isEmpty(); }

    /**
     * Unlike Paper, which also refuses a level below the enchantment's start level and returns
     * false when that same level is already set, this stub checks only the maximum level and
     * returns true whenever it stores the level.
     */
    public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && level > enchantment.getMaxLevel()) return false;
        enchants.put(enchantment, level);
        return true;
    }

    public Map<Enchantment, Integer> getEnchants() { return new LinkedHashMap<>(enchants); }

    public boolean hasEnchants() { return !enchants.isEmpty(); }

    /** Nothing on this stand-in server gives an item custom model data. */
    public boolean hasCustomModelData() { return false; }

    public PersistentDataContainer getPersistentDataContainer() { return data; }

    @Override
    public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemMeta m && o.getClass() == getClass()
                && Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && enchants.equals(m.enchants) && data.equals(m.data);
    }

    @Override
    public int hashCode() { return Objects.hash(displayName, lore, enchants, data); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (displayName != null) sb.append('"').append(plain(displayName)).append('"');
        if (lore != null) sb.append(" [").append(String.join(" | ", lore.stream().map(ItemMeta::plain).toList())).append(']');
        if (!enchants.isEmpty()) sb.append(' ').append(enchants);
        return sb.toString().trim();
    }

    private static String plain(Component c) { return PlainTextComponentSerializer.plainText().serialize(c); }

    /**
     * Only the plain text of the name and lore is written, so colours and styles are lost on a
     * round trip through BukkitObjectOutputStream, whereas Paper's item serialization keeps them.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        out.writeObject(displayName == null ? null : plain(displayName));
        out.writeObject(lore == null ? null : new ArrayList<>(lore.stream().map(ItemMeta::plain).toList()));
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String name = (String) in.readObject();
        List<String> lines = (List<String>) in.readObject();
        displayName = name == null ? null : Component.text(name);
        lore(lines == null ? null : lines.stream().map(Component::text).toList());
    }
}
