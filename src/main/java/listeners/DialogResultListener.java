package listeners;

/**
 * Host of the yes/no dialogs (YesNoDialogFragment calls onDialogResult with the dialog id on Yes)
 * and of the credentials dialog (RemoteClient.showUserPasswordDialog needs this type).
 */
public interface DialogResultListener extends ConnectionListener {
    default void onDialogResult(String id) {
    }
}
