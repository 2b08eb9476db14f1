/*
 * Callback receiving new and old values for two separate integer quantities.
 */
package app.listener;

public interface IntPairListener {
    void onFirst(int newValue, int oldValue);
    void onSecond(int newValue, int oldValue);
}
