/*
 * Stand-in for the provisioning server (a sign-in service: plain, but it speaks the protocol for
 * real). A UDP server: decrypts a PROV request with PacketCodec and answers a type-6 reply whose
 * encrypted inner packet holds the transaction id and the config JSON, its servers read from
 * servers.json beside this file. It grants no validity: ValidityInfo is the time of the reply.
 * Start: java -cp target/classes:<json-simple jar> standin.ProvisionServer [port] [data file]
 */
package standin;

import app.provision.PacketCodec;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ProvisionServer implements Runnable {
    private final DatagramSocket socket;
    private final JSONObject config;
    private int nextClientId = 1;

    public ProvisionServer(int port, String dataFile) throws Exception {
        try (FileReader reader = new FileReader(dataFile)) {
            config = (JSONObject) new JSONParser().parse(reader);
        }
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public void close() {
        socket.close();
    }

    @Override
    public void run() {
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
                socket.receive(packet);
                byte[] reply = answer(Arrays.copyOf(packet.getData(), packet.getLength()));
                if (reply != null) {
                    socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private byte[] answer(byte[] request) {
        if (request.length < 4 || PacketCodec.readUnsignedShort(request, 0) != 1) {
            return null;
        }
        byte[] inner = attribute(request, 2);
        inner = inner == null ? null : PacketCodec.decrypt(inner, inner.length);
        byte[] transactionId = inner == null ? null : attribute(inner, 12);
        byte[] provisioning = inner == null ? null : attribute(inner, 14);
        JSONObject reply;
        try {
            JSONObject info = (JSONObject) new JSONParser().parse(new String(provisioning, StandardCharsets.UTF_8));
            if (!info.containsKey("imei")) {
                throw new IllegalArgumentException("no imei");
            }
            reply = new JSONObject(config);
            reply.put("ValidityInfo", System.currentTimeMillis());
        } catch (Exception e) {
            reply = new JSONObject();
            reply.put("Error", "1");
        }
        byte[] innerReply = new byte[65535];
        PacketCodec.writeHeader(innerReply, 20002);
        PacketCodec.appendAttribute(12, transactionId == null ? new byte[0] : transactionId, innerReply);
        PacketCodec.appendAttribute(14, reply.toJSONString().getBytes(StandardCharsets.UTF_8), innerReply);
        byte[] encrypted = PacketCodec.encrypt(innerReply, PacketCodec.readUnsignedShort(innerReply, 2));
        byte[] out = new byte[65535];
        PacketCodec.writeHeader(out, 6);
        int clientId = nextClientId++;
        PacketCodec.appendAttribute(1, new byte[]{(byte) (clientId >> 8), (byte) clientId}, out);
        PacketCodec.appendAttribute(2, encrypted, out);
        return Arrays.copyOf(out, PacketCodec.readUnsignedShort(out, 2));
    }

    /**
     * The value of the first attribute of that type, or null.
     */
    private static byte[] attribute(byte[] message, int type) {
        int length = Math.min(PacketCodec.readUnsignedShort(message, 2), message.length);
        for (int offset = 4; offset + 4 <= length; ) {
            int size = PacketCodec.readUnsignedShort(message, offset + 2);
            if (PacketCodec.readUnsignedShort(message, offset) == type) {
                return Arrays.copyOfRange(message, offset + 4, offset + 4 + size);
            }
            offset += 4 + size;
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        new ProvisionServer(args.length > 0 ? Integer.parseInt(args[0]) : 20000,
                args.length > 1 ? args[1] : "stubs/standin/servers.json").run();
    }
}
