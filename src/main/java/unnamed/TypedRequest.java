/*
 * Loading this class makes Config load once; each constructor call builds an anonymous
 * Requests.Request.
 */
package unnamed;

public class TypedRequest<T> {

    public interface Callback<T> extends RequestCallback<T> {
    }

    static {
        //make sure config is loaded
        Config.getInstance().load();

    }

    public TypedRequest(Callback<T> callback) {
        new Requests.Request<T>() {};
    }
}
