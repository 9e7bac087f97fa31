package cc.velvalio.quicklykiwi.kiwimobile;

/**
 * Callback the transfer calls use to report bytes done and total.
 */
public interface Progress {
    void update(long bytesDone, long bytesTotal);
}
