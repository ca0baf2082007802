/*
 * Eagerly built singleton whose load() has an empty body, so calling it any number of times has no
 * effect.
 */
package unnamed;

/**
 * The shared configuration that TypedRequest loads before its first use. It has no settings yet,
 * so loading it does nothing.
 */
public final class Config {
    private static final Config instance = new Config();

    public static Config getInstance() {
        return instance;
    }

    public void load() {
    }
}
