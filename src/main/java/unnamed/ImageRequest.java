package unnamed;

/**
 * A request for an image, as handed to ImageRequestListener.
 */
public interface ImageRequest {
}
