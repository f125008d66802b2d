/*
 * Single-method callback that receives one registry event per call.
 */
package map.overlay;

public interface EventHandler {

    void onEvent(ListenerRegistry.Event event);
    
}
