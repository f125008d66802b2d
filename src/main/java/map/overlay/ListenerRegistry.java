/*
 * Keeps an ordered, duplicate-free list of listeners and a map of integer-keyed callbacks that
 * decide how an event reaches each listener. dispatch runs the callback stored under key 1 for
 * every listener. dispatchTo picks a callback by key and folds each listener's boolean result into
 * one answer. The registry never calls listeners itself; it only hands each one to a callback.
 */
package map.overlay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ListenerRegistry<EventListener> {
    
    /**
     * Insertion order is dispatch order, and addListener keeps entries unique by equals.
     */
    private List<EventListener> listeners = new ArrayList<>();
    private HashMap<Integer, ListenerRegistry.EventCallback<EventListener>> dispatchers = new HashMap<>();

    /**
     * Key read by dispatch and written by the one-argument constructor; putDispatcher(1, ...)
     * replaces the default callback.
     */
    private int defaultKey = 1;
    
    public ListenerRegistry() {}
    
    public ListenerRegistry(ListenerRegistry.EventCallback<EventListener> defaultDispatcher) {
        dispatchers.put(defaultKey, defaultDispatcher);
    }
    
    public void putDispatcher(int key, ListenerRegistry.EventCallback<EventListener> callback) {
        dispatchers.put(key, callback);
    }

    public void addListener(EventListener eventListener) {
        if (!listeners.contains(eventListener)) {
            listeners.add(eventListener);
        }
    }
    
    public void dispatch(ListenerRegistry.Event event) {
        // send the event to every listener through the default dispatcher
        ListenerRegistry.EventCallback<EventListener> defaultDispatcher = dispatchers.get(defaultKey);
        // If nothing was stored under key 1, defaultDispatcher is null and this loop throws
        // NullPointerException at the first listener; with no listeners it returns without error.
        for (EventListener listener : listeners) {
            defaultDispatcher.handle(listener, event);
        }
    }
    
    public boolean dispatchTo(int key, ListenerRegistry.Event event) {
        // this dispatches to the selected dispatcher and returns true if no dispatcher is registered
        // for the key, or if every listener handled the event
        if (!dispatchers.containsKey(key)) {
            return true;
        }
        boolean handled = true;
        ListenerRegistry.EventCallback<EventListener> dispatcher = dispatchers.get(key);
        // Every listener is still called after a false result, so one refusal does not stop
        // delivery; results true, false, true give false.
        for (EventListener listener : listeners) {
            if (!dispatcher.handle(listener, event)) {
                handled = false;
            }
        }
        return handled;
    }
    
    public void removeListener(EventListener eventListener) {
        // Removes the first equal entry; a listener that is absent leaves the list unchanged.
        listeners.remove(eventListener);
    }
    
    /**
     * Marker type with no members; PositionEvent is one implementation.
     */
    public interface Event {
    
    }
    
    public interface EventCallback<EventListener> {
    
        /**
         * Returns whether the listener handled the event; only dispatchTo reads this result.
         */
        boolean handle(EventListener listener, Event event);
    
    }
    
 
}
