package unnamed;

/**
 * Holds the request type that TypedRequest creates.
 */
public final class vd {
    public interface a<T> {
    }
}
