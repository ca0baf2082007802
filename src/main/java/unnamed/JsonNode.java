package unnamed;

/**
 * Base class of the JSON tree nodes.
 */
public abstract class JsonNode {
}
