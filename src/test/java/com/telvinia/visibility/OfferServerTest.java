/*
 * Talks to the app's local offer server over real loopback sockets. HTTP requests on port 2017
 * add, list and delete store offers, and a UDP datagram to the same port gets a reply. Each test
 * starts from a registered, launched screen so that the server is running and the store id is 1.
 * Results are checked both in the responses and in the offers table.
 */
package com.telvinia.visibility;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import unnamed.StoreOffer;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class OfferServerTest {
    /**
     * Prices are sent as the numbers 10000 and 9000, and the stored selling price is expected to
     * be 9000 unchanged. product_code 42 is the key later used to delete the offer.
     */
    private static final String OFFER = "{\"message\":\"Tea\",\"mrp\":10000,\"selling_price\":9000,\"product_code\":42,\"type\":\"flat\"}";

    private static final String BOUNDARY = "----OfferFormBoundary7MA4YWxkTrZu0gW";

    @Rule
    public final TestHost host = new TestHost();

    @Before
    public void startRegisteredScreen() throws Exception {
        host.register(9876543210L);
        host.launch();
    }

    private static String request(String method, String path, byte[] body, String contentType) throws Exception {
        // Error responses (code 400 or above) are read from the error stream rather than the input
        // stream, and the body is always decoded as UTF-8.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:2017" + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** POSTs store_id, data and an image as a multipart form, as the shop's tool does. */
    private static String postOffer(String storeId, String data) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Each part header takes the field name and an optional suffix; the image part uses the
        // suffix to add a filename and its own Content-Type. The body ends with the boundary
        // followed by two dashes.
        String part = "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"%s\"%s\r\n\r\n";
        body.write((String.format(part, "store_id", "") + storeId + "\r\n").getBytes(StandardCharsets.UTF_8));
        body.write((String.format(part, "data", "") + data + "\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(String.format(part, "image", "; filename=\"tea.jpg\"\r\nContent-Type: image/jpeg").getBytes(StandardCharsets.UTF_8));
        body.write(Files.readAllBytes(new File("src/main/assets/telvinia-banner.jpg").toPath()));
        body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return request("POST", "/storeoffer", body.toByteArray(), "multipart/form-data; boundary=" + BOUNDARY);
    }

    @Test
    public void addsListsAndDeletesAnOffer() throws Exception {
        assertEquals("{\"status\":\"success\"}", postOffer("1", OFFER));
        List<StoreOffer> offers = host.database().getStoreOffers();
        assertEquals(1, offers.size());
        assertEquals("Tea", offers.get(0).getMessage());
        assertEquals(9000, offers.get(0).getSellingPrice());
        assertTrue(new File(offers.get(0).getImageUrl()).length() > 0);

        // The second post with the same product_code 42 must change the first row's message to
        // Green tea. Listing and DELETE both carry store_id=1.
        assertEquals("{\"status\":\"success\"}", postOffer("1", OFFER.replace("Tea", "Green tea")));
        assertEquals("Green tea", host.database().getStoreOffers().get(0).getMessage());
        assertTrue(request("GET", "/offers?store_id=1", null, null).contains("\"message\":\"Green tea\""));

        assertEquals("{\"status\":\"success\"}", request("DELETE", "/storeoffer/42?store_id=1", null, null));
        assertTrue(host.database().getStoreOffers().isEmpty());
    }

    @Test
    public void otherStoreIdStoresNothing() throws Exception {
        // Only store id 1 is registered, so a post for 7 must leave the table empty whatever the
        // response says.
        postOffer("7", OFFER);
        assertTrue(host.database().getStoreOffers().isEmpty());
    }

    @Test
    public void unknownPathAndBadJsonAreAnswered() throws Exception {
        assertEquals("{\"status\":\"Unknown API\"}", request("GET", "/prices?store_id=1", null, null));
        // A malformed data field is answered with an error status naming the path, and nothing is
        // stored.
        assertEquals("{\"status\":\"Error processing:/storeoffer\"}", postOffer("1", "{not json"));
        assertTrue(host.database().getStoreOffers().isEmpty());
    }

    @Test
    public void helloOverUdpIsAnswered() throws Exception {
        try (DatagramSocket socket = new DatagramSocket()) {
            // The 5 s timeout makes receive fail the test rather than hang if no reply comes.
            socket.setSoTimeout(5000);
            byte[] hello = "SnapServerHello".getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(hello, hello.length, InetAddress.getLoopbackAddress(), 2017));
            DatagramPacket answer = new DatagramPacket(new byte[128], 128);
            socket.receive(answer);
            assertEquals("SnapServerHRU", new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8));
        }
    }
}
