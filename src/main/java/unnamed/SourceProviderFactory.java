/*
 * Static factory that returns a new SourceProvider on every call.
 */
package unnamed;

import android.content.Context;

/**
 * Makes the {@link SourceProvider} for an id.
 */
public class SourceProviderFactory {

    public static SourceProvider create(Context context, String id) {
        return new SourceProvider(context, id);
    }
}
