package unnamed;

/**
 * Base type of TypedRequest.Callback.
 */
public interface ie<T> {
}
