/*
 * Turns a polled key state into tap, open and close actions for the wheel. A release within 200 ms
 * is a TAP; holding 200 ms or longer yields one OPEN and the later release yields CLOSE instead of
 * TAP. When not allowed, an open wheel closes and a press already down is ignored until release.
 */
package nl.dorranor.toji.client;

public final class WheelGesture {
    public static final long HOLD_NANOS = 200_000_000L;

    public enum Action {
        NONE,
        TAP,
        OPEN,
        CLOSE
    }

    private boolean down;
    private boolean opened;
    private boolean blocked;
    private long pressedAt;

    public Action update(boolean pressed, boolean allowed, long now) {
        if (!allowed) {
            boolean close = opened;
            opened = false;
            down = pressed;
            // A press that began while not allowed is ignored until released
            blocked = pressed;
            return close ? Action.CLOSE : Action.NONE;
        }
        if (!pressed) {
            boolean wasDown = down;
            boolean wasOpen = opened;
            boolean wasBlocked = blocked;
            blocked = false;
            opened = false;
            down = false;
            // Example: press at 0 and release at 150 ms gives TAP; held to 200 ms gives OPEN, then
            // release gives CLOSE.
            return wasOpen ? Action.CLOSE : wasDown && !wasBlocked && now - pressedAt < HOLD_NANOS ? Action.TAP : Action.NONE;
        }
        if (blocked) {
            return Action.NONE;
        }
        if (!down) {
            down = true;
            pressedAt = now;
        }
        // The opened flag makes OPEN fire once per hold.
        if (!opened && now - pressedAt >= HOLD_NANOS) {
            opened = true;
            return Action.OPEN;
        }
        return Action.NONE;
    }

    public void reset() {
        blocked = down = opened = false;
        pressedAt = 0L;
    }
}
