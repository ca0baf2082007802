/*
 * A bound service that makes the device reachable on the local network for offer updates. A
 * NanoHTTPD server on TCP port 2017 routes requests to OfferHandler instances keyed by lowercase
 * path. A UDP listener on port 2017 answers hello datagrams so peers can discover the device.
 * After binding, a client calls start, which builds the handler map, stores the listener, logs
 * local addresses and restarts both servers; unbinding stops them. The volatile socket field is
 * shared with the listener thread, which exits once the field no longer refers to its own socket.
 */
package com.telvinia.visibility.storeoffers;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import fi.iki.elonen.NanoHTTPD;

import unnamed.AppUtils;
import unnamed.CampaignDatabase;
import unnamed.OfferApiHandler;
import unnamed.StoreOfferApiHandler;

public class StoreOfferSync extends Service {

    public interface Listener {
        void onRequestHandled();
    }

    /**
     * getService returns this instance, so same-process clients call start on it directly.
     */
    public final IBinder binder = new LocalBinder();
    public OfferHttpServer server = null;
    public Listener listener;

    /**
     * Volatile, so the listener thread sees stopServers or a restart replace or null this field.
     */
    public volatile DatagramSocket socket = null;

    public final void startHelloListener() {
        try {
            // Binds port 2017 on all interfaces. If the bind fails, the exception is printed and
            // no listener thread starts.
            socket = new DatagramSocket(2017, InetAddress.getByName("0.0.0.0"));
            socket.setBroadcast(true);
            // Each listener keeps to its own socket, so one a restart has closed never touches the
            // socket that replaced it.
            final DatagramSocket helloSocket = socket;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] recvBuf = new byte[128];

                    // Compares by identity, so the thread ends once the field is nulled or points
                    // at a newer socket.
                    while (socket == helloSocket) {
                        try {
                            DatagramPacket packet = new DatagramPacket(recvBuf, recvBuf.length);
                            // Blocks until a datagram arrives. Closing the socket makes this throw
                            // a SocketException, which breaks the loop below.
                            helloSocket.receive(packet);
                            // getData returns the whole buffer, so only getLength bytes are
                            // decoded. Datagrams longer than 128 bytes are cut off.
                            String rcvd = new String(packet.getData(), 0, packet.getLength()).trim();

                            Log.d("[StoreOffer]", "Server Received:" + rcvd + ":" + packet.getAddress().getHostAddress() + ":" + packet.getPort());
                            if (rcvd.equalsIgnoreCase("SnapServerHello")) {
                                byte[] sendData = "SnapServerHRU".getBytes();
                                // The reply goes back to the sender's own address and port.
                                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, packet.getAddress(), packet.getPort());
                                helloSocket.send(sendPacket);
                            }

                        } catch (SocketException e) {
                            e.printStackTrace();
                            // A SocketException, such as one caused by closing the socket, ends
                            // the thread; other errors are printed and the loop keeps listening.
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public class LocalBinder extends Binder {
        public StoreOfferSync getService() {
            return StoreOfferSync.this;
        }
    }

    public class OfferHttpServer extends NanoHTTPD {

        public OfferHttpServer() throws IOException {
            super(2017);
        }

        @Override
        public Response serve(String uri, Method method, Map<String, String> headers, Map<String, String> params, Map<String, String> files) {
            long storeId;

            Log.e("[StoreOffer]", "json data :: " + params.get("data"));

            // confirm store Id
            try {
                // A request without a numeric store_id equal to AppUtils.storeId gets null back
                // before any handler runs.
                storeId = Long.parseLong(params.get("store_id"));
                Log.d("[StoreOffer]", "Store id: " + storeId);
                if (AppUtils.storeId != storeId) {

                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;

            }

            if (method == Method.GET || method == Method.POST || method == Method.PUT) {
                // Needs an exact match after lowercasing, so "/Offers" finds the key "/offers".
                OfferHandler handler = handlers.get(uri.toLowerCase(Locale.ENGLISH));
                if (handler != null) {
                    String fileName = null;
                    // Only the first uploaded file's entry is passed on; any others are ignored.
                    if (files != null && !files.isEmpty()) {
                        String key = files.keySet().iterator().next();
                        fileName = files.get(key);
                    }
                    String response = handler.handle(method, params.get("data"), fileName);
                    try {
                        // Listener errors are printed and do not change the response sent.
                        listener.onRequestHandled();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (response == null) {
                        response = OfferHandler.statusJson("Error processing:" + uri);
                    }
                    return newFixedLengthResponse(Response.Status.OK, "text/html", response);
                }
            } else if (method == Method.DELETE) {
                // DELETE matches by prefix and passes the full URI, with its trailing part, to the
                // handler. Keys that are prefixes of one another would be chosen in HashMap order.
                Set<String> keys = handlers.keySet();
                for (String key : keys) {
                    if (uri.toLowerCase(Locale.ENGLISH).startsWith(key)) {
                        OfferHandler handler = handlers.get(key);
                        String response = handler.handle(method, uri, null);
                        if (response == null) {
                            response = OfferHandler.statusJson("Error processing:" + uri);
                        }
                        try {
                            listener.onRequestHandled();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return newFixedLengthResponse(Response.Status.OK, "text/html", response);
                    }
                }
            }
            // Unknown paths and other methods still get status 200, with "Unknown API" in the JSON
            // body.
            return newFixedLengthResponse(Response.Status.OK, "text/html", OfferHandler.statusJson("Unknown API"));
        }

    }

    public final void startHttpServer() throws IOException {
        // If the HTTP server can't start, the exception propagates and the UDP listener is not
        // started.
        server = new OfferHttpServer();
        server.start();

        startHelloListener();
    }

    public static abstract class OfferHandler {
        public abstract String getPath();

        public abstract String handle(NanoHTTPD.Method method, String params, String filename);

        public static String statusJson(String status) {
            // statusJson(null) yields {"status":"success"}, while statusJson("x") yields
            // {"status":"x"}.
            return "{\"status\":\"" + (status == null ? "success" : status) + "\"}";
        }
    }

    public final void restartServers() {
        try {
            // Stopping first frees both ports before they are bound again.
            stopServers();

            startHttpServer();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        stopServers();
        // Returning false means onRebind is not called for later bindings.
        return false;
    }

    public final void stopServers() {
        if (socket != null) {
            // Closing the socket unblocks the listener's receive, and nulling the field ends its
            // loop.
            socket.close();
        }
        socket = null;

        if (server != null && server.isAlive()) {
            server.stop();
        }
        server = null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public HashMap<String, OfferHandler> handlers = new HashMap<>();

    /**
     * The handler map is rebuilt on every call. A later handler whose lowercase path matches an
     * earlier one replaces it.
     */
    public void start(boolean isNew, StoreOfferSync.Listener listener) {
        CampaignDatabase database = CampaignDatabase.getInstance(this, false);
        OfferHandler[] offerHandlers = {new OfferApiHandler(this, database),
                new StoreOfferApiHandler(this, database)};
        handlers = new HashMap<>();
        for (OfferHandler handler : offerHandlers) {
            handlers.put(handler.getPath().toLowerCase(Locale.ENGLISH), handler);
        }
        this.listener = listener;
        logLocalAddresses();
        restartServers();
    }

    public final void logLocalAddresses() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        Log.e("[StoreOffer]", "Adding IP Address:" + inetAddress.getHostAddress());
                        // Each non-loopback address is also shown on screen as a long toast.
                        Toast.makeText(this, "IP" + inetAddress.getHostAddress(), Toast.LENGTH_LONG).show();
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }


}
