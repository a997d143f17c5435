package utmost.pool.control;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWebView;

// Plays the app's web layer, which is not part of this code: it posts calls to the bridge as the web
// layer does and reads back each answer and event that the bridge sends to the WebView. It also plays
// Android bringing up or losing the Wi-Fi network that the app requested.
@Implements(WebView.class)
public class WebLayer extends ShadowWebView {

    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    private static final List<String> received = new ArrayList<>();
    private static MessageHandler bridge;
    private static int callbacks = 0;
    static boolean print = false;

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        if (!script.startsWith(FROM_NATIVE)) return;
        received.add(script.substring(FROM_NATIVE.length(), script.length() - 1));
        if (print) System.out.println("  " + received.get(received.size() - 1));
    }

    // Starts the app and listens for its "status" and "data" events.
    public static void start() throws Exception {
        received.clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        for (String eventName : new String[] {"status", "data"}) {
            post(eventName, "addListener", "{\"eventName\": \"" + eventName + "\"}");
        }
    }

    // Calls the plugin and returns its answer: {"success": true, "data": {...}} or an error.
    public static JSONObject call(String methodName, String options) throws Exception {
        String callbackId = String.valueOf(++callbacks);
        post(callbackId, methodName, options);
        return next(callbackId);
    }

    // Waits for the next "status" or "data" event and returns its data.
    public static JSONObject event(String eventName) throws Exception {
        return next(eventName).getJSONObject("data");
    }

    private static void post(String callbackId, String methodName, String options) throws Exception {
        bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", callbackId).put("pluginId", "UdpNative")
                .put("methodName", methodName).put("options", new JSONObject(options)).toString());
    }

    // Runs the main looper until a message for callbackId arrives, for five seconds at most.
    private static JSONObject next(String callbackId) throws Exception {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.yield()) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < received.size(); i++) {
                JSONObject message = new JSONObject(received.get(i));
                if (message.getString("callbackId").equals(callbackId)) {
                    received.remove(i);
                    return message;
                }
            }
        }
        throw new AssertionError("No answer for " + callbackId);
    }

    // Android brings up the requested network, whose link has the given addresses.
    public static Network available(InetAddress... addresses) {
        Network network = ShadowNetwork.newInstance(100);
        LinkProperties link = new LinkProperties();
        for (InetAddress address : addresses) link.addLinkAddress(new LinkAddress(address, 24));
        shadowOf(connectivity()).setLinkProperties(network, link);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity()).getNetworkCallbacks()) callback.onAvailable(network);
        return network;
    }

    public static void lost(Network network) {
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity()).getNetworkCallbacks()) callback.onLost(network);
    }

    private static ConnectivityManager connectivity() {
        return RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    }
}
