/*
 * Builds a one-button alert from the fragment's arguments. The host becomes the title, and both
 * the host and the port fill a formatted string resource.
 */
package dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import net.garnovan.android.sshserver.R;

/**
 * Shows how to reach the server at the host and port given in its arguments (HOST, PORT).
 */
public class HostInfoDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws if the fragment was created without arguments; a missing PORT
        // reads as 0 and a missing HOST as null.
        String host = requireArguments().getString("HOST");
        int port = requireArguments().getInt("PORT");
        return new MaterialAlertDialogBuilder(requireContext())
                .setTitle(host)
                .setMessage(getString(R.string.host_info_message, host, port))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
