/*
 * Holder for the nested Request interface, which declares no methods.
 */
package unnamed;

/**
 * Holds the request type that TypedRequest creates.
 */
public final class Requests {
    public interface Request<T> {
    }
}
