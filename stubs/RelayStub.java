// Stand-in for the transfer relay (wss://transfer-service.example/relay), which can't be had here.
// It pairs two clients by the room in the URL, says "paired" to both, forwards each frame to the
// other as it is (it holds no key) and ends the pair when one leaves.
// Run: java -cp Java-WebSocket.jar:slf4j-api.jar stubs/RelayStub.java ADDRESS PORT KEYSTORE PASSWORD
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

public class RelayStub extends WebSocketServer {
    private final Map<String, WebSocket> waiting = new HashMap<>();
    private final ExecutorService closer = Executors.newSingleThreadExecutor();

    RelayStub(InetSocketAddress address) { super(address); }

    @Override public synchronized void onOpen(WebSocket c, ClientHandshake h) {
        String path = h.getResourceDescriptor();
        if (!path.startsWith("/relay?room=")) { c.close(1008, "unknown path"); return; }
        String room = path.substring("/relay?room=".length());
        WebSocket other = waiting.remove(room);
        if (other == null || !other.isOpen()) {
            waiting.put(room, c);
            c.setAttachment(room);
            return;
        }
        c.setAttachment(other);
        other.setAttachment(c);
        other.send("paired");
        c.send("paired");
    }

    @Override public void onMessage(WebSocket c, String message) {}

    // Synchronized with onOpen, so that no frame overtakes the "paired" notice.
    @Override public synchronized void onMessage(WebSocket c, ByteBuffer frame) {
        if (c.getAttachment() instanceof WebSocket) ((WebSocket) c.getAttachment()).send(frame);
    }

    // A side that starts to close has left: over TLS its onClose may come late or not at all.
    // The library calls here holding the closing side's own lock, and closing takes the peer's: so
    // the peer is closed on another thread, else two sides that close at once deadlock the relay.
    @Override public void onClosing(WebSocket c, int code, String reason, boolean remote) {
        Object peer;
        synchronized (this) {
            peer = c.getAttachment();
            if (!(peer instanceof WebSocket)) waiting.remove(peer, c);
        }
        if (peer instanceof WebSocket) closer.execute(() -> ((WebSocket) peer).close(1000, "peer left"));
    }

    @Override public void onClose(WebSocket c, int code, String reason, boolean remote) { onClosing(c, code, reason, remote); }

    @Override public void onError(WebSocket c, Exception e) { System.err.println("relay stub: " + e); }

    @Override public void onStart() { System.out.println("listening on " + getAddress()); }

    public static void main(String[] args) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(new FileInputStream(args[2]), args[3].toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, args[3].toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        RelayStub relay = new RelayStub(new InetSocketAddress(args[0], Integer.parseInt(args[1])));
        relay.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(tls));
        relay.setReuseAddr(true);
        relay.start();
    }
}
