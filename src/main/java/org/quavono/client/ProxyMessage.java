package org.quavono.client;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One message on the proxy connection. Frame: type (1 byte), IPv4 address in network order
 * (4 bytes, 0.0.0.0 when there is none), size (4 bytes, little-endian like the status int),
 * then size bytes of data.
 */
public class ProxyMessage {
    static final int HEADER_SIZE = 9;

    int type;
    InetAddress address;
    int size;
    byte[] data;

    public ProxyMessage(int type, InetAddress address, int size, byte[] data) {
        this.type = type;
        this.address = address;
        this.size = size;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public InetAddress getAddress() {
        return address;
    }

    public int getSize() {
        return size;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] writeToBuffer() {
        ByteBuffer bb = ByteBuffer.allocate(HEADER_SIZE + size);
        bb.put((byte) type);
        bb.put(address != null ? address.getAddress() : new byte[4]);
        bb.order(ByteOrder.LITTLE_ENDIAN).putInt(size);
        if (data != null) {
            bb.put(data, 0, size);
        }
        return bb.array();
    }

    /**
     * Reads one whole message. Throws EOFException when the stream ends, so the reader cleans up.
     */
    public static ProxyMessage readFromStream(InputStream in) throws IOException {
        DataInputStream din = new DataInputStream(in);
        byte[] header = new byte[HEADER_SIZE];
        din.readFully(header);
        byte[] addr = new byte[4];
        System.arraycopy(header, 1, addr, 0, 4);
        int size = ByteBuffer.wrap(header, 5, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        if (size < 0) {
            throw new EOFException("bad proxy message size");
        }
        byte[] data = new byte[size];
        din.readFully(data);
        InetAddress address = (addr[0] | addr[1] | addr[2] | addr[3]) == 0 ? null : InetAddress.getByAddress(addr);
        return new ProxyMessage(header[0], address, size, data);
    }
}
