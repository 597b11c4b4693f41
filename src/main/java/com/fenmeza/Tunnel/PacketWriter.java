package com.fenmeza.Tunnel;

import app.provision.PacketCodec;

/**
 * PacketCodec's framing under the names the request builder uses.
 */
public class PacketWriter extends PacketCodec {

    public int writeBytesAttribute(int type, byte[] value, byte[] msg) {
        return appendAttribute(type, value, msg);
    }

    /**
     * Writes value as a 2-byte attribute, read back with readUint16.
     */
    public int writeIntAttribute(int type, int value, byte[] msg) {
        return appendAttribute(type, new byte[]{(byte) ((value >> 8) & 0xFF), (byte) (value & 0xFF)}, msg);
    }

    public int readUint16(byte[] buf, int offset) {
        return readUnsignedShort(buf, offset);
    }
}
