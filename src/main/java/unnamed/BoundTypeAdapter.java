/*
 * Serves as a Gson TypeAdapter for T that uses a caller-supplied JsonSerializer or
 * JsonDeserializer when one is set. When one is not set, it uses the adapter Gson finds after
 * skipping the factory skipPast. With a deserializer, read first parses the whole value into a
 * tree. A JSON null becomes null without calling the deserializer, and write handles a null value
 * the same way. The fallback adapter is looked up once, on first need, and cached in delegate. One
 * Binding object serves as the context for both directions, and its calls go back to the same
 * gson.
 */
package unnamed;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.internal.Streams;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;

/**
 * Uses the given serializer and deserializer where present and falls back to
 * the next matching adapter of the Gson instance otherwise.
 */
public final class BoundTypeAdapter<T> extends TypeAdapter<T> {
    public final Gson gson;
    public final JsonDeserializer<T> deserializer;
    public final JsonSerializer<T> serializer;
    public final Binding binding = new Binding();
    public final TypeAdapterFactory skipPast;
    public final TypeToken<T> typeToken;
    /**
     * Null until getDelegate first runs. Unsynchronized, so two threads may both look it up; each
     * stores an adapter for the same skipPast and typeToken.
     */
    public TypeAdapter<T> delegate;

    public BoundTypeAdapter(JsonSerializer<T> serializer, JsonDeserializer<T> deserializer, Gson gson, TypeToken<T> typeToken, TypeAdapterFactory skipPast) {
        this.serializer = serializer;
        this.deserializer = deserializer;
        this.gson = gson;
        this.typeToken = typeToken;
        this.skipPast = skipPast;
    }

    @Override
    public T read(JsonReader in) throws IOException {
        if (this.deserializer == null) {
            return this.getDelegate().read(in);
        } else {
            // Streams.parse consumes exactly one complete JSON value from the reader, so the
            // deserializer gets the whole subtree, and a literal null comes back as JsonNull.
            JsonElement value = Streams.parse(in);
            return value.isJsonNull() ? null : this.deserializer.deserialize(value, this.typeToken.getType(), this.binding);
        }
    }

    // Looked up lazily, skipping the factory that created this adapter.
    public final TypeAdapter<T> getDelegate() {
        TypeAdapter<T> d = this.delegate;
        // getDelegateAdapter ignores every factory up to and including skipPast and returns the
        // next one that handles typeToken, so the result is a different adapter for the same type.
        return d != null ? d : (this.delegate = this.gson.getDelegateAdapter(this.skipPast, this.typeToken));
    }

    @Override
    public void write(JsonWriter out, T value) throws IOException {
        if (this.serializer == null) {
            this.getDelegate().write(out, value);
        } else {
            // Null values are written as JSON null here, so the serializer is only ever called
            // with a non-null value.
            if (value == null) {
                out.nullValue();
            } else {
                // The serializer builds a JsonElement tree, and Streams.write copies that tree
                // into the output stream.
                Streams.write(this.serializer.serialize(value, this.typeToken.getType(), this.binding), out);
            }
        }
    }

    /**
     * The same Binding instance is passed as the context to both the serializer and the
     * deserializer. Its context methods hand on to gson.
     */
    public final class Binding implements JsonSerializationContext, JsonDeserializationContext {
        public Binding() {
        }

        @Override
        public JsonElement serialize(Object src) {
            // Without a type, gson picks the adapter from src's runtime class, and a null src
            // gives JsonNull.
            return gson.toJsonTree(src);
        }

        @Override
        public JsonElement serialize(Object src, Type typeOfSrc) {
            return gson.toJsonTree(src, typeOfSrc);
        }

        @Override
        public <R> R deserialize(JsonElement json, Type typeOfT) throws JsonParseException {
            // Nested deserialization goes through gson's full adapter lookup, so a nested value of
            // type T can reach this adapter again.
            return gson.fromJson(json, typeOfT);
        }
    }
}
