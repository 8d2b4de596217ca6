// Stand-in for the Paper server API (stubs/, see README.md): the server console as a command sender;
// it holds every permission and prints what it is told.
package org.bukkit.command;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Server;

public final class ConsoleCommandSender implements CommandSender {
    private final Server server;

    public ConsoleCommandSender(Server server) { this.server = server; }

    @Override public String getName() { return "console"; }

    @Override public void sendMessage(String message) { server.print("console", message); }

    @Override public void sendMessage(Component message) {
        sendMessage(PlainTextComponentSerializer.plainText().serialize(message));
    }

    @Override public boolean hasPermission(String permission) { return true; }
}
