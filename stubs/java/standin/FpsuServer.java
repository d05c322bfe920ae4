/* Stand-in for the FPSU electronic-signature server (a device): a plain TCP server on 127.0.0.1 that
 * holds key containers FOLDER/<key number>.key (written by standin.KeyFiles.writeFpsuKey), reports a
 * key's identifier, parameter set and public key, and signs and computes VKO keys inside itself
 * (the private key never leaves it). Wire protocol: ru.galtelin.crypto.FpsuProtocol.
 *   java standin.FpsuServer PORT FOLDER
 * Tests: FpsuServer.start(port, folder) (port 0 = a free port, see getPort()), then close(). */
package standin;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;

import ru.galtelin.crypto.FpsuProtocol;
import ru.galtelin.crypto.GostCore;
import ru.galtelin.crypto.KeyContainer;
import ru.galtelin.crypto.exception.BicryptError;

public final class FpsuServer implements AutoCloseable {
    private final ServerSocket serverSocket;
    private final File folder;
    private final SecureRandom random = new SecureRandom();
    private final Thread acceptThread;
    private volatile boolean closed;

    private FpsuServer(ServerSocket serverSocket, File folder) {
        this.serverSocket = serverSocket;
        this.folder = folder;
        this.acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                acceptLoop();
            }
        }, "FpsuServer-accept-" + serverSocket.getLocalPort());
        this.acceptThread.setDaemon(true);
    }

    /**
     * Starts a server on 127.0.0.1:port (0 = any free port) serving the key containers in folder.
     * A folder that does not exist or a port that cannot be bound: java.io.UncheckedIOException.
     */
    public static FpsuServer start(int port, File folder) {
        if (folder == null || !folder.isDirectory()) {
            throw new UncheckedIOException(new IOException("FPSU key folder not found: " + folder));
        }
        ServerSocket ss = null;
        try {
            ss = new ServerSocket();
            ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        } catch (IOException e) {
            if (ss != null) {
                try {
                    ss.close();
                } catch (IOException ignored) {
                    // nothing to do
                }
            }
            throw new UncheckedIOException("cannot listen on 127.0.0.1:" + port, e);
        }
        FpsuServer server = new FpsuServer(ss, folder);
        server.acceptThread.start();
        return server;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Stops listening. */
    @Override
    public void close() {
        closed = true;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // already closed
        }
        // The listening socket is released only once the accept thread has left accept();
        // wait for it so that a connection right after close() is refused.
        if (Thread.currentThread() != acceptThread) {
            try {
                acceptThread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Blocks until the server is closed. */
    public void join() throws InterruptedException {
        acceptThread.join();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java standin.FpsuServer PORT FOLDER");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        File folder = new File(args[1]);
        FpsuServer server = start(port, folder);
        System.out.println("FPSU stand-in listening on 127.0.0.1:" + server.getPort() + ", keys in "
                + folder.getAbsolutePath());
        server.join();
    }

    private void acceptLoop() {
        while (!closed) {
            final Socket s;
            try {
                s = serverSocket.accept();
            } catch (IOException e) {
                if (closed) {
                    return;
                }
                continue;
            }
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        serve(s);
                    } finally {
                        closeQuietly(s);
                    }
                }
            }, "FpsuServer-conn");
            t.setDaemon(true);
            t.start();
        }
    }

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            while (!closed) {
                FpsuProtocol.Request req = FpsuProtocol.readRequest(in);
                if (req == null) {
                    return;
                }
                Answer a = handle(req);
                FpsuProtocol.writeResponse(out, a.status, a.payload);
            }
        } catch (IOException e) {
            // client went away or sent a truncated frame: drop the connection
        }
    }

    private static final class Answer {
        final int status;
        final byte[] payload;

        Answer(BicryptError status, byte[] payload) {
            this.status = status.value();
            this.payload = payload;
        }
    }

    private Answer handle(FpsuProtocol.Request req) throws IOException {
        File f = new File(folder, req.keyNumber + ".key");
        if (!f.isFile()) {
            return new Answer(BicryptError.ERR_NO_KEY, null);
        }
        KeyContainer c;
        BigInteger d;
        try {
            c = KeyContainer.read(f);
            d = KeyContainer.KIND_FPSU.equals(c.getKind()) ? c.unwrap(KeyContainer.fpsuKek()) : null;
        } catch (IOException | KeyContainer.FormatException e) {
            return new Answer(BicryptError.ERR_DRIVER_INTERNAL, null);
        }
        if (d == null) {
            return new Answer(BicryptError.ERR_DRIVER_INTERNAL, null);
        }
        switch (req.command) {
            case FpsuProtocol.CMD_KEY_INFO: {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                DataOutputStream o = new DataOutputStream(bo);
                o.writeUTF(c.getIdent());
                o.writeUTF(c.getParamSet().name());
                byte[] pub = GostCore.publicKeyValue(c.getParamSet(), d);
                o.writeInt(pub.length);
                o.write(pub);
                o.flush();
                return new Answer(BicryptError.ERR_OK, bo.toByteArray());
            }
            case FpsuProtocol.CMD_SIGN: {
                if (req.payload.length != 32) {
                    return new Answer(BicryptError.ERR_FPSU_BAD_PARAM, null);
                }
                byte[] sig;
                synchronized (random) {
                    sig = GostCore.signHash(c.getParamSet(), d, req.payload, random);
                }
                return new Answer(BicryptError.ERR_OK, sig);
            }
        }
        // CMD_AGREE
        byte[] kek = req.payload.length != 72 ? null : GostCore.agree(c.getParamSet(), d,
                Arrays.copyOf(req.payload, 64), Arrays.copyOfRange(req.payload, 64, 72));
        return kek == null ? new Answer(BicryptError.ERR_FPSU_BAD_PARAM, null) : new Answer(BicryptError.ERR_OK, kek);
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // nothing to do
        }
    }
}
