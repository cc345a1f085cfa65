package configstore;

import android.content.Context;

/**
 * The provider's secondary store, answering the queries that give their default as text in the
 * projection; kept in a file of its own.
 */
public class SecondaryStore extends PrimaryStore {

    public SecondaryStore(Context context) {
        super(context, context.getPackageName() + "_secondary");
    }
}
