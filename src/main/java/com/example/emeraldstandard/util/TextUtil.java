/*
 * Builds chat messages that start with a gold "[ES] " tag, followed by the text in a colour that
 * marks its kind: green for success, yellow for information and red for warnings.
 */
package com.example.emeraldstandard.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

public final class TextUtil {

    private TextUtil() {
    }

    public static Component prefix() {
        return Component.text("[ES] ", NamedTextColor.GOLD);
    }

    public static Component ok(String msg) {
        return prefix().append(Component.text(msg, NamedTextColor.GREEN));
    }

    public static Component info(String msg) {
        return prefix().append(Component.text(msg, NamedTextColor.YELLOW));
    }

    public static Component warn(String msg) {
        return prefix().append(Component.text(msg, NamedTextColor.RED));
    }
}
