package cc.velvalio.quicklykiwi.kiwimobile;

import go.Seq;

/**
 * Java bindings for the native kiwimobile transfer library.
 */
public abstract class Kiwimobile {
    // Make sure the native bridge is loaded before the package is initialized.
    static { Seq.touch(); _init(); }
    private Kiwimobile() {}

    /**
     * Empty on purpose: calling it forces class initialization, so the static block loads the
     * native bridge first.
     */
    public static void touch() {}

    private static native void _init();

    public static native String newCode() throws Exception;

    public static native void sendFD(String filePath, String code, String relayURL, long sessionTimeoutSec, long maxBytes, Progress progress) throws Exception;

    public static native String receiveFD(String code, String outputDir, long sessionTimeoutSec, long maxBytes, Progress progress) throws Exception;

    public static native String receiveFDResumable(String code, String outputDir, long sessionTimeoutSec, long maxBytes, String resumeToken, Progress progress) throws Exception;

    public static final String DefaultRelay = "wss://transfer-service.example/relay";

    private static final class proxyProgress implements Seq.Proxy, Progress {
        private final int refnum;

        @Override public final int incRefnum() {
            // Register one more reference under refnum before handing it out, so the object
            // outlives its use by native code.
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        proxyProgress(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

        @Override public native void update(long bytesDone, long bytesTotal);
    }
}
