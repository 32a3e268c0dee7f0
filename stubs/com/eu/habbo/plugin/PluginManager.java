// Stand-in for the emulator's plugin manager: registers @EventHandler methods and fires events at them.
package com.eu.habbo.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class PluginManager {
    private final List<Object[]> handlers = new ArrayList<>();

    public void registerEvents(HabboPlugin plugin, EventListener listener) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                this.handlers.add(new Object[] { listener, method });
            }
        }
    }

    /** Calls each registered method whose parameter takes the event. */
    public void fireEvent(Event event) throws Exception {
        for (Object[] handler : this.handlers) {
            Method method = (Method) handler[1];
            if (method.getParameterTypes()[0].isInstance(event)) method.invoke(handler[0], event);
        }
    }
}
