// Stand-in for Simple Voice Chat's plugin event bus: listeners per event class, called by priority (highest first).
package de.maxhenkel.voicechat.plugins.impl;

import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

public class EventBus implements EventRegistration {
    private record Listener(Class<?> eventClass, Consumer<Event> onEvent, int priority) {
    }

    private final List<Listener> listeners = new ArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent, int priority) {
        listeners.add(new Listener(eventClass, (Consumer<Event>) onEvent, priority));
        listeners.sort(Comparator.comparingInt(Listener::priority).reversed());
    }

    /** Calls every listener registered for the event's class; returns whether the event ended cancelled. */
    public boolean dispatch(Event event) {
        for (Listener listener : List.copyOf(listeners)) {
            if (listener.eventClass().isInstance(event)) listener.onEvent().accept(event);
        }
        return event.isCancelled();
    }
}
