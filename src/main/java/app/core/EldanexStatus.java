package app.core;

public enum EldanexStatus {
    O, R, S, X, W,
}
