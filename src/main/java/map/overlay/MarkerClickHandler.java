package map.overlay;

/**
 * Handle clicks on a marker
 */
public interface MarkerClickHandler {
        /**
         * Handle a marker click
         * @param event marker event to handle
         */
        void handle(ListenerRegistry.Event event);
}
