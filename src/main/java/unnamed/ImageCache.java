/*
 * Holder for the nested CacheLevel enum, with no members of its own.
 */
package unnamed;

/**
 * Holds the cache levels an image can be delivered from.
 */
public final class ImageCache {
    public enum CacheLevel {
    }
}
