// Stand-in for the read callback of the cloud template database (a hosted tree database that can't
// be had here): called once with the node read, or with the error.
package app.cloud;

public interface ProgressNotifier {
    void onSuccess(CloudNode value);

    void onError(CloudError error);
}
