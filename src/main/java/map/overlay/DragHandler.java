package map.overlay;

/**
 * When the user is dragging, let's ask permission to start,
 * and then notify of dragging progress
 */
public interface DragHandler {

    /**
     * Use this to take over events, however, once you've paired
     * the events will all go to you when the dragging status
     * changes
     *
     * @param event event to intercept
     * @return true if you want to take over dragging complete
     */
    boolean onDragStart(ListenerRegistry.Event event);

    /**
     * Will not be called if onDragStart has not been called
     *
     * @param event drag event info
     */
    void onDragMove(ListenerRegistry.Event event);

    /**
     * Access this to tell the user drag ended.
     *
     * @param event drag event info
     */
    void onDragEnd(ListenerRegistry.Event event);
}
