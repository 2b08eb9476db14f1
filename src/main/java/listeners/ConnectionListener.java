package listeners;

/**
 * Receives the user name and password entered in RemoteClient.showUserPasswordDialog.
 */
public interface ConnectionListener {
    void onCredentialsEntered(String user, String password);
}
