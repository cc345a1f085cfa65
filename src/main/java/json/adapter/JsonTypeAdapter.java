/*
 * Converts one type to and from Gson's streaming JSON. Subclasses supply write and read, nullSafe
 * wraps them so a JSON null maps to a Java null, and toJsonTree runs write into an in-memory tree.
 */
package json.adapter;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.internal.bind.JsonTreeWriter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * @param <T> Object Data Type
 */
public abstract class JsonTypeAdapter<T> {

    public abstract void write(JsonWriter out, T value) throws IOException;

    public abstract T read(JsonReader in) throws IOException;

    public final JsonTypeAdapter<T> nullSafe() {
        return new JsonTypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                if (value == null) {
                    out.nullValue();
                } else {
                    JsonTypeAdapter.this.write(out, value);
                }
            }

            @Override
            public T read(JsonReader in) throws IOException {
                // The null token is consumed before returning, so the reader moves past it.
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                return JsonTypeAdapter.this.read(in);
            }
        };
    }

    public final JsonElement toJsonTree(T value) {
        try {
            JsonTreeWriter jsonWriter = new JsonTreeWriter();
            write(jsonWriter, value);
            return jsonWriter.get();
        } catch (IOException e) {
            throw new JsonIOException(e);
        }
    }
}
