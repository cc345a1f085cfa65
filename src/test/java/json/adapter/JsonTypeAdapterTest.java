/*
 * Tests a JSON type adapter through an anonymous subclass that upper-cases strings on write and
 * reads them as they are. The null-safe wrapper must write and read JSON null itself and pass
 * other values through. toJsonTree must turn one write into a JsonPrimitive, and a writer's
 * IOException must come out as a JsonIOException.
 */
package json.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.google.gson.JsonIOException;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import org.junit.Test;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

public class JsonTypeAdapterTest {

    /** Upper-cases on write; "fail" makes the writer fail. */
    private final JsonTypeAdapter<String> upper = new JsonTypeAdapter<String>() {
        @Override
        public void write(JsonWriter out, String value) throws IOException {
            if (value.equals("fail")) {
                throw new IOException("broken");
            }
            out.value(value.toUpperCase());
        }

        @Override
        public String read(JsonReader in) throws IOException {
            return in.nextString();
        }
    };

    @Test
    public void nullSafeMapsNullBothWaysAndConsumesTheNullToken() throws IOException {
        StringWriter text = new StringWriter();
        // Wrapping both values in an array lets one JsonWriter take two values, because it accepts
        // only one value at the top level.
        JsonWriter out = new JsonWriter(text).beginArray();
        upper.nullSafe().write(out, null);
        upper.nullSafe().write(out, "a");
        out.endArray();
        assertEquals("[null,\"A\"]", text.toString());

        JsonReader in = new JsonReader(new StringReader("[null,\"b\"]"));
        in.beginArray();
        assertNull(upper.nullSafe().read(in));
        // Reaching "b" here shows that the previous read consumed the null token.
        assertEquals("b", upper.nullSafe().read(in));
    }

    @Test
    public void toJsonTreeBuildsTheElementAndWrapsWriteFailures() {
        assertEquals(new JsonPrimitive("LOUD"), upper.toJsonTree("loud"));
        assertEquals("broken", assertThrows(JsonIOException.class, () -> upper.toJsonTree("fail"))
                .getCause().getMessage());
    }
}
