package listeners;

/**
 * LaunchScreen's callbacks: the version check and the first-start loading are done.
 */
public interface LaunchListener {
    void onVersionChecked();

    void onLoadFinished();
}
