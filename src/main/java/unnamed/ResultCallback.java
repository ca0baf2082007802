/*
 * Single-method callback that is handed the server's registration response after verification.
 */
package unnamed;

import com.telvinia.visibility.pojo.ApiDeviceRegistrationResponse;

/**
 * Receives the server's answer once a device registration is verified.
 */
public interface ResultCallback {
    void onDeviceRegistered(ApiDeviceRegistrationResponse response);
}
