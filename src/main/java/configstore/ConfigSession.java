package configstore;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * One collection of configs: the entries gathered are written, as a JSON array of
 * {key, type, value}, to a file in the app's own storage when the session closes.
 */
public class ConfigSession {

    public static final String FILE_NAME = "collected_configs.json";

    private final File file;
    private final JSONArray entries = new JSONArray();

    public ConfigSession(Context context) {
        this.file = new File(context.getFilesDir(), FILE_NAME);
    }

    void add(String key, String type, Object value) {
        try {
            entries.put(new JSONObject().put("key", key).put("type", type).put("value", value));
        } catch (JSONException e) {
            Log.e("SlnkContentProvider", "ConfigSession.add " + key + ": " + e.getMessage());
        }
    }

    public void close() {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(entries.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("SlnkContentProvider", "ConfigSession.close: " + e.getMessage());
        }
    }
}
