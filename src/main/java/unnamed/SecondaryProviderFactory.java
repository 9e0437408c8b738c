/*
 * Static factory that returns a new SecondaryProvider on every call, never a shared one.
 */
package unnamed;

import android.content.Context;

/**
 * Makes the {@link SecondaryProvider} for an id.
 */
public class SecondaryProviderFactory {

    public static SecondaryProvider create(Context context, String id) {
        return new SecondaryProvider(context, id);
    }
}
