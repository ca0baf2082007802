package unnamed;

/**
 * Base class of the providers; DefaultProvider is the shared one.
 */
public class Provider {
}
