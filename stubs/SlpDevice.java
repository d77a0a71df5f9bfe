/*
 * Stand-in for broadcast equipment: a small SLP service agent (RFC 2608) on 127.0.0.1, for
 * discovery runs and tests on a machine with no real equipment. It answers each service request
 * (SrvRqst) whose service type matches one of its service URLs with a service reply (SrvRply)
 * carrying those URLs, and ignores other types and other messages. An abstract type matches the
 * URLs of its concrete types: "service:broadcast-equipment" matches
 * "service:broadcast-equipment:encoder://10.0.0.5:5000".
 *
 * Usage, no build needed: java stubs/SlpDevice.java PORT SERVICE-URL...
 * PORT 0 takes a free port; the first line printed names the port.
 */
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SlpDevice {
    public static void main(String[] args) throws Exception {
        List<String> urls = Arrays.asList(args).subList(1, args.length);
        try (DatagramSocket socket = new DatagramSocket(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])))) {
            System.out.println("SLP stand-in device listening on 127.0.0.1:" + socket.getLocalPort() + " for " + urls);
            byte[] buffer = new byte[65535];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] reply = answer(ByteBuffer.wrap(packet.getData(), 0, packet.getLength()), urls);
                if (reply != null) {
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            }
        }
    }

    /** @return The SrvRply to a matching SrvRqst, or null. */
    static byte[] answer(ByteBuffer in, List<String> urls) {
        try {
            if (in.get(0) != 2 || in.get(1) != 1) {
                return null;
            }
            in.position(10);
            short xid = in.getShort();
            byte[] language = new byte[in.getShort()];
            in.get(language);
            short previousResponders = in.getShort();
            // The responder list is skipped, not searched, and the scopes and predicate after the
            // type are never read. So this stub answers where an RFC 2608 agent already listed as
            // a responder would stay silent.
            in.position(in.position() + previousResponders);
            byte[] type = new byte[in.getShort()];
            in.get(type);
            String serviceType = new String(type, StandardCharsets.UTF_8);
            List<byte[]> matching = new ArrayList<>();
            int entriesLength = 0;
            for (String url : urls) {
                if (url.startsWith(serviceType + ":")) {
                    byte[] bytes = url.getBytes(StandardCharsets.UTF_8);
                    matching.add(bytes);
                    entriesLength += 6 + bytes.length;
                }
            }
            if (matching.isEmpty()) {
                return null;
            }
            int length = 14 + language.length + 4 + entriesLength;
            ByteBuffer out = ByteBuffer.allocate(length);
            out.put((byte) 2).put((byte) 2).put((byte) (length >> 16)).putShort((short) length);
            out.putShort((short) 0).put((byte) 0).putShort((short) 0).putShort(xid);
            out.putShort((short) language.length).put(language);
            out.putShort((short) 0).putShort((short) matching.size()); // error code, URL count
            for (byte[] url : matching) {
                out.put((byte) 0).putShort((short) 0xFFFF).putShort((short) url.length).put(url).put((byte) 0);
            }
            return out.array();
        } catch (RuntimeException malformed) {
            return null;
        }
    }
}
