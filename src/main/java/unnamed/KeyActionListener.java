/*
 * Callback through which a screen canvas passes the game action for each pressed key.
 */
package unnamed;

public interface KeyActionListener {
    public void handleAction(int keyAction, ScreenCanvas screen);
}
