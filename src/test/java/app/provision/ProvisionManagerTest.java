/*
 * Tests the provisioning wire format and the ProvisionManager round trip without a network. A
 * message is a four-byte header, a two-byte type and a two-byte total length, followed by
 * type-length-value attributes. attribute parses one back out, while reply and config build a
 * server reply that handleProvisionResponse stores for loadServerConfig. clientId is static and
 * replies change it, so setUp resets it to 0 before each test.
 */
package app.provision;

import android.content.Context;

import app.vpn.VpnPrefs;

import com.fenmeza.Tunnel.RequestType;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProvisionManagerTest {

    /**
     * One server entry; snilist is a semicolon-separated list that loadServerConfig splits into
     * separate names.
     */
    private static final String SERVER = "{\"servername\":\"Frankfurt\",\"serverip\":\"192.0.2.7\",\"serverport\":4443,"
            + "\"serverprotocol\":1,\"snilist\":\"a.test;b.test\",\"servercertificate\":\"CERT\"}";

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ProvisionManager.clientId = 0;
    }

    /**
     * Walks attributes from offset 4 up to the header's length, skipping 4 + size bytes each, and
     * returns a copy of the first value of the given type, or null if none matches. With
     * {0,3,0,11,1,2,0,3,7,8,9}, type 258 sits at offset 4 with size 3, giving {7,8,9}.
     */
    static byte[] attribute(byte[] message, int type) {
        for (int offset = 4; offset < PacketCodec.readUnsignedShort(message, 2); ) {
            int size = PacketCodec.readUnsignedShort(message, offset + 2);
            if (PacketCodec.readUnsignedShort(message, offset) == type) {
                return Arrays.copyOfRange(message, offset + 4, offset + 4 + size);
            }
            offset += 4 + size;
        }
        return null;
    }

    /** A provisioning server's type-6 reply carrying the config JSON. */
    static byte[] reply(String json, int clientId) {
        // The JSON rides in attribute 14 of an inner message, which is encrypted and carried as
        // attribute 2 of a type-6 outer message. Attribute 1 holds the client id as two bytes with
        // only the low byte set, so ids above 255 do not fit.
        byte[] inner = new byte[4096];
        PacketCodec.writeHeader(inner, 20002);
        PacketCodec.appendAttribute(12, "42".getBytes(), inner);
        PacketCodec.appendAttribute(14, json.getBytes(StandardCharsets.UTF_8), inner);
        byte[] encrypted = PacketCodec.encrypt(inner, PacketCodec.readUnsignedShort(inner, 2));
        byte[] out = new byte[8192];
        PacketCodec.writeHeader(out, 6);
        PacketCodec.appendAttribute(1, new byte[]{0, (byte) clientId}, out);
        PacketCodec.appendAttribute(2, encrypted, out);
        // Trims the oversized buffer to the length the header recorded.
        return Arrays.copyOf(out, PacketCodec.readUnsignedShort(out, 2));
    }

    /**
     * ValidityInfo is a time in milliseconds since the epoch: a future value keeps validity, a
     * past one marks it expired.
     */
    static String config(long validity) {
        return "{\"KeepAliveTimer\":\"30\",\"MaxRetryAttempts\":\"3\",\"DemoActivationDays\":\"0\",\"ProxyCount\":\"1\","
                + "\"ValidityInfo\":" + validity + ",\"serverdetails\":[" + SERVER + "]}";
    }

    @Test
    public void encryptThenDecryptGivesTheMessageBack() {
        byte[] message = new byte[512];
        PacketCodec.writeHeader(message, 20001);
        int length = PacketCodec.appendAttribute(14, "hello provisioning".getBytes(), message);
        byte[] plain = Arrays.copyOf(message, length);

        byte[] encrypted = PacketCodec.encrypt(message, length);
        // The encrypted bytes differ from the plain message, yet decrypting all of them yields
        // exactly the original length bytes again.
        assertFalse(Arrays.equals(plain, Arrays.copyOf(encrypted, length)));
        assertArrayEquals(plain, PacketCodec.decrypt(encrypted, encrypted.length));
    }

    @Test
    public void appendAttributeFramesTypeLengthValueAndUpdatesTheHeader() {
        byte[] message = new byte[32];
        assertEquals(4, PacketCodec.writeHeader(message, 3));
        // The 4 header bytes, 4 bytes of type and size and 3 value bytes give 11. The type 258 is
        // written big-endian as 1,2, and the header's length field becomes 11.
        assertEquals(11, PacketCodec.appendAttribute(258, new byte[]{7, 8, 9}, message));
        assertArrayEquals(new byte[]{0, 3, 0, 11, 1, 2, 0, 3, 7, 8, 9}, Arrays.copyOf(message, 11));
    }

    @Test
    public void provRequestCarriesTheEncryptedProvisioningJson() throws Exception {
        // clientId is 0 from setUp, so attribute 1 is {0,0}. The caller's details travel as JSON
        // inside the encrypted inner message, and the version number comes back as the string "7".
        byte[] request = ProvisionManager.buildRequest(context, RequestType.PROV, "0501234567", "", "imei-1", 7);

        assertEquals(1, PacketCodec.readUnsignedShort(request, 0));
        assertEquals(request.length, PacketCodec.readUnsignedShort(request, 2));
        assertArrayEquals(new byte[]{0, 0}, attribute(request, 1));
        byte[] inner = attribute(request, 2);
        inner = PacketCodec.decrypt(inner, inner.length);
        assertEquals(20001, PacketCodec.readUnsignedShort(inner, 0));
        JSONObject info = (JSONObject) new JSONParser().parse(new String(attribute(inner, 14), StandardCharsets.UTF_8));
        assertEquals("0501234567", info.get("MobileNumber"));
        assertEquals("imei-1", info.get("imei"));
        assertEquals("7", info.get("app_version"));
    }

    @Test
    public void settingsUpdateRequestAndReply() {
        byte[] request = ProvisionManager.buildRequest(context, RequestType.SETTINGS_UPDATE, "", "", "", 1);
        assertEquals(3, PacketCodec.readUnsignedShort(request, 0));
        // Attribute 6 carries these two fixed bytes.
        assertArrayEquals(new byte[]{0x4e, 0x20}, attribute(request, 6));

        byte[] reply = new byte[16];
        PacketCodec.writeHeader(reply, 4);
        // Client id bytes {1,2} read big-endian give 1*256+2 = 258; a type-4 reply returns 0 and
        // stores no config.
        PacketCodec.appendAttribute(1, new byte[]{1, 2}, reply);
        assertEquals(0, ProvisionManager.handleProvisionResponse(context, reply));
        assertEquals(258, ProvisionManager.clientId);
        assertNull(ProvisionManager.loadServerConfig(context));
    }

    @Test
    public void provisioningReplyIsStoredAndLoadedBack() {
        assertNull(ProvisionManager.loadServerConfig(context));

        // Zero means success: the client id 9 from attribute 1 is kept, and the config is saved so
        // loadServerConfig can parse it.
        assertEquals(0, ProvisionManager.handleProvisionResponse(context, reply(config(System.currentTimeMillis() + 86400000L), 9)));

        assertEquals(9, ProvisionManager.clientId);
        ProvisionResult result = ProvisionManager.loadServerConfig(context);
        assertEquals(1, result.servers.size());
        ServerDetails server = result.servers.get(0);
        assertEquals("Frankfurt", server.getName());
        assertEquals("192.0.2.7", server.getIp());
        assertEquals(4443, server.getPort());
        assertEquals(1, server.getProtocol());
        assertEquals(Arrays.asList("a.test", "b.test"), server.getSnis());
        assertEquals("CERT", server.getCertificate());
        assertFalse(new VpnPrefs(context).isValidityExpired());
        assertEquals("app.service.example;", new VpnPrefs(context).getDomainName());
    }

    @Test
    public void validityInThePastMarksExpired() {
        ProvisionManager.handleProvisionResponse(context, reply(config(System.currentTimeMillis() + 86400000L), 1));
        assertFalse(new VpnPrefs(context).isValidityExpired());

        // A later reply overwrites the flag, so validity can go from valid to expired.
        ProvisionManager.handleProvisionResponse(context, reply(config(System.currentTimeMillis() - 1000), 1));
        assertTrue(new VpnPrefs(context).isValidityExpired());
    }

    @Test
    public void errorReplyIsNotStoredAndResetsTheClientId() {
        // The Error value is returned as the result code. The client id falls back to 0 although
        // the reply carried 9, and nothing is stored.
        assertEquals(5, ProvisionManager.handleProvisionResponse(context, reply("{\"Error\":\"5\"}", 9)));
        assertEquals(0, ProvisionManager.clientId);
        assertNull(ProvisionManager.loadServerConfig(context));
    }

    @Test
    public void proxyHeaderPrependsAddressPortSessionAndAction() {
        // The header is four address bytes, the port big-endian (5060 = 0x13C4), only the low byte
        // of the session (300 - 256 = 44) and the action byte, followed by the payload. An address
        // that does not parse as IPv4 gives null.
        byte[] data = ProvisionManager.addProxyHeader(new byte[]{9, 9}, "10.1.2.3", 5060, 300, 3);
        assertArrayEquals(new byte[]{10, 1, 2, 3, 0x13, (byte) 0xc4, 44, 3, 9, 9}, data);
        assertNull(ProvisionManager.addProxyHeader(new byte[]{9}, "not.an.ip.address", 1, 1, 1));
    }
}
