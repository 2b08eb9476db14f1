package app.core;

public enum EldanexStatus {
    O, R, S, X, W,
    ;
    // The database stores the letters; the long names are the same values (a switch must use the letters).
    public static final EldanexStatus OPEN = O, READY = R, LOCKED = R, SIGNED = S, CANCELLED = X, WAITING = W;
}
