package unnamed;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.internal.bind.ReflectiveTypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

/**
 * Reading always uses the delegate; writing may switch to the adapter for the value's runtime
 * class.
 */
public final class RuntimeTypeAdapter<T> extends TypeAdapter<T> {
  public final Gson gson;
  public final TypeAdapter<T> delegateAdapter;
  public final Type declaredType;

  public RuntimeTypeAdapter(Gson gson, TypeAdapter<T> delegateAdapter, Type declaredType) {
    this.gson = gson;
    this.delegateAdapter = delegateAdapter;
    this.declaredType = declaredType;
  }

  @Override
  public T read(JsonReader in) throws IOException {
    return delegateAdapter.read(in);
  }

  @Override
  public void write(JsonWriter out, T value) throws IOException {
    // Order of preference for choosing type adapters
    // First preference: a type adapter registered for the runtime type
    // Second preference: a type adapter registered for the declared type
    // Third preference: reflective type adapter for the runtime type (if it is a subclass of the declared type)
    // Fourth preference: reflective type adapter for the declared type

    TypeAdapter chosen = delegateAdapter;

    Type runtimeType = getRuntimeType(declaredType, value);
    // Reference comparison; when the types are the same object, the delegate is kept.
    if (runtimeType != declaredType) {
      TypeAdapter runtimeTypeAdapter = gson.getAdapter(TypeToken.get(runtimeType));
      // A registered adapter beats a reflective one. When both are reflective, the runtime type
      // wins so subclass fields are written.
      if (!(runtimeTypeAdapter instanceof ReflectiveTypeAdapterFactory.Adapter)) {
        // The user registered a type adapter for the runtime type, so we will use that
        chosen = runtimeTypeAdapter;
      } else if (!(delegateAdapter instanceof ReflectiveTypeAdapterFactory.Adapter)) {
        // The user registered a type adapter for Base class, so we prefer it over the
        // reflective type adapter for the runtime type
        chosen = delegateAdapter;
      } else {
        // Both adapters are reflective, so use the one for the runtime type
        chosen = runtimeTypeAdapter;
      }
    }

    chosen.write(out, value);
  }

  /**
   * Swaps in the value's class only for Object, type variables and plain classes; e.g. declared
   * Object with value "x" gives String.class. Other types, such as parameterized ones, are
   * returned unchanged with their type arguments. A null value keeps the declared type.
   */
  public final Type getRuntimeType(Type type, Object value) {
    if (
        ((value != null) &&
            ((type == Object.class)
                || (type instanceof TypeVariable<?>)
                || (type instanceof Class<?>))
        )) {
      type = value.getClass();
    }
    return type;
  }
}
