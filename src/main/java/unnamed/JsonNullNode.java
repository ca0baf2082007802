/*
 * Single shared null node; the private constructor keeps INSTANCE the only one.
 */
package unnamed;

/**
 * The JSON null value; one shared instance.
 */
public final class JsonNullNode extends JsonNode {
    public static final JsonNullNode INSTANCE = new JsonNullNode();

    private JsonNullNode() {
    }
}
