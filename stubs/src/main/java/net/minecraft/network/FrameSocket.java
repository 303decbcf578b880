// Stand-in transport for Connection over TCP: length-prefixed frames (a type byte, then its fields) on one socket.
package net.minecraft.network;

import net.minecraft.resources.Identifier;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Frames: int length, then the body (type byte first). Bodies, fields written with DataOutputStream:
 * HELLO name, uuid (2 longs) — client, first; RECEIVERS count, ids — both, after HELLO and at any time;
 * JOINED — server, the player is in the world; PAYLOAD the payload id and its codec's bytes — both;
 * MESSAGE text — server, a system message; PLAYER_STATE creative, operator level — server; BYE reason — both.
 */
public final class FrameSocket implements Closeable {
    public static final byte HELLO = 1;
    public static final byte RECEIVERS = 2;
    public static final byte JOINED = 3;
    public static final byte PAYLOAD = 4;
    public static final byte MESSAGE = 5;
    public static final byte PLAYER_STATE = 6;
    public static final byte BYE = 7;
    private static final int MAX_FRAME = 8 << 20;

    private final Socket socket;
    private final DataInputStream in;
    private final DataOutputStream out;

    public FrameSocket(Socket socket) throws IOException {
        this.socket = socket;
        socket.setTcpNoDelay(true);
        this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    @FunctionalInterface
    public interface Body {
        void write(DataOutputStream data) throws IOException;
    }

    /** Writes one frame; safe from any thread. */
    public void write(byte type, Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeByte(type);
        body.write(data);
        synchronized (out) {
            out.writeInt(bytes.size());
            bytes.writeTo(out);
            out.flush();
        }
    }

    /** Blocks for the next frame and returns its body (read the type byte first); EOFException when the other end closed. */
    public DataInputStream read() throws IOException {
        int length = in.readInt();
        if (length <= 0 || length > MAX_FRAME) {
            throw new IOException("Bad frame length " + length);
        }
        byte[] frame = new byte[length];
        in.readFully(frame);
        return new DataInputStream(new ByteArrayInputStream(frame));
    }

    public static void writeIds(DataOutputStream data, Collection<Identifier> ids) throws IOException {
        data.writeInt(ids.size());
        for (Identifier id : ids) {
            data.writeUTF(id.toString());
        }
    }

    public static Set<Identifier> readIds(DataInputStream data) throws IOException {
        int count = data.readInt();
        Set<Identifier> ids = new HashSet<>();
        for (int i = 0; i < count; i++) {
            ids.add(Identifier.parse(data.readUTF()));
        }
        return Set.copyOf(ids);
    }

    public String remoteAddress() {
        return String.valueOf(socket.getRemoteSocketAddress());
    }

    @Override
    public void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }
}
