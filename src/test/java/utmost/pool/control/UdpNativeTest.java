/*
 * Drives UdpNative through the real bridge and plays both the device and Android's network. A
 * bound socket stands in for the controller, WebLayer posts calls and waits for answers and
 * events, and reflection reads UdpNative's static fields to check its state after each step.
 */
package utmost.pool.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.ralraria.udp.UdpNative;

import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

// Each job through the bridge, as the web layer calls it, with the controller's side played here on
// the address that udp.master.ip names (set by pom.xml).
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebLayer.class)
public class UdpNativeTest {

    /**
     * The Robolectric application, whose shadowed ConnectivityManager is the same one
     * WebLayer.available drives, so the bound-network checks see what the callbacks did.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
    private DatagramSocket controller;
    /**
     * The last datagram received, kept so a test can reply to the app's socket address and read
     * its source port.
     */
    private DatagramPacket received;

    @Before
    public void setUp() throws Exception {
        // The socket is created unbound so that setReuseAddress takes effect before bind.
        controller = new DatagramSocket(null);
        controller.setReuseAddress(true);
        // With a five-second timeout, a datagram that never comes makes receive throw rather than
        // hang the test.
        controller.setSoTimeout(5000);
        controller.bind(new InetSocketAddress(System.getProperty("udp.master.ip"), 4210));
        // Starts the activity fresh for each test, clearing the events left over from the previous
        // one.
        WebLayer.start();
    }

    @After
    public void tearDown() {
        // Leaves no pinned network, callback or socket behind for the next test.
        UdpNative.disconnect(context);
        controller.close();
    }

    /**
     * Returns only the bytes received, so an 8-byte command read into the 1024-byte buffer comes
     * back as 8 bytes.
     */
    private byte[] receive() throws Exception {
        received = new DatagramPacket(new byte[1024], 1024);
        controller.receive(received);
        return Arrays.copyOf(received.getData(), received.getLength());
    }

    /**
     * Fails unless the call succeeded; the answer's data object is returned, or null when the
     * answer has none.
     */
    private JSONObject data(String methodName, String options) throws Exception {
        JSONObject answer = WebLayer.call(methodName, options);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.optJSONObject("data");
    }

    /**
     * Reads a private static field of UdpNative; get(null) works only because the field is static.
     */
    private static Object field(String name) throws Exception {
        Field field = UdpNative.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    public void connectToAccessPointPinsTheNetworkThenRestartsTheListenerAndSaysHello() throws Exception {
        data("connectToAccessPoint", "{\"ssid\": \"PoolAP\", \"password\": \"poolpass1\"}");
        data("startListening", "{}");
        Network network = null;
        // Each time the network comes up, the listener running then is replaced, and data keeps coming.
        for (int i = 0; i < 5; i++) {
            network = WebLayer.available();
            assertEquals("connected", WebLayer.event("status").getString("status"));
            assertEquals(network, cm.getBoundNetworkForProcess());

            // Advances the main looper's clock by a second so work delayed on it can run before
            // receive waits for the hello.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            byte[] hello = receive();
            // Byte 1 is the command code, which is 0 for a hello.
            assertEquals(0, hello[1]);
            for (int j = 0; j < 2; j++) {
                // Echoing the hello to the app's own address must produce one "data" event of the
                // same length each time, also after the listener has been replaced.
                controller.send(new DatagramPacket(hello, hello.length, received.getSocketAddress()));
                assertEquals(hello.length, WebLayer.event("data").getJSONArray("data").length());
            }
        }

        WebLayer.lost(network);
        assertEquals("disconnected", WebLayer.event("status").getString("status"));
        assertNull(cm.getBoundNetworkForProcess());
        assertNull(field("socket"));
    }

    @Test
    public void getSSIDAnswersTheLastRequestedOneOrErrorWhenTheRequestFails() throws Exception {
        data("connectToAccessPoint", "{\"ssid\": \"PoolAP\", \"password\": \"\"}");
        assertEquals("PoolAP", data("getSSID", "{}").getString("ssid"));
        // With no ssid option, getString gives null; the call still resolves, and getSSID then
        // answers "Error".
        data("connectToAccessPoint", "{}");
        assertEquals("Error", data("getSSID", "{}").getString("ssid"));
        data("disconnect", "{}");
        assertEquals("Not Connected", data("getSSID", "{}").getString("ssid"));
    }

    @Test
    public void disconnectDropsTheRequestUnpinsAndStopsTheSocket() throws Exception {
        data("connectToAccessPoint", "{\"ssid\": \"PoolAP\"}");
        WebLayer.available();
        data("sendHello", "{}");
        data("disconnect", "{}");
        // No network callback may remain registered with the ConnectivityManager.
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
        assertNull(cm.getBoundNetworkForProcess());
        assertNull(field("socket"));
    }

    @Test
    public void getLocalIPAnswersTheFirstNonLoopbackIPv4Address() throws Exception {
        data("connectToAccessPoint", "{\"ssid\": \"PoolAP\"}");
        InetAddress loopback = InetAddress.getByName("127.0.0.1"), ipv6 = InetAddress.getByName("fe80::1");
        WebLayer.available(loopback, ipv6, InetAddress.getByName("192.0.2.7"));
        assertEquals("192.0.2.7", data("getLocalIP", "{}").getString("ip"));
        // A link with no usable IPv4 address makes getLocalIP answer "Not Connected".
        WebLayer.available(loopback, ipv6);
        assertEquals("Not Connected", data("getLocalIP", "{}").getString("ip"));
    }

    @Test
    public void sendCommandSendsTheLowSixteenBitsOfValueWithTheLowByteOfTheSumAsChecksum() throws Exception {
        // 131071 is 0x1FFFF, so only its low 16 bits, 0xFFFF, are sent as bytes 5 and 6, high byte
        // first.
        assertTrue(data("sendCommand", "{\"code\": 200, \"value\": 131071}").getBoolean("success"));
        byte[] packet = receive();
        // The checksum is the low byte of 0x3A + code + seq + both value bytes; with seq 1 that is
        // 58 + 200 + 1 + 255 + 255 = 769, and 769 & 0xFF = 1.
        byte checksum = (byte) (0x3A + 200 + (packet[2] & 0xFF) + 0xFF + 0xFF);
        assertArrayEquals(new byte[] {0x3A, (byte) 200, packet[2], 0, checksum, (byte) 0xFF, (byte) 0xFF, 0x0D}, packet);
    }

    @Test
    public void seqRunsFromOneTo255AndSkipsZero() throws Exception {
        int previous = 0;
        // 256 sends span more than one cycle of 255 values, so the wrap from 255 back to 1 is
        // checked wherever the counter starts.
        for (int i = 0; i < 256; i++) {
            UdpNative.sendCommand(context, 1, 0);
            int seq = receive()[2] & 0xFF;
            assertNotEquals(0, seq);
            // previous % 255 + 1 maps 255 to 1 and any other value n to n + 1.
            if (previous != 0) assertEquals(previous % 255 + 1, seq);
            previous = seq;
        }
    }

    @Test
    public void sendHelloSendsCodeZeroValueZero() throws Exception {
        assertTrue(data("sendHello", "{}").getBoolean("success"));
        byte[] packet = receive();
        // With code and value zero, the checksum reduces to the low byte of 0x3A + seq.
        assertArrayEquals(new byte[] {0x3A, 0, packet[2], 0, (byte) (0x3A + packet[2]), 0, 0, 0x0D}, packet);
    }

    @Test
    public void sendStringSendsOneRawUtf8Datagram() throws Exception {
        // The degree sign takes two bytes in UTF-8, so a wrong charset would change the datagram.
        assertTrue(data("sendString", "{\"data\": \"pump 28°C\"}").getBoolean("success"));
        assertEquals("pump 28°C", new String(receive(), "UTF-8"));
    }

    @Test
    public void startListeningForwardsEachDatagramAsUnsignedBytesAndIgnoresASecondStart() throws Exception {
        // While the port is taken the socket can't bind; once it is free again, the port is the one used.
        DatagramSocket taken = new DatagramSocket(new InetSocketAddress("127.0.0.1", 4210));
        // The app's socket cannot bind the port that the other socket holds, so the send reports
        // failure.
        assertFalse(data("sendHello", "{}").getBoolean("success"));
        taken.close();
        data("sendHello", "{}");
        receive();
        // After the port is released, the next hello comes from port 4210.
        assertEquals(4210, received.getPort());
        data("startListening", "{}");
        Object lock = field("multicastLock");
        data("startListening", "{}");
        // The second startListening leaves the same lock object in place, so it did not start a
        // second listener.
        assertSame(lock, field("multicastLock"));
        controller.send(new DatagramPacket(new byte[] {1, (byte) 200, (byte) 255}, 3, received.getSocketAddress()));
        // Bytes above 127 arrive unsigned: 200 and 255 stay 200 and 255 rather than -56 and -1.
        assertEquals("[1,200,255]", WebLayer.event("data").getJSONArray("data").toString());
    }

    @Test
    public void stopEndsListeningAndReleasesTheLockAndStopTwiceIsHarmless() throws Exception {
        data("startListening", "{}");
        WifiManager.MulticastLock lock = (WifiManager.MulticastLock) field("multicastLock");
        assertTrue(lock.isHeld());
        data("stop", "{}");
        // A second stop must resolve without error when nothing is listening.
        data("stop", "{}");
        assertFalse(lock.isHeld());
        assertFalse((Boolean) field("listening"));
    }
}
