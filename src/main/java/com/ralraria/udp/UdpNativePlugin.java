/*
 * Exposes the static UdpNative helpers to Capacitor. Each plugin method reads its options from the
 * PluginCall, hands the plugin's Context to UdpNative where needed, and resolves with a one-key
 * object built by result. Only connectToAccessPoint and startListening also pass the plugin
 * itself. notifyStatus and notifyData are public, so code outside the plugin can raise the
 * "status" and "data" events.
 */
package com.ralraria.udp;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONArray;

// The web layer's entry to UdpNative: each method answers its call, and UdpNative's callbacks
// reach the web layer as the events "status" and "data".
@CapacitorPlugin(name = "UdpNative")
public class UdpNativePlugin extends Plugin {

    @PluginMethod
    public void connectToAccessPoint(PluginCall call) {
        UdpNative.connectToAccessPoint(getContext(), call.getString("ssid"), call.getString("password"), this);
        // Resolves as soon as the request is made, because the outcome arrives later as a "status"
        // event, as the tests show.
        call.resolve();
    }

    @PluginMethod
    public void getSSID(PluginCall call) {
        call.resolve(result("ssid", UdpNative.getSSID()));
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        UdpNative.disconnect(getContext());
        call.resolve();
    }

    @PluginMethod
    public void getLocalIP(PluginCall call) {
        call.resolve(result("ip", UdpNative.getLocalIP(getContext())));
    }

    @PluginMethod
    public void sendCommand(PluginCall call) {
        // A missing code or value option falls back to 0, so a call with no options sends code 0
        // and value 0.
        call.resolve(result("success", UdpNative.sendCommand(getContext(), call.getInt("code", 0), call.getInt("value", 0))));
    }

    @PluginMethod
    public void sendHello(PluginCall call) {
        call.resolve(result("success", UdpNative.sendHello(getContext())));
    }

    @PluginMethod
    public void sendString(PluginCall call) {
        call.resolve(result("success", UdpNative.sendString(getContext(), call.getString("data"))));
    }

    @PluginMethod
    public void startListening(PluginCall call) {
        UdpNative.startListening(getContext(), this);
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        UdpNative.stop();
        call.resolve();
    }

    public void notifyStatus(String status) {
        notifyListeners("status", result("status", status));
    }

    public void notifyData(JSONArray data) {
        notifyListeners("data", result("data", data));
    }

    /**
     * Wraps one value under one key, so result("ssid", "PoolAP") gives {"ssid": "PoolAP"}, which
     * becomes the answer's data object.
     */
    private static JSObject result(String key, Object value) {
        JSObject ret = new JSObject();
        ret.put(key, value);
        return ret;
    }
}
