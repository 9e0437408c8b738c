/*
 * One process-wide holder of two flags that the host writes through setState and the rest of the
 * sdk reads. Both are volatile, so a write on one thread is seen by reads on any other.
 */
package unnamed;

/**
 * Whether this device was activated before (set by the host) and whether a prompt is pending.
 */
public class ActivateState {

    private static final ActivateState instance = new ActivateState();

    private volatile boolean pendingPrompt;
    private volatile boolean activated;

    public static ActivateState getInstance() {
        return instance;
    }

    public boolean isActivated() {
        return activated;
    }

    public boolean isPendingPrompt() {
        return pendingPrompt;
    }

    public void setState(boolean pendingPrompt, boolean activated) {
        this.pendingPrompt = pendingPrompt;
        this.activated = activated;
    }
}
