package unnamed;

/**
 * Base type of TypedRequest.Callback.
 */
public interface RequestCallback<T> {
}
