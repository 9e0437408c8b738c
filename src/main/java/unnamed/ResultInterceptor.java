/*
 * The host answers by calling onAllow, possibly with a null bean; logicNature is boxed, so it may
 * also be null.
 */
package unnamed;

/**
 * Set by the host in {@link SdkParams}: sees each attribution result first and lets the flow go
 * on through {@link Callback#onAllow} with its logic-nature flag.
 */
public interface ResultInterceptor {

    void intercept(AttributionResult result, Callback callback);

    interface Callback {
        void onAllow(AttributionBean bean, Boolean logicNature);
    }
}
