/*
 * Immutable holder pairing a Context with one id; it has no behaviour of its own.
 */
package unnamed;

import android.content.Context;

/**
 * The secondary provider made for one id.
 */
public class SecondaryProvider {

    public final Context context;
    public final String id;

    public SecondaryProvider(Context context, String id) {
        this.context = context;
        this.id = id;
    }
}
