// Stand-in for the emulator's event base.
package com.eu.habbo.plugin;

public abstract class Event {
    private boolean cancelled = false;

    public boolean isCancelled() { return this.cancelled; }

    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
