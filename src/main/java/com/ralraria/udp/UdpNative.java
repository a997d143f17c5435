/*
 * Manages a UDP link to a device over a chosen Wi-Fi access point on Android 10 and later.
 * connectToAccessPoint requests that network; once it is available, the process is pinned to it,
 * the shared socket is rebuilt and a background listener starts. The listener forwards each
 * received datagram to the plugin as a JSON array of unsigned byte values. All sends and receives
 * share one static socket on a fixed port, which initSocket creates lazily and stop() tears down.
 * sendCommand builds fixed 8-byte frames with a rolling sequence number and checksum, while
 * sendString sends raw text to the same address and port.
 */
package com.ralraria.udp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Arrays;

import org.json.JSONArray;

public class UdpNative {

    private static final String TAG = "UdpNative";

    /**
     * Read on each pass of the listener loop; stop() clears it so the loop exits, and
     * startListening refuses to start a second listener while it is set.
     */
    private static boolean listening = false;
    private static final int PORT = 4210;
    /**
     * Destination of every send; it can be overridden through the udp.master.ip system property,
     * which is read once when the class loads.
     */
    private static final String MASTER_IP = System.getProperty("udp.master.ip", "192.168.4.1");
    /**
     * Frame length used only by sendCommand; string sends are not bound by it.
     */
    private static final int PACKET_SIZE = 8; 

    private static DatagramSocket socket = null;
    private static WifiManager.MulticastLock multicastLock;
    private static Network activeNetwork = null;
    private static ConnectivityManager.NetworkCallback networkCallback;
    private static String currentSsid = "Not Connected";
    /**
     * Sequence byte for the next command frame; read as unsigned it runs 1 to 255 and skips 0 on
     * wraparound.
     */
    private static byte globalSeq = 1;
    /**
     * Incremented by each startListening call, so an ending listener thread can tell whether it is
     * still the newest one.
     */
    private static int listenerGeneration = 0;

    // -------------------- Socket Initialization --------------------
private static synchronized void initSocket(Context context) throws Exception {
    // Reuses the open socket; after stop() or a failed bind the field is null and a new socket is
    // built.
    if (socket == null || socket.isClosed()) {
        // Created unbound so that reuse, broadcast and the network binding can all be set before
        // the port is bound.
        socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.setBroadcast(true);
        InetAddress localAddr = Inet4Address.getByName("0.0.0.0");

        try {
            if (activeNetwork != null) {
                // Ties the socket to the requested Wi-Fi network, so its traffic goes there even
                // when another network is the system default.
                activeNetwork.bindSocket(socket);
                Log.i(TAG, "Socket bound to Network via bindSocket()");
            }

            // Bind to the wildcard address on the fixed port
            Log.i(TAG, "Binding socket to local IP: " + localAddr.getHostAddress() + ":" + PORT);
            socket.bind(new InetSocketAddress(localAddr, PORT));
        } catch (Exception e) {
            // A socket that failed to bind is closed and dropped, so the next call binds a new one.
            socket.close();
            socket = null;
            throw e;
        }
        Log.i(TAG, "UDP Socket successfully opened on " + socket.getLocalAddress() + ":" + socket.getLocalPort());
    }
}
    // -------------------- Network Connection --------------------
    public static void connectToAccessPoint(Context context, String ssid, String password, UdpNativePlugin plugin) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                
                // Drops the callback and process pinning left by any earlier request before making
                // a new one.
                if (networkCallback != null) {
                    try {
                        cm.unregisterNetworkCallback(networkCallback);
                        cm.bindProcessToNetwork(null);
                    } catch (Exception e) {
                        Log.w(TAG, "Cleanup failed", e);
                    }
                }

                WifiNetworkSpecifier.Builder specifierBuilder = new WifiNetworkSpecifier.Builder();
                specifierBuilder.setSsid(ssid);
                currentSsid = ssid;

                // A null or empty password produces a specifier for an open network.
                if (password != null && !password.isEmpty()) {
                    specifierBuilder.setWpa2Passphrase(password);
                }

                // The internet capability is removed so that an access point without internet
                // access can still satisfy the request.
                NetworkRequest request = new NetworkRequest.Builder()
                        .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                        .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                        .setNetworkSpecifier(specifierBuilder.build())
                        .build();

                networkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);
                        Log.i(TAG, "WiFi Network Available: " + network);
                        // Set before pinning so that initSocket binds new sockets to this network.
                        activeNetwork = network;

                        try {
                            cm.bindProcessToNetwork(network);
                            Log.i(TAG, "Process globally pinned to WiFi network");
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to bind process to network", e);
                        }

                        if (plugin != null) {
                            plugin.notifyStatus("connected");
                        }

                        // Waits one second on the main thread before restarting the socket, giving
                        // the link time to settle.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            // Skipped if the network was lost, disconnected or replaced meanwhile.
                            if (!network.equals(activeNetwork)) return;
                            // Socket work runs off the main thread. stop() clears the listening
                            // flag and closes the old socket, which lets startListening pass its
                            // guard and bind a fresh socket to the pinned network.
                            new Thread(() -> {
                                try {
                                    // Cleanup old sockets
                                    stop();
                                    // Start fresh listener on the pinned network
                                    startListening(context, plugin);
                                    sendHello(context);
                                } catch (Exception e) {
                                    Log.e(TAG, "Error in onAvailable stabilization", e);
                                }
                            }).start();
                        }, 1000);
                    }

                    @Override
                    public void onLost(Network network) {
                        super.onLost(network);
                        Log.i(TAG, "WiFi Network Lost");
                        activeNetwork = null;
                        // Unpins the process so that traffic falls back to the default network.
                        cm.bindProcessToNetwork(null);
                        if (plugin != null) {
                            plugin.notifyStatus("disconnected");
                        }
                        stop();
                    }
                };

                cm.requestNetwork(request, networkCallback);
            } catch (Exception e) {
                Log.e(TAG, "Connection request error", e);
                currentSsid = "Error";
            }
        } else {
            Log.e(TAG, "WifiNetworkSpecifier requires Android 10+");
        }
    }

    public static String getSSID() {
        return currentSsid;
    }

    public static void disconnect(Context context) {
        // Unregisters only when a request is outstanding; the state reset and stop() below run
        // either way, so a repeated call just resets state again.
        if (networkCallback != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                cm.unregisterNetworkCallback(networkCallback);
                cm.bindProcessToNetwork(null);
                Log.i(TAG, "Network Callback unregistered and process unbound");
            } catch (Exception e) {
                Log.w(TAG, "Network cleanup failed during disconnect", e);
            }
            networkCallback = null;
        }
        activeNetwork = null;
        currentSsid = "Not Connected";
        Log.i(TAG, "Manual disconnect triggered");
        stop();
    }

    public static String getLocalIP(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Prefers the requested Wi-Fi network and otherwise uses the system default.
            Network network = activeNetwork != null ? activeNetwork : cm.getActiveNetwork();
            
            if (network != null) {
                LinkProperties lp = cm.getLinkProperties(network);
                if (lp != null) {
                    // Returns the first non-loopback IPv4 address; IPv6 link addresses are
                    // skipped.
                    for (LinkAddress la : lp.getLinkAddresses()) {
                        InetAddress addr = la.getAddress();
                        if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                            return addr.getHostAddress();
                        }
                    }
                }
            }
            // Fallback: check the socket itself
            if (socket != null && socket.getLocalAddress() != null) {
                String addr = socket.getLocalAddress().getHostAddress();
                // A wildcard bind address names no interface, so it is not reported.
                if (!addr.equals("0.0.0.0") && !addr.equals("::")) {
                    return addr;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting local IP", e);
        }
        return "Not Connected";
    }

    public static synchronized boolean sendCommand(Context context, int code, int value) {
        try {
            initSocket(context);
            InetAddress address = InetAddress.getByName(MASTER_IP);

            byte[] packet = new byte[PACKET_SIZE];
            // The post-increment sends the current value; when the byte wraps from 255 to 0 it is
            // reset to 1, so seq 0 never appears in a frame.
            byte seq = globalSeq++; if (globalSeq == 0) globalSeq = 1;

            // Only the low 16 bits of value are sent, high byte first in bytes 5 and 6; for
            // example, value 300 gives hi 1 and lo 44.
            int hi = (value >> 8) & 0xFF;
            int lo = value & 0xFF;
            // The checksum is the low byte of the sum of 0x3A, code, seq, hi and lo; for example,
            // code 5, seq 1 and value 300 give 58+5+1+1+44 = 109.
            int checksum = (code + 0x3A + (seq & 0xFF) + hi + lo) & 0xFF;

            // Frame layout: 0x3A, code, sequence, a zero byte, checksum, value high, value low,
            // 0x0D.
            packet[0] = (byte) 0x3A;
            packet[1] = (byte) code;
            packet[2] = seq;
            packet[3] = (byte) 0x00;
            packet[4] = (byte) checksum;
            packet[5] = (byte) hi;
            packet[6] = (byte) lo;
            packet[7] = (byte) 0x0D;

            DatagramPacket dp = new DatagramPacket(packet, PACKET_SIZE, address, PORT);
            socket.send(dp);

            Log.i(TAG, "UDP Sent (8-byte) to " + MASTER_IP + " Code: " + code + " Seq: " + (seq & 0xFF) + " Packet: " + Arrays.toString(packet));
            return true;
        } catch (Exception e) {
            Log.e(TAG, "UDP Send failed", e);
            return false;
        }
    }

    public static boolean sendHello(Context context) {
        Log.i(TAG, "Sending HELLO (8-byte probe)...");
        // The probe is code 0 with value 0, and it still uses up a sequence number.
        return sendCommand(context, 0, 0);
    }

    public static synchronized boolean sendString(Context context, String data) {
        try {
            initSocket(context);
            InetAddress address = InetAddress.getByName(MASTER_IP);
            // Sent as raw UTF-8 bytes with no framing or checksum.
            byte[] packet = data.getBytes("UTF-8");
            DatagramPacket dp = new DatagramPacket(packet, packet.length, address, PORT);
            socket.send(dp);
            Log.i(TAG, "UDP Sent (String) to " + MASTER_IP + ": " + data);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "UDP Send String failed", e);
            return false;
        }
    }

    // -------------------- Listening --------------------
    public static void startListening(Context context, UdpNativePlugin plugin) {
        // stop() must run first for a restart to get past this guard.
        if (listening) {
            Log.w(TAG, "Already listening, ignoring start request");
            return;
        }

        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                // Held while listening so that multicast Wi-Fi packets reach the app; it is
                // released in stop().
                multicastLock = wm.createMulticastLock("UdpNativeLock");
                multicastLock.acquire();
                Log.d(TAG, "Multicast Lock acquired");
            }
        } catch (Exception e) {
            Log.e(TAG, "Lock failed", e);
        }

        listening = true;
        // Captures this listener's generation for the exit check in the catch block.
        int generation = ++listenerGeneration;
        new Thread(() -> {
            try {
                // Opens the shared socket if no send has done so yet; a failure here ends the
                // thread through the catch block.
                initSocket(context);
                // The buffer is reused for every receive; datagrams longer than 1024 bytes are
                // truncated.
                byte[] buffer = new byte[1024];
                Log.i(TAG, "Listener Thread started on port " + PORT);

                while (listening) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    if (socket != null && !socket.isClosed()) {
                        socket.receive(packet);
                        Log.d(TAG, "UDP Received " + packet.getLength() + " bytes from " + packet.getAddress());

                        JSONArray jsonArray = new JSONArray();
                        byte[] data = packet.getData();
                        // Each byte is masked to 0..255 so the JSON holds unsigned values, and
                        // only the received length is copied, not the whole buffer.
                        for (int i = 0; i < packet.getLength(); i++) jsonArray.put(data[i] & 0xFF);

                        if (plugin != null) {
                            plugin.notifyData(jsonArray);
                        }
                    }
                }
            } catch (Exception e) {
                // A SocketException, or any error after stop() cleared `listening`, is treated as
                // a normal close. Only the latest listener clears the flag, so a listener that a
                // restart replaced does not end the new one.
                if (listening && !(e instanceof SocketException)) {
                    Log.e(TAG, "Listener loop error", e);
                } else {
                    Log.i(TAG, "Listener loop stopped normally (socket closed)");
                }
                if (generation == listenerGeneration) listening = false;
            }
        }).start();
    }

    public static synchronized void stop() {
        // Clearing the flag first lets the listener treat the SocketException raised by the close
        // below as a normal stop.
        listening = false;
        if (socket != null) {
            // Closing the socket unblocks any receive that is waiting in the listener thread.
            try { socket.close(); Log.i(TAG, "Socket closed"); } catch (Exception ignored) {}
            socket = null;
        }
        // Released only if it is held, and the reference is then dropped so the next
        // startListening creates a fresh lock.
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
            multicastLock = null;
            Log.d(TAG, "Multicast Lock released");
        }
    }
}
