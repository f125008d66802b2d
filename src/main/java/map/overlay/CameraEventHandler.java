package map.overlay;

/**
 * The only event dispatched to these handlers here is the RotationEvent from setRotation.
 */
public interface CameraEventHandler {
        /**
         * Handle a camera event
         * @param event camera event to handle
         */
        void handle(ListenerRegistry.Event event);
}
