package app.listeners;

/**
 * Implemented by BradatorApplication: whether a template download is running.
 */
public interface ActivityLifecycleListener {
    boolean isPending(String id);
}
