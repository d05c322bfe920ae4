/* Stand-in for the Bicrypt crypto library (ru.galtelin.crypto): the wire protocol between the
 * library's FPSU client (BicryptContext.loadFpsuSecrKey, FPSU key signBuffer) and the FPSU
 * electronic-signature server stand-in (standin.FpsuServer). Not the real FPSU protocol.
 * Stand-in internal: public only so that standin.FpsuServer can share it.
 *
 * TCP, DataInputStream/DataOutputStream (big-endian), one or more request/response pairs per connection.
 *   request : byte version (=1), byte command, int keyNumber, int payloadLength, payload
 *   response: int status (BicryptError number, 0 = OK), int payloadLength, payload
 * Commands:
 *   CMD_KEY_INFO (1): payload empty. Response payload: UTF ident, UTF paramset name, int 64, public key value
 *                     (x||y little-endian).
 *   CMD_SIGN     (2): payload = GOST R 34.11-94 hash of the data (32 bytes). Response payload: r||s (64 bytes).
 *   CMD_AGREE    (3): payload = peer public key value (64 bytes) || UKM (8 bytes). Response payload: the VKO
 *                     GOST R 34.10-2001 key (32 bytes), for decryption.
 * Server statuses: ERR_NO_KEY (107) for a key number it lacks, ERR_FPSU_BAD_PARAM (108) for a bad payload,
 * ERR_DRIVER_INTERNAL (109) when its key container cannot be opened.
 */
package ru.galtelin.crypto;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class FpsuProtocol {
    public static final byte VERSION = 1;
    public static final byte CMD_KEY_INFO = 1;
    public static final byte CMD_SIGN = 2;
    public static final byte CMD_AGREE = 3;

    private FpsuProtocol() {
    }

    /** A request as the server reads it. */
    public static final class Request {
        public final byte command;
        public final int keyNumber;
        public final byte[] payload;

        public Request(byte command, int keyNumber, byte[] payload) {
            this.command = command;
            this.keyNumber = keyNumber;
            this.payload = payload;
        }
    }

    /** A response as the client reads it. */
    public static final class Response {
        public final int status;
        public final byte[] payload;

        public Response(int status, byte[] payload) {
            this.status = status;
            this.payload = payload;
        }
    }

    public static void writeRequest(DataOutputStream out, byte command, int keyNumber, byte[] payload)
            throws IOException {
        out.writeByte(VERSION);
        out.writeByte(command);
        out.writeInt(keyNumber);
        writeBytes(out, payload);
        out.flush();
    }

    /** Reads a request; null when the peer closed the connection before a new request began. */
    public static Request readRequest(DataInputStream in) throws IOException {
        if (in.read() < 0) {
            return null;
        }
        byte command = in.readByte();
        int keyNumber = in.readInt();
        byte[] payload = readBytes(in);
        return new Request(command, keyNumber, payload);
    }

    public static void writeResponse(DataOutputStream out, int status, byte[] payload) throws IOException {
        out.writeInt(status);
        writeBytes(out, payload);
        out.flush();
    }

    /** Reads a response; EOFException when the connection closes without one. */
    public static Response readResponse(DataInputStream in) throws IOException {
        int status = in.readInt();
        byte[] payload = readBytes(in);
        return new Response(status, payload);
    }

    private static void writeBytes(DataOutputStream out, byte[] b) throws IOException {
        if (b == null) {
            b = new byte[0];
        }
        out.writeInt(b.length);
        out.write(b);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }
}
