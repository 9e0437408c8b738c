/*
 * Callback that receives the full AttributionBean of a source attribution request.
 */
package unnamed;

/**
 * Answers {@link AttributionManager#requestSourceAttribution}.
 */
public interface ResultCallback {
    void onResult(AttributionBean bean);
}
