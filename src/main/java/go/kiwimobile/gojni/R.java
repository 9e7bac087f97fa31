package go.kiwimobile.gojni;

public final class R {
    private R() {}
}
