package utmost.pool.control;

import static org.robolectric.Shadows.shadowOf;

import android.net.Network;
import android.os.Looper;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// The start: runs the app and plays its web layer with the calls in the file that -Dcalls names, one a
// line, "methodName {json options}", or Android's part: "available", "lost" or "wait <ms>". It prints
// each answer and each event as it arrives. See README.md.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebLayer.class)
public class CallsExample {

    @Test
    public void run() throws Exception {
        WebLayer.print = true;
        WebLayer.start();
        Network network = null;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] words = line.trim().split("\\s+", 2);
            System.out.println("> " + line);
            if (words[0].equals("available")) {
                network = WebLayer.available(localAddresses());
            } else if (words[0].equals("lost")) {
                WebLayer.lost(network);
            } else if (words[0].equals("wait")) {
                Duration wait = Duration.ofMillis(Long.parseLong(words[1]));
                shadowOf(Looper.getMainLooper()).idleFor(wait);
                for (long end = System.currentTimeMillis() + wait.toMillis(); System.currentTimeMillis() < end; Thread.yield()) {
                    shadowOf(Looper.getMainLooper()).idle();
                }
            } else if (!words[0].isEmpty()) {
                WebLayer.call(words[0], words.length > 1 ? words[1] : "{}");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // This machine's non-loopback IPv4 addresses stand for the Wi-Fi link's.
    private static InetAddress[] localAddresses() throws Exception {
        List<InetAddress> addresses = new ArrayList<>();
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) addresses.add(address);
            }
        }
        return addresses.toArray(new InetAddress[0]);
    }
}
