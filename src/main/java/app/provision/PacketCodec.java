/*
 * Builds and reads a big-endian type-length-value message format, and scrambles whole messages for
 * transport. writeHeader starts a message whose 16-bit length at offset 2 counts the header
 * itself. appendAttribute appends attributes at that length and keeps it current. encrypt and
 * decrypt then wrap and unwrap the finished bytes, using a key block taken from inside the message
 * plus a three-byte trailer holding key start, key length and padding length.
 */
package app.provision;

public class PacketCodec {

  /**
   * Returns a value from min up to, but not including, max: a draw of 0 to 99 is reduced modulo
   * the span and shifted by min. For min 5 and max 10, a draw of 57 gives 57 % 5 + 5 = 7. An empty
   * or inverted range returns min.
   */
  public static int randomInRange(int min, int max) {


    if (min >= max) {
      return min;
    }

    return (int) (Math.random() * 100) % (max - min) + min;
  }


  /**
   * Writes one attribute at the offset held in the header length: two type bytes, two value-length
   * bytes, then the value. It then writes the new end back into bytes 2 and 3. From a fresh header
   * of length 4, a 3-byte value fills offsets 4 to 10 and the method returns 11. Nothing checks
   * bounds, so msg must already be large enough.
   */
  public static int appendAttribute(int type, byte[] value, byte[] msg) {

    int msgLengthOffset = 2;
    int len = readUnsignedShort(msg, msgLengthOffset);

    // write attribute to be added
    int pos = len;

    // write type
    msg[pos++] = (byte) ((type >> 8) & 0xFF);
    msg[pos++] = (byte) (type & 0xFF);

    // write length
    msg[pos++] = (byte) ((value.length >> 8) & 0xFF);
    msg[pos++] = (byte) (value.length & 0xFF);

    // write value
    for (int i = 0; i < value.length; i++) {
      msg[pos++] = value[i];
    }

    // update length in header
    msg[msgLengthOffset] = (byte) ((pos >> 8) & 0xFF);
    msg[msgLengthOffset + 1] = (byte) (pos & 0xFF);

    return pos;
  }


/**
 * Reverses encrypt in place on packet and returns a new array holding the recovered payload. It
 * returns null for bad arguments, a zero key length, or any exception such as a trailer index out
 * of range.
 */
public static byte[] decrypt(final byte[] packet, int packetSize) {

    if (packet == null || packetSize <= 0)
      return null;

    final int payloadOffset = 0;

    try {

      // Reverse the xor with the packet size.
      for (int i = payloadOffset; i < packetSize; i++) {

        // The cast keeps only the low byte of packetSize, so a 300-byte packet is XORed with 44.
        // This pass must run first because encrypt also XORed the trailer bytes read below.
        packet[i] = (byte) (packet[i] ^ (packetSize));
      }

      System.out.println("packet " + (0xFF & packet[packetSize - payloadOffset - 1]) + " packet length " + packet.length);
      // Last byte holds the padding length.
      int paddingLength = (0xFF & packet[packetSize - payloadOffset - 1]);

      System.out.println("padding length: " + paddingLength);

      packet[packetSize - payloadOffset - 1] = 0;

      int keyStartIndex = (0xFF & packet[packetSize - payloadOffset - 3]);
      System.out.println("Key_start_Index: " + keyStartIndex);

      packet[packetSize - payloadOffset - 3] = 0;

      int keyLength = (0xFF & packet[packetSize - payloadOffset - 2]);
      System.out.println("Key_length: " + keyLength);
      packet[packetSize - payloadOffset - 2] = 0;

      // The payload length leaves out the three trailer bytes and the padding that encrypt placed
      // before them; a 60-byte packet with padding 12 gives 45.
      int length = packetSize - payloadOffset - 3;

      if (paddingLength > 0) {
        length -= paddingLength;
      }

      if (keyLength <= 0) {
        return null;
      }

      System.out.println("packet length: " + length);
      // do the decryption.
      for (int i = 0, j = 0; i < length; i++) {

        // The key block itself is skipped and left unchanged, so the XOR below reads the same key
        // bytes that encrypt used. j cycles through the key separately from i.
        if (i == keyStartIndex) {
          i += keyLength - 1;
          continue;
        }

        packet[i] = (byte) (packet[i] ^ packet[keyStartIndex + j]);

        if (++j >= keyLength) {
          j = 0;
        }
      }

      // The copied range still includes the key block bytes, which sit inside the payload length.
      byte[] udpPayload = new byte[length];
      System.arraycopy(packet, 0, udpPayload, 0, length);

      System.out.println("packet length: " + udpPayload.length);
      return udpPayload;

    } catch (Exception e) {

      e.printStackTrace();
      return null;
    }
  }


  /**
   * Scrambles the first packetSize bytes and returns a new array of packetSize + padding + 3
   * bytes. It returns null if packet is null, packetSize is not positive, or fewer than four spare
   * bytes follow the payload. The padding bytes are whatever the buffer already holds after the
   * payload.
   */
  public static byte[] encrypt(final byte[] packet, int packetSize) {

    if (packet == null || packetSize >= packet.length - 3 || packetSize <= 0)
      return null;

    final int udpLength = packetSize;
    final int payloadOffset = 0;

    try {
      int padding = 0;
      try {

        // Padding is drawn below a quarter of the payload length, and 10 is added below. For a
        // 200-byte payload, udpLength >> 2 is 50, so padding is 0 to 49 before the addition.
        if (udpLength >> 2 >= 100) {
          padding = (int) ((Math.random() * 100) % (udpLength >> 2));
        } else {
          padding = (int) ((Math.random() * 1000) % (udpLength >> 2));
        }
      } catch (Exception e) {
        return null;
      }

      final int paddingLength = (byte) padding + 10;
      byte currentPaddingLength = (byte) paddingLength;

      int leftLength = packet.length - currentPaddingLength;

      // If payload, padding and trailer would not fit, padding shrinks to exactly the space left,
      // so the trailer ends on the last byte of packet.
      if (udpLength + 3 >= leftLength) {
        currentPaddingLength = (byte) (packet.length - udpLength - 3);
      }

      int length = udpLength + currentPaddingLength;
      int keyEndIndex = length;
      // trailer: [key start][key length][padding length]
      packet[keyEndIndex + payloadOffset + 2] = currentPaddingLength;

      // Key start falls between a quarter and a half of the padded length, and key length between
      // 2 and a quarter of it. Both are masked to 0..127 because each is stored in one trailer
      // byte, which decrypt reads as unsigned. For a padded length of 80, the start is 20 to 39
      // and the length 2 to 19.
      int keyStartIndex = randomInRange((keyEndIndex / 2) / 2, (keyEndIndex / 2));
      byte keyStart = (byte) keyStartIndex;
      keyStart = (byte) (keyStart & 0x7F);

      int keyLengthIndex = randomInRange(2, (keyEndIndex / 2) / 2);
      byte keyLength = (byte) keyLengthIndex;
      keyLength = (byte) (keyLength & 0x7F);
      if (keyLength == 0) {
        keyLength = 1;
      }

      for (int i = 0, j = 0; i < keyEndIndex; i++) {

        if (i == keyStart) {
          i += keyLength - 1;
          continue;
        }
        packet[i] = (byte) (packet[i] ^ packet[keyStart + j]);

        if (++j >= keyLength) {
          j = 0;
        }
      }

      packet[keyEndIndex + payloadOffset] = keyStart;
      packet[keyEndIndex + payloadOffset + 1] = keyLength;
      // length now includes the trailer. The last pass XORs every byte, trailer included, with the
      // low byte of this total, which is the packetSize that decrypt later receives.
      length += payloadOffset + 3;

      for (int i = payloadOffset; i < length; i++) {

        packet[i] = (byte) (packet[i] ^ length);
      }

      // Trim down to the used length.
      byte[] myPacket = new byte[length];
      System.arraycopy(packet, 0, myPacket, 0, length);
      return myPacket;
    } catch (Exception e) {

      return null;
    }
  }

  /**
   * Writes the 16-bit type and a length of 4, the header size, then returns 4. appendAttribute
   * uses that stored length as its next write position.
   */
  public static int writeHeader(byte[] msg, int type) {

    // type
    msg[0] = (byte) ((type >> 8) & 0xFF);
    msg[1] = (byte) (type & 0xFF);

    // length currently in header: the header only
    msg[2] = 0;
    msg[3] = 4;

    return 4;
  }

  /**
   * Reads two bytes at offset as a big-endian value from 0 to 65535.
   */
  public static int readUnsignedShort(byte[] buf, int offset) {

    return ((buf[offset] & 0xFF) << 8) |
      buf[offset + 1] & 0xFF;
  }



}
