// A plain stand-in for the pool controller, a device that is not rebuilt here. It listens where the
// app sends (the address that -Dudp.master.ip names, 127.0.0.2 unless set, port 4210), prints each
// datagram, decoding the 8-byte command packets by the layout that UdpNative.sendCommand writes, and
// sends each one back to its sender. Start: java stubs/PoolController.java
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class PoolController {

    public static void main(String[] args) throws Exception {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(System.getProperty("udp.master.ip", "127.0.0.2"), 4210));
        System.out.println("Pool controller stand-in on " + socket.getLocalSocketAddress());
        while (true) {
            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            socket.receive(packet);
            byte[] b = packet.getData();
            if (packet.getLength() == 8 && b[0] == 0x3A && b[7] == 0x0D) {
                int sum = (0x3A + (b[1] & 0xFF) + (b[2] & 0xFF) + (b[5] & 0xFF) + (b[6] & 0xFF)) & 0xFF;
                System.out.println("command: code " + (b[1] & 0xFF) + ", seq " + (b[2] & 0xFF) + ", value "
                        + ((b[5] & 0xFF) << 8 | b[6] & 0xFF) + ", checksum " + (sum == (b[4] & 0xFF) ? "ok" : "wrong"));
            } else {
                System.out.println("string: " + new String(b, 0, packet.getLength(), StandardCharsets.UTF_8));
            }
            socket.send(packet);
        }
    }
}
