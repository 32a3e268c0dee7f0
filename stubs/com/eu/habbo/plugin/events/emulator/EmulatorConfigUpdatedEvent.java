// Stand-in for the emulator's event fired when its texts are read again.
package com.eu.habbo.plugin.events.emulator;

import com.eu.habbo.plugin.Event;

public class EmulatorConfigUpdatedEvent extends Event { }
