package unnamed;

/**
 * The image delivered for an ImageRequest.
 */
public interface ImageResult {
}
