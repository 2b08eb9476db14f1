// Stand-in for an error of the cloud template database (a hosted tree database that can't be had
// here): what went wrong, as text.
package app.cloud;

public class CloudError {

    private final String message;

    CloudError(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "CloudError: " + message;
    }
}
