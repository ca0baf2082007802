/*
 * Holds one DefaultProvider, created when the class loads, and returns it as a Provider.
 */
package unnamed;

public class DefaultProvider extends Provider {
    public static DefaultProvider instance;

    static {
        DefaultProvider.instance = new DefaultProvider();
    }

    public static Provider getInstance() {
        return DefaultProvider.instance;
    }
}
