/*
 * Callback that receives an attribution answer, fresh or cached, as an AttributionResult.
 */
package unnamed;

/**
 * Answers {@link AttributionManager#getAttributionInfo}.
 */
public interface AttributionCallback {
    void onResult(AttributionResult result);
}
