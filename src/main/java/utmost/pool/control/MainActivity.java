/*
 * Starts the Capacitor bridge activity and registers the UDP plugin so the web layer can call it.
 */
package utmost.pool.control;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.ralraria.udp.UdpNativePlugin;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    registerPlugin(UdpNativePlugin.class);
  }
}
