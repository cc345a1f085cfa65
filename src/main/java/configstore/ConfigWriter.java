package configstore;

import android.content.Context;

import java.util.List;
import java.util.Set;

/**
 * Writes the stored user settings into a collection session. keySetList holds the hidden keys,
 * then the user keys of type string, boolean, integer and long; hidden keys and keys with no
 * stored value are left out.
 */
public class ConfigWriter {

    private static final String[] TYPES = {"string", "boolean", "integer", "long"};

    public static void writeConfigs(Context context, ConfigSession session, List<Set<String>> keySetList) {
        PrimaryStore store = new PrimaryStore(context);
        Set<String> hiddenKeys = keySetList.get(0);
        for (int i = 1; i < keySetList.size() && i <= TYPES.length; i++) {
            for (String key : keySetList.get(i)) {
                if (hiddenKeys.contains(key) || !store.contains(key)) {
                    continue;
                }
                switch (TYPES[i - 1]) {
                    case "string":
                        session.add(key, "string", store.getString(key, ""));
                        break;
                    case "boolean":
                        session.add(key, "boolean", store.getBoolean(key, false));
                        break;
                    case "integer":
                        session.add(key, "integer", store.getInt(key, 0));
                        break;
                    default:
                        session.add(key, "long", store.getLong(key, 0L));
                        break;
                }
            }
        }
    }
}
