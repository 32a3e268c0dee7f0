// Stand-in for the emulator's plugin manager: registers @EventHandler methods and fires events at them.
package com.eu.habbo.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PluginManager {
    private record Handler(EventListener listener, Method method) { }

    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(HabboPlugin plugin, EventListener listener) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                this.handlers.add(new Handler(listener, method));
            }
        }
    }

    /** Calls each registered method whose parameter takes the event. */
    public void fireEvent(Event event) throws Exception {
        for (Handler handler : this.handlers) {
            if (handler.method.getParameterTypes()[0].isInstance(event)) handler.method.invoke(handler.listener, event);
        }
    }
}
