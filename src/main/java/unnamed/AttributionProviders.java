/*
 * Static helpers that return null for a null context and otherwise hand the id to the matching
 * provider factory; getPlaceholder always returns null.
 */
package unnamed;

import android.content.Context;

public class AttributionProviders {

    public static String getPlaceholder() {
        return null;
    }

    /**
     * 根据 id 获取 SourceProvider
     */
    public static SourceProvider getSourceProvider(Context context, String id) {
        if (context == null) return null;
        return SourceProviderFactory.create(context, id);
    }

    /**
     * 根据 id 获取 SecondaryProvider
     */
    public static SecondaryProvider getSecondaryProvider(Context context, String id) {
        if (context == null) return null;
        return SecondaryProviderFactory.create(context, id);
    }
}
