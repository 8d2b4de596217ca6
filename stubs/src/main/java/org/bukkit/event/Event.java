// Stand-in for the Paper server API (stubs/, see README.md): something that happened on the server.
package org.bukkit.event;

public abstract class Event {
    private final boolean async;

    protected Event() { this(false); }

    protected Event(boolean async) { this.async = async; }

    public final boolean isAsynchronous() { return async; }
}
