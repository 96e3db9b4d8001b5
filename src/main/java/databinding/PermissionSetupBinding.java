/*
 * Inflates the permission setup layout and finds its list and its two buttons once, so callers use
 * fields instead of lookups.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import net.garnovan.android.sshserver.R;

/**
 * The views of the permission setup layout.
 */
public final class PermissionSetupBinding {
    private final View root;
    public final RecyclerView recyclerView;
    public final Button requestButton;
    public final Button closeButton;

    private PermissionSetupBinding(View root) {
        this.root = root;
        // Field names differ from the ids: recyclerView is bound to permission_list.
        recyclerView = root.findViewById(R.id.permission_list);
        requestButton = root.findViewById(R.id.permission_request_button);
        closeButton = root.findViewById(R.id.permission_close_button);
    }

    public static PermissionSetupBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // When attachToParent is true, the parent is returned and the views are searched for in
        // the parent.
        return new PermissionSetupBinding(inflater.inflate(R.layout.permission_setup, parent, attachToParent));
    }

    public View getRoot() {
        return root;
    }
}
