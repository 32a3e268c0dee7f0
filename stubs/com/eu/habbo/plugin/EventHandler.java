// Stand-in for the emulator's mark on a listener's event methods.
package com.eu.habbo.plugin;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler { }
