/*
 * Checks that the app's activity starts with the UdpNative plugin reachable through the bridge: a
 * getSSID call made before any connect still succeeds and answers "Not Connected".
 */
package utmost.pool.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebLayer.class)
public class MainActivityTest {

    @Test
    public void startsWithTheUdpNativePluginRegistered() throws Exception {
        WebLayer.start();
        JSONObject answer = WebLayer.call("getSSID", "{}");
        assertTrue(answer.toString(), answer.getBoolean("success"));
        assertEquals("Not Connected", answer.getJSONObject("data").getString("ssid"));
    }
}
