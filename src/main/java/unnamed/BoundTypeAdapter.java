package unnamed;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Uses the given serializer and deserializer where present and falls back to
 * the next matching adapter of the Gson instance otherwise.
 */
public final class BoundTypeAdapter<T> extends TypeAdapter<T> {
    /**
     * Every field is public and non-final fields can be replaced from outside, so delegate caching
     * relies on callers leaving these alone.
     */
    public final Gson gson;
    public final JsonDeserializer<T> deserializer;
    public final JsonSerializer<T> serializer;
    public final Binding binding = new Binding();
    public final TypeAdapterFactory skipPast;
    public final TypeToken<T> typeToken;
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
        // With no deserializer, reading is handed entirely to the delegate, including JSON null
        // handling.
        if (this.deserializer == null) {
            return this.getDelegate().read(in);
        } else {
            // The whole value is parsed into a tree first, so a JSON null yields null and the
            // deserializer never receives a null element.
            JsonElement value = Streams.parse(in);
            return value.isJsonNull() ? null : this.deserializer.deserialize(value, this.typeToken.getType(), this.binding);
        }
    }

    // Looked up lazily, skipping the factory that created this adapter.
    public final TypeAdapter<T> getDelegate() {
        TypeAdapter<T> d = this.delegate;
        // The first lookup is stored and reused. There is no synchronization, so concurrent first
        // calls may each perform the lookup.
        return d != null ? d : (this.delegate = this.gson.getDelegateAdapter(this.skipPast, this.typeToken));
    }

    @Override
    public void write(JsonWriter out, T value) throws IOException {
        if (this.serializer == null) {
            this.getDelegate().write(out, value);
        } else {
            // A null value is written as JSON null here, so the serializer is never called with
            // null.
            if (value == null) {
                out.nullValue();
            } else {
                Streams.write(this.serializer.serialize(value, this.typeToken.getType(), this.binding), out);
            }
        }
    }

    /**
     * The same Binding instance is passed as the context to both the serializer and the
     * deserializer. It declares no members of its own.
     */
    public final class Binding implements JsonSerializationContext, JsonDeserializationContext {
        public Binding() {
        }
    }
}
