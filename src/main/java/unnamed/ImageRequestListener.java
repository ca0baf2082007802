/*
 * Callback handing back an image request's result, its cache level and whether it loaded here.
 */
package unnamed;

public interface ImageRequestListener {
    void deliver(ImageRequest request, ImageCache.CacheLevel cacheLevel, boolean dataLoadedHere, ImageResult imageResult);
}
