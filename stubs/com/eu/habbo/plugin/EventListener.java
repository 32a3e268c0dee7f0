// Stand-in for the emulator's event listener type.
package com.eu.habbo.plugin;

public interface EventListener { }
