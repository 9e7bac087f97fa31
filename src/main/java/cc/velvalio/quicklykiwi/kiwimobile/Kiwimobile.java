package cc.velvalio.quicklykiwi.kiwimobile;

import android.os.ParcelFileDescriptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * The transfer core. Sender and receiver meet at the relay in a room named by a hash of the code's
 * first group; every frame between them is AES-GCM sealed with a key derived from the whole code,
 * so the relay learns neither the code nor the file.
 *
 * <p>A code looks like {@code 4821-k7mq-x9tr-b3wd}. Frames (after the relay's "paired" notice):
 * the receiver sends READY, the sender OFFER(name, size); the receiver answers ACCEPT(offset) and
 * the sender streams DATA from that offset, at most {@link #WINDOW} chunks ahead of the receiver's
 * ACK(bytes written). The ACK of the whole size is the receiver's confirmation.
 */
public abstract class Kiwimobile {
    private Kiwimobile() {}

    /**
     * Empty on purpose: calling it forces class initialization.
     */
    public static void touch() {}

    public static final String DefaultRelay = "wss://transfer-service.example/relay";

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String ALPHABET = "23456789abcdefghjkmnpqrstuvwxyz";
    private static final int CHUNK = 32 * 1024;
    private static final int WINDOW = 4;
    private static final byte READY = 'R', OFFER = 'O', ACCEPT = 'A', DATA = 'D', ACK = 'K';
    private static final Object CLOSED = new Object();

    /** A fresh code: four digits that pick the room, then 60 random bits for the key. */
    public static String newCode() {
        StringBuilder code = new StringBuilder(String.format(Locale.ROOT, "%04d", RANDOM.nextInt(10_000)));
        for (int i = 0; i < 12; i++) {
            if (i % 4 == 0) code.append('-');
            code.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return code.toString();
    }

    public static void sendFD(String serverAddr, String code, String name, long size, int fd, Progress progress) throws Exception {
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.adoptFd(fd);
             FileInputStream file = new FileInputStream(pfd.getFileDescriptor());
             Session s = new Session(serverAddr, code, 0)) {
            ByteArrayOutputStream offer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(offer);
            out.writeUTF(name);
            out.writeLong(size);
            s.send(OFFER, offer.toByteArray(), offer.size());
            s.expect(READY);
            long sent = s.expect(ACCEPT).readLong();
            if (sent < 0 || sent > size) throw new IOException("нарушен протокол");
            file.getChannel().position(sent);
            progress.update(sent, size);
            byte[] buf = new byte[CHUNK];
            long acked = -1;
            int inFlight = 0;
            while (acked != size) {
                if (sent < size && inFlight < WINDOW) {
                    int n = file.read(buf, 0, (int) Math.min(CHUNK, size - sent));
                    if (n < 0) throw new IOException("файл короче заявленного");
                    s.send(DATA, buf, n);
                    sent += n;
                    inFlight++;
                } else {
                    acked = s.expect(ACK).readLong();
                    inFlight--;
                    progress.update(acked, size);
                }
            }
        }
    }

    public static String receiveFD(String serverAddr, String code, long sessionTimeoutSec, int fd, Progress progress) throws Exception {
        return receiveFDResumable(serverAddr, code, sessionTimeoutSec, fd, null, progress);
    }

    /**
     * Receives into fd, which must be opened without truncation; returns the sender's file name.
     * The sidecar records how far the receive got, and a later receive of the same offer with the
     * same code resumes there. sessionTimeoutSec 0 waits without limit.
     */
    public static String receiveFDResumable(String serverAddr, String code, long sessionTimeoutSec, int fd, String sidecarPath, Progress progress) throws Exception {
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.adoptFd(fd);
             FileOutputStream stream = new FileOutputStream(pfd.getFileDescriptor());
             Session s = new Session(serverAddr, code, sessionTimeoutSec)) {
            FileChannel out = stream.getChannel();
            s.send(READY, new byte[0], 0);
            DataInputStream offer = s.expect(OFFER);
            String name = offer.readUTF();
            long size = offer.readLong();
            File sidecar = sidecarPath == null ? null : new File(sidecarPath);
            String mark = code + "\n" + name + "\n" + size + "\n";
            long offset = sidecar == null ? 0 : resumeOffset(sidecar, mark, size);
            s.send(ACCEPT, longBytes(offset), 8);
            progress.update(offset, size);
            while (offset < size) {
                byte[] chunk = s.expectBody(DATA);
                if (chunk.length > size - offset) throw new IOException("нарушен протокол");
                ByteBuffer data = ByteBuffer.wrap(chunk);
                while (data.hasRemaining()) offset += out.write(data, offset);
                if (offset < size) {
                    if (sidecar != null) Files.write(sidecar.toPath(), (mark + offset).getBytes(StandardCharsets.UTF_8));
                    s.send(ACK, longBytes(offset), 8);
                }
                progress.update(offset, size);
            }
            out.truncate(size);
            out.force(true);
            if (sidecar != null) sidecar.delete();
            s.send(ACK, longBytes(size), 8);
            return name;
        }
    }

    /** The offset a sidecar written for this offer records, else 0. */
    static long resumeOffset(File sidecar, String mark, long size) {
        try {
            String kept = new String(Files.readAllBytes(sidecar.toPath()), StandardCharsets.UTF_8);
            if (!kept.startsWith(mark)) return 0;
            long offset = Long.parseLong(kept.substring(mark.length()).trim());
            return offset >= 0 && offset <= size ? offset : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private static byte[] longBytes(long v) {
        return ByteBuffer.allocate(8).putLong(v).array();
    }

    private static byte[] sha256(String s) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
    }

    /** One side's connection to the relay, with its frames sealed under the code's key. */
    private static final class Session extends WebSocketClient implements AutoCloseable {
        private final BlockingQueue<Object> incoming = new LinkedBlockingQueue<>();
        private final SecretKeySpec key;
        private final long deadline;
        private volatile String error;

        Session(String serverAddr, String code, long timeoutSec) throws Exception {
            super(new URI((serverAddr.isEmpty() ? DefaultRelay : serverAddr) + "?room=" + room(code)));
            key = new SecretKeySpec(sha256("quicklykiwi-key:" + code), "AES");
            deadline = timeoutSec > 0 ? System.currentTimeMillis() + timeoutSec * 1000 : 0;
            if (!connectBlocking()) throw new IOException("нет связи с сервером" + (error == null ? "" : ": " + error));
            try {
                // The relay says "paired" once the other side is in the room.
                if (!(next() instanceof String)) throw new IOException("нарушен протокол");
            } catch (Exception e) {
                close();
                throw e;
            }
        }

        private static String room(String code) throws GeneralSecurityException {
            StringBuilder hex = new StringBuilder();
            for (byte b : sha256("quicklykiwi-room:" + code.split("-", 2)[0])) hex.append(String.format(Locale.ROOT, "%02x", b));
            return hex.toString();
        }

        @Override public void onOpen(ServerHandshake handshake) {}
        @Override public void onMessage(String notice) { incoming.add(notice); }
        @Override public void onMessage(ByteBuffer frame) { incoming.add(frame); }
        // Over TLS onClose may come late: a connection that starts to close has ended the session.
        @Override public void onClosing(int code, String reason, boolean remote) { incoming.add(CLOSED); }
        @Override public void onClose(int code, String reason, boolean remote) { incoming.add(CLOSED); }
        @Override public void onError(Exception e) { error = e.getMessage(); }

        private Object next() throws Exception {
            Object m = deadline == 0 ? incoming.take()
                : incoming.poll(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (m == null) throw new IOException("время ожидания истекло");
            if (m == CLOSED) throw new IOException("соединение прервано: собеседник отключился");
            return m;
        }

        void send(byte type, byte[] body, int length) throws GeneralSecurityException {
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            c.updateAAD(new byte[] {type});
            byte[] sealed = c.doFinal(body, 0, length);
            send(ByteBuffer.allocate(13 + sealed.length).put(iv).put(type).put(sealed).array());
        }

        /** The body of the next frame, which must be of the given type. */
        byte[] expectBody(byte type) throws Exception {
            Object m = next();
            if (!(m instanceof ByteBuffer)) throw new IOException("нарушен протокол");
            ByteBuffer frame = (ByteBuffer) m;
            if (frame.remaining() < 13 + 16) throw new IOException("нарушен протокол");
            byte[] iv = new byte[12];
            frame.get(iv);
            byte got = frame.get();
            byte[] sealed = new byte[frame.remaining()];
            frame.get(sealed);
            byte[] body;
            try {
                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
                c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
                c.updateAAD(new byte[] {got});
                body = c.doFinal(sealed);
            } catch (GeneralSecurityException e) {
                throw new IOException("неверный код: данные не расшифровываются");
            }
            if (got != type) throw new IOException("нарушен протокол");
            return body;
        }

        DataInputStream expect(byte type) throws Exception {
            return new DataInputStream(new ByteArrayInputStream(expectBody(type)));
        }
    }
}
