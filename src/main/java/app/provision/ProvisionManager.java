/*
 * Builds the client's provisioning and settings-update requests, and handles the replies that
 * carry server configuration. buildRequest places either the payload from buildProvisionPacket, a
 * PacketCodec message encrypted whole, or fixed settings fields into an outer PacketWriter
 * message. handleProvisionResponse walks the outer reply and passes its encrypted attribute to
 * handleServerReply, which decrypts it and hands the JSON to parseServerConfig. On success the
 * JSON is saved, so loadServerConfig can parse it again later. clientId is shared static state:
 * buildRequest resets it, replies set it, and any non-zero result clears it.
 */
package app.provision;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import util.logging.AppLog;
import app.vpn.VpnDefaults;
import app.vpn.VpnPrefs;

import com.fenmeza.NewDashboard.ConnectActivity;
import com.fenmeza.Tunnel.PacketWriter;
import com.fenmeza.Tunnel.RequestType;
import com.fenmeza.Tunnel.TunnelType;

import fenmeza.hu.blint.ssldroid.ProxyState;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class ProvisionManager {

  	/**
  	 * Read from replies as a 16-bit value, so it stays within 0 to 65535.
  	 */
  	public static int clientId = 0;

	public ProvisionManager() {
	}

	// Builds the encrypted provisioning data attribute.
	public static byte[] buildProvisionPacket(Context mContext, String mobileNumber, String pin,String imei, int appVersion) {

		byte[] message;

		// If the package lookup fails, the version falls back to a fixed string and
		// VpnDefaults.packageVersionCode keeps its previous value.
		PackageInfo packageInfo = null;
		try {
			packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String versionName = null;
		if (packageInfo != null) {
			versionName = packageInfo.versionName;
			VpnDefaults.packageVersionCode = packageInfo.versionCode;
		} else {
			versionName = "1.0.0";
		}

		// Fields mix the caller's arguments, device values and constants. json-simple's JSONObject
		// is a HashMap, so key order in the written text is not fixed.
		JSONObject provInfo = new JSONObject();
		AppLog.logger.debug("Information" , "Mobile No ====" + mobileNumber);

		provInfo.put("MobileNumber", mobileNumber);
		provInfo.put("imei", imei);
		provInfo.put("app_version", String.valueOf(appVersion));

		AppLog.logger.debug("Inforation" , "Password ==== ***");

		provInfo.put("platform", "android");
		provInfo.put("country", "IN");
		provInfo.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
		provInfo.put("PlatFormType","0");
		provInfo.put("serverVersion","1");
		provInfo.put("idCustomizationDetails","1000");
		provInfo.put("isp","Etisalat");
		provInfo.put("version",versionName);
		provInfo.put("ipAddressType",Integer.toString(VpnDefaults.ipAddressType));
		provInfo.put("networkType", VpnDefaults.networkType );
		provInfo.put("networkName", "11");
		provInfo.put("versionCode", Integer.toString(VpnDefaults.versionCode));
		provInfo.put("appId", "1000");
		// Only the first 10 characters of the build fingerprint are sent.
		String buildNumber = Build.FINGERPRINT;
		if (buildNumber.length() > 10) {
			buildNumber = buildNumber.substring(0,10);
		}
		provInfo.put("buildNumber", buildNumber);

		StringWriter info = new StringWriter();
		try
		{
			provInfo.writeJSONString(info);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		String jsonText = info.toString();
		byte[] provisionData = null;
		try {
			provisionData = jsonText.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		AppLog.logger.debug("[JSON TEXT] :: " + jsonText);

		// The buffer must hold the header, all three attributes and room for encrypt's trailer.
		// encrypt returns null unless the message length is below 2045.
		message = new byte[2048];
		PacketCodec.writeHeader(message, 20001);
		// transaction id
		byte[] id = ("" + System.currentTimeMillis()).getBytes();
		PacketCodec.appendAttribute(12,
		  id, message);
		String serverIP = "203.0.113.12";
		byte[] ipData = serverIP.getBytes();
		// server ip
		PacketCodec.appendAttribute(13,
		  ipData, message);
		// provisioning data
		PacketCodec.appendAttribute(14,
		  provisionData, message);
		// The length passed to encrypt comes from the header, which appendAttribute left at the
		// end of the last attribute. The result replaces the 2048-byte buffer with a trimmed
		// array.
		message = PacketCodec.encrypt(message, PacketCodec.readUnsignedShort(message, 2));
		System.out.println("message"+provisionData.length);
		// Print Hex Dump
		AppLog.logger.debug("[HEX-DUMP] : " + hexDump(message, message.length));

		return message;
	}

	/**
	 * Prepends an 8-byte header: one byte per dotted IPv4 part, the port big-endian, then the low
	 * bytes of sessionId and appAction. Port 443 becomes 01 bb, and a part such as 200 is stored
	 * as the byte c8. Any exception, such as a non-numeric part, is logged and yields null.
	 */
	public static byte[] addProxyHeader(byte[] data, String serverIP, int serverPort, int sessionId,int appAction) {
		byte[] proxyData;
		try {
			AppLog.logger.debug("ng", "Stuffing SIP Proxy Header");
			AppLog.logger.debug("ng", "Original Length : " + data.length);
			AppLog.logger.debug("ng", "IsFirstPacket : " + ProxyState.isFirstPacket );

			int headerSize = 8;

			int finalSize = data.length + headerSize;
			proxyData = new byte[finalSize];

			// Adding custom header
			int i = 0;
			// Destination IP
			// Encoding to 4 8-bit words
			String[] split = serverIP.split("\\.");
			for (String value : split) {
				proxyData[i] = (byte) Integer.parseInt(value);
				i++;
			}

			// Destination Port
			proxyData[i++] = (byte) ((serverPort >> 8) & 0xFF);
			proxyData[i++] = (byte) (serverPort & 0xFF);

			// Session ID
			proxyData[i++] = (byte) (sessionId & 0xff);

			// Action
			proxyData[i++] = (byte) (appAction & 0xff);

			AppLog.logger.debug("Value of i : " + i);

			// Debugging
			if(appAction  == 3) {
				AppLog.logger.debug("ng", "ACTION_FORWARD");
			}

			System.arraycopy(data, 0, proxyData, i, data.length);
			AppLog.logger.debug("ng", "Length of data copied: " + data.length + " bytes");
			AppLog.logger.debug("ng", "Final Length : " + proxyData.length);

			return proxyData;
		} catch (Exception e) {
			AppLog.logger.debug("ng", "Add Header Exception:" + Log.getStackTraceString(e));
			return null;
		}
	}

	/**
	 * Fills a 65535-byte outer message through PacketWriter and returns only the used part, cut at
	 * the length stored at offset 2. clientId is reset first, so both request kinds carry 0 in
	 * attribute 1. PROV uses message type 1 with the encrypted provisioning packet as attribute 2.
	 * SETTINGS_UPDATE uses type 3 with fixed values in attributes 5 and 6.
	 */
	public static byte[] buildRequest(Context mContext,final RequestType requestType, String mobileNumber, String pin,String imei, int appVersion) {
        final byte[] message = new byte[65535];
        final PacketWriter packetWriter = new PacketWriter();
        clientId = 0;

        if(requestType == RequestType.PROV) {
            packetWriter.writeHeader(message, 1);
            packetWriter.writeIntAttribute(1, clientId, message);
            packetWriter.writeBytesAttribute(2, buildProvisionPacket(mContext,mobileNumber,pin,imei,appVersion), message);
        }
        else if(requestType == RequestType.SETTINGS_UPDATE) {
            packetWriter.writeHeader(message, 3);
            packetWriter.writeIntAttribute(1, clientId, message);
            packetWriter.writeIntAttribute(5, 1, message);
            packetWriter.writeIntAttribute(6, 20000, message);
        }

        final int len = packetWriter.readUint16(message, 2);
        return Arrays.copyOfRange(message, 0, len);
    }

	/**
	 * Returns 0 only for a type 4 reply containing attribute 1, or a type 6 reply whose attribute
	 * 2 yields configuration without an error. Types 2 and 5 and unknown types give -1. For type 6
	 * the result is what handleServerReply returned for the last attribute 2.
	 */
	public static int handleProvisionResponse(Context mContext, byte[] data) {
		AppLog.logger.debug("Provising" , "Provising information received" );
		PacketWriter packetWriter = new PacketWriter();

		PrintWriter pwLog = ConnectActivity.logWriter;
		if( pwLog != null){

			pwLog.println("method1 respnse length : " +data.length );
			pwLog.flush();

		}

		// Print Hex Dump
		AppLog.logger.debug("ng", "[RESPONSE-HEX-DUMP] : " + hexDump(data, data.length));
		AppLog.logger.debug("ng", "[RESPONSE-LENGTH] : " + data.length);


		int msgType = packetWriter.readUint16(data, 0);
		int length = packetWriter.readUint16(data, 2);

		// The walk starts after the 4-byte header and stops at the header length. Each attribute
		// is a 2-byte type, a 2-byte size and the value, and parsed advances by size whether or
		// not the type is known.
		int parsed = 4;
		int serverReplyErrorCode = -1;
		switch (msgType) {
			case 2:
				break;

			// settings update reply
			case 4: {
					while (parsed < length) {
						int type = packetWriter.readUint16(data, parsed);
						parsed+=2;
						int size = packetWriter.readUint16(data, parsed);
						parsed += 2;


						if (type != 1) {
							AppLog.logger.debug("ng", "Wrong Attribute Type");
						} else {
							clientId = packetWriter.readUint16(data, parsed);
							serverReplyErrorCode = 0;
							AppLog.logger.debug("ng", "[SETTINGS UPDATE] : Success");
							AppLog.logger.debug("ng", "[CLIENT_ID] : " + clientId);
						}

						parsed += size;
					}
				}
				break;

			// provisioning reply
			case 6: {
				AppLog.logger.debug("Provisioning Response Received");
					while (parsed < length) {
						int type = packetWriter.readUint16(data, parsed);
						parsed+=2;
						int size = packetWriter.readUint16(data, parsed);
						parsed += 2;

						switch(type) {
                            case 1:
                                // In a type 6 reply, attribute 1 alone does not mark success; the
                                // client id set here survives only if an attribute 2 also returns
                                // 0.
                                clientId = packetWriter.readUint16(data, parsed);
                                AppLog.logger.debug("[SETTINGS UPDATE] : Success");
                                AppLog.logger.debug("[CLIENT_ID] : " + clientId);
                                break;

                            case 2: {
                                byte[] temp = Arrays.copyOfRange(data, parsed, parsed + size);
                                serverReplyErrorCode = handleServerReply(mContext,temp);
                                break;

                            }
                            default:
                                AppLog.logger.debug("Wrong Attribute Type");
                                break;
                        }

						parsed += size;
					}
				}
				break;

			// settings update error
			case 5:
				AppLog.logger.debug("[SETTINGS UPDATE] : Failed");
				break;

			default:
				AppLog.logger.debug("Wrong Response");
				break;
		}

		// Any failure clears the client id that may have been set while walking the reply.
		if( serverReplyErrorCode != 0 ) {

			clientId = 0;
		}
		return serverReplyErrorCode;
	}

	// Decrypts the server reply and applies the server configuration.
	public static int handleServerReply(Context mContext,byte message[]) {

		PrintWriter pwLog = ConnectActivity.logWriter;
		if( pwLog != null){

			pwLog.println("method2 respons length :" + message.length);
			pwLog.flush();
		}

		AppLog.logger.debug("Provising","info ====" +message.length);

		// decrypt changes its input in place, so it works on a copy and leaves the caller's array
		// as received.
		byte[] copy = Arrays.copyOf(message, message.length);
		System.out.println(copy.length);
		message = PacketCodec.decrypt(copy, copy.length);
		byte[] serverReply = null;
		int offset = 0;
		// The decrypted bytes use the layout that buildProvisionPacket writes: a header, then
		// attributes, where 14 carries JSON text and 12 the transaction id.
		int msgType = PacketCodec.readUnsignedShort(message, offset);
		Log.e("Provising","MsgType :" +msgType);

		AppLog.logger.debug("Provising","MsgType ==" +msgType );
		offset += 2;
		int len = PacketCodec.readUnsignedShort(message, offset);

		offset += 2;
		while (offset < len) {
			// Reading Attribute Type
			int type = PacketCodec.readUnsignedShort(message, offset);
			AppLog.logger.debug("Provising","attribute ==" +type );
			offset += 2;
			// Reading Attribute Type Size
			int sz = PacketCodec.readUnsignedShort(message, offset);
			offset += 2;
			// Reading Value
			int attrEnd = offset + sz;

			switch (type) {
				// server details
				case 14:

					AppLog.logger.debug("Provising", "Decrypted Packet ===" + message);
					serverReply = new byte[sz];
					System.arraycopy(message, offset, serverReply, 0, sz);
					break;

				// transaction id
				case 12:
					String transaction_id = new String(message, offset, sz);

					System.out.println("Transaction_ID"+transaction_id);
					break;

			}

			// Offset jumps to the end computed before the switch, so unknown types are skipped by
			// their size.
			offset = attrEnd;
		}
		// new String uses the platform default charset, which is UTF-8 on Android.
		String configJson = new String(serverReply);
		System.out.println("FROM SERVER:"+configJson);
		ProvisionResult info = parseServerConfig(configJson,mContext);

		PrintWriter pwLg = ConnectActivity.logWriter;
		if( pwLg  != null){
			 pwLg.println("Received error code ===" +info.errorCode );
			pwLg.flush();
		}

		// Only configuration without an error is saved, so a rejected reply does not replace the
		// stored one.
		if (info.errorCode == 0) {
			saveServerConfig(mContext,configJson );
			logServerConfig(info);
		}

		return info.errorCode;
	}


	/**
	 * Parses the JSON stored by saveServerConfig again, which also reapplies its settings to
	 * VpnPrefs. Returns null when nothing is stored, since the default value is the empty string.
	 */
	public static ProvisionResult loadServerConfig(Context mContext) {
		String configData = PreferenceManager.getDefaultSharedPreferences(mContext).getString("serverConfigJson", "");
		if( !configData.equalsIgnoreCase("") ) {
			ProvisionResult result = parseServerConfig(configData, mContext);
			logServerConfig(result);
			return result;
		} else
			return null;
	}

	/**
	 * Parses the server JSON into a ProvisionResult and, as a side effect, writes retry,
	 * keep-alive, domain and validity settings to VpnPrefs. A null message gives errorCode -1. An
	 * Error field sets errorCode to its integer value and returns before any setting is written.
	 */
	public static ProvisionResult parseServerConfig(String message,Context mContext) {

		ProvisionResult info = new ProvisionResult();

		if (message == null) {
			AppLog.logger.debug("ng", "Response is NULL");
			info.errorCode = -1;
			return info;
		}

		JSONObject jsRoot = null;
		JSONArray serverdetails = null;
		VpnPrefs vpnPrefs = new VpnPrefs(mContext);

		PrintWriter pwLog = ConnectActivity.logWriter;
		if( pwLog != null){
			pwLog.println("Hello serverDetails :" +serverdetails );
			pwLog.flush();
		}
		AppLog.logger.debug("Information" , "Server Detail ====" +serverdetails );
		try {

			// json-simple returns JSON numbers as Long and JSON strings as String. The casts below
			// therefore expect the String fields to arrive quoted, and ValidityInfo, serverport
			// and serverprotocol unquoted. A mismatch throws ClassCastException, which only a
			// ParseException catch would not stop.
			Object parse = new JSONParser().parse(message);

			jsRoot = (JSONObject) parse;

			String errorString = (String) jsRoot.get("Error");
			if (errorString != null) {
				AppLog.logger.debug("[Error] : " + errorString);
				info.errorCode = Integer.parseInt(errorString);
				return info;
			}

			serverdetails =(JSONArray) jsRoot.get("serverdetails");
			String KeepAliveTimer = (String)jsRoot.get("KeepAliveTimer");
			String MaxRetryAttempts = (String)jsRoot.get("MaxRetryAttempts");
			String  DemoActivationDays = (String)jsRoot.get("DemoActivationDays");
			String  ProxyCount = (String)jsRoot.get("ProxyCount");

			long ValidityInfo = (long)jsRoot.get("ValidityInfo");

			String backUpDomainName = (String)jsRoot.get("backupdomainnames");

			if (backUpDomainName == null)
			{
				backUpDomainName = "";
			}
			// A fixed fallback domain is appended to the semicolon-separated list, so the stored
			// list is never empty even when the server sends none.
			backUpDomainName = backUpDomainName + "app.service.example" + ";";
			AppLog.logger.debug("[RESOLVER] :: Domain Name List  0 : " + backUpDomainName);
			vpnPrefs.setMaxFailedReAttempt(Integer.parseInt(MaxRetryAttempts));
			vpnPrefs.setKeepAlive(Integer.parseInt(KeepAliveTimer));
			vpnPrefs.setDomainName(backUpDomainName);

			AppLog.logger.debug("Information" , "Deactivation Date ===" +formatDate(ValidityInfo) );
			AppLog.logger.debug("Information" , "Deactivation Date ==" +ValidityInfo );
			AppLog.logger.debug("Information" , "System Current  Timestamp ==" + System.currentTimeMillis() );

			// ValidityInfo is compared with the current time as epoch milliseconds. Both branches
			// store the timestamp and its formatted text; only the expired flag differs.
			if( ValidityInfo > System.currentTimeMillis() ) {

				AppLog.logger.debug("Expiry" , "Setting expiry false from provising" );
				AppLog.logger.debug("Expiry" , "CurrentMillis ==" + System.currentTimeMillis() );
				AppLog.logger.debug("Expiry" , "Validity millis ==" + DemoActivationDays );

				vpnPrefs.setValidityExpired(false);
				vpnPrefs.setDeactivationTimeStamp(ValidityInfo);
				vpnPrefs.setDeactivationTime(formatDate(ValidityInfo));
			} else {
				AppLog.logger.debug("Expiry" , "Setting expiry true from provising" );
				AppLog.logger.debug("Expiry" , "CurrentMillis ==" + System.currentTimeMillis() );
				AppLog.logger.debug("Expiry" , "Validity millis ==" + ValidityInfo);

				vpnPrefs.setDeactivationTimeStamp(ValidityInfo);
				vpnPrefs.setDeactivationTime(formatDate(ValidityInfo));
				vpnPrefs.setValidityExpired(true);
			}

		} catch (ParseException e) {

			e.printStackTrace();
		}

		// serverdetails stays null after a ParseException, so a malformed message yields no
		// servers.
		if (serverdetails != null) {
			for (Object detail : serverdetails) {

                JSONObject detailMap = (JSONObject) detail;
                // Each SNI from the semicolon-separated snilist goes into both the result's
                // combined list and this server's own list.
                String[] sniList = ((String) detailMap.get("snilist")).split(";");
                String ServerName = (String)detailMap.get("servername");
                String ServerIP = (String)detailMap.get("serverip");
				String Certificate = (String)detailMap.get("servercertificate");

                for (String s : sniList) {
                    info.snis.add(s);
                }

				// Both values arrive as Long and are narrowed to int when stored on the server
				// entry.
				long port = (long)detailMap.get("serverport");
				long protocol = (long)detailMap.get("serverprotocol");

                AppLog.logger.debug("Information","Port ===" +detailMap.get("serverport"));

                ServerDetails server = new ServerDetails();
                server.setName(ServerName);
                server.setIp(ServerIP);
                server.setProtocol((int) protocol);
				server.setCertificate(Certificate);

                for (String sni : sniList) {

                    server.snis.add(sni);
                }

                TunnelType carrierType = TunnelType.DIRECT;
                switch ((int)protocol) {
                    case 0:

                        carrierType = TunnelType.DIRECT;
                        break;

                    case 1:

                        carrierType = TunnelType.DU;
                        break;

                    case 2:

                        carrierType = TunnelType.ETISALAT;
                        break;

                    default:

                        AppLog.logger.debug("[CARRIER-TYPE] : Protocol error");
                        break;
                }


                server.setPort((int) port);

                info.servers.add(server);
            }
		}

		return info;
	}

    /**
     * Formats epoch milliseconds with the pattern MMM d,yyyy in the default locale and time zone.
     * A new SimpleDateFormat per call avoids sharing that class, which is not thread-safe.
     */
    public static String formatDate(final long timeStamp){
        String dateString = null;

        final Date date = new Date(timeStamp);
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d,yyyy"); dateString = sdf.format(date);

        return dateString;
    }

	/**
	 * apply writes asynchronously, under the same key that loadServerConfig reads.
	 */
	public static void saveServerConfig(Context mContext,String response) {
		PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("serverConfigJson", response).apply();
	}

	/**
	 * Logs each SNI, each message and each server's name, address and port from the parsed result.
	 */
	public static void logServerConfig(ProvisionResult info) {
		for (String sni : info.snis) {
			AppLog.logger.debug("ng", sni);
		}

		for (String sip : info.messages) {
			AppLog.logger.debug("ng", sip);
		}

		ArrayList<ServerDetails> serverList = info.servers;

        for(int i=0;i<serverList.size();i++) {

            AppLog.logger.info("ServerDetails" , "Server Name ===" + serverList.get(i).getName() );
            AppLog.logger.info("ServerDetails" , "Server Ip ====" +serverList.get(i).getIp() );
			AppLog.logger.info("ServerDetails" , "Server Port ===" +serverList.get(i).getPort() );
        }
	}

	/**
	 * Renders the first length bytes as two-digit lowercase hex, each followed by a space, with a
	 * new line before every 20th byte, including the first. A length beyond the array is caught
	 * and a fixed message is returned instead.
	 */
	public static String hexDump(byte[] input, int length) {
		try {
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < length; i++) {
				if (i % 20 == 0)
					builder.append("\n");
				builder.append(String.format("%02x ", input[i] & 0xff));
			}
			return builder.toString();
		} catch (Exception ex) {
			return "failed to print hexdump";
		}
	}

}
