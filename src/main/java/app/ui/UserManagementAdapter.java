/*
 * Shows user accounts as editable cards and keeps stored users in step with the screen. Each bind
 * fills a card from a User, including a freshly built list of access paths. Toggling the enabled
 * switch, reordering by long-press drag and deleting by swipe or button all write through
 * AppDatabase and report to the host's UserActionListener. Drag and swipe gestures come in through
 * UserSwipeCallback, which calls the adapter as an OnUserActionListener. The master user can't be
 * moved or deleted; a user's priority is assigned on add and swapped on move.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;

import java.io.File;
import java.util.Collections;
import java.util.List;

import app.data.AppDatabase;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import app.listener.OnUserActionListener;
import app.model.AccessPath;
import app.model.User;
import app.util.PersistentUriStore;

import net.garnovan.android.sshserver.R;

public class UserManagementAdapter extends RecyclerView.Adapter<UserManagementAdapter.UserViewHolder> implements OnUserActionListener {

    private Context context;
    private List<User> users;
    private final LayoutInflater inflater;
    /**
     * Host callbacks for toggles, edit requests and removals; each call site checks it for null
     * first.
     */
    private UserActionListener listener;

    /**
     * Toggles and removals reach the host after the adapter has already written the database,
     * while an edit request only passes the user and its row position.
     */
    public interface UserActionListener {
        void onUserToggled(User user);
        void onUserEdit(User user, int position);
        void onUserRemoved(User user);
    }

    public UserManagementAdapter(Context context, List<User> users, UserActionListener listener) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.users = users;
        this.listener = listener;
    }

    /**
     * Runs from the delete dialog's positive button with the position captured when the delete was
     * requested. The user is read before the list removal, deleted from the database and reported
     * to the listener while still in the list. It is then removed from the list, together with its
     * persisted access URI stored under a key built from the username. notifyItemRemoved comes
     * last, so the view animates the list's final state.
     */
    private void onDeleteConfirmed(int position, DialogInterface dialogInterface, int i) {
        User user = users.get(position);
        AppDatabase.getInstance().deleteUser(user);
        if (listener != null) {
            listener.onUserRemoved(user);
        }
        users.remove(position);
        PersistentUriStore.remove(context, "Pref.UserAccessUri_" + user.getUsername());
        notifyItemRemoved(position);
    }

    /**
     * Rebinding the row brings back a card that a swipe moved off screen, since the list itself
     * did not change.
     */
    private void onDeleteCancelled(int position, DialogInterface dialogInterface, int i) {
        notifyItemChanged(position);
    }

    private void bindAccessPaths(UserViewHolder holder, User user) {
        // The section is hidden for a user with no paths. The wrapper is cleared because a reused
        // holder still holds the previous user's path views.
        holder.accessPathsGroup.setVisibility(user.getAccessPaths().isEmpty() ? View.GONE : View.VISIBLE);
        holder.accessPathsWrapper.removeAllViews();
        for (AccessPath path : user.getAccessPaths()) {
            View accessPath = this.inflater.inflate(R.layout.item_usrmgr_access_path,
                    holder.accessPathsWrapper, false);

            MaterialTextView pathText = accessPath.findViewById(R.id.item_usrmgr_access_path_path);
            pathText.setText(path.getPath());

            String alias = "";
            // An alias is shown only when the user has more than one path, and a blank alias falls
            // back to the path's last segment: a path /sdcard/Music with no alias shows Music.
            // With a single path, the empty string is formatted instead.
            if (user.getAccessPaths().size() > 1) {
                alias = path.getAlias();
                if (TextUtils.isEmpty(alias)) {
                    alias = new File(path.getPath()).getName();
                }
            }
            alias = context.getString(R.string.format_alias, alias);
            MaterialTextView aliasText = accessPath.findViewById(R.id.item_usrmgr_access_path_alias_value);
            aliasText.setText(alias);

            MaterialCheckBox checkBox = accessPath.findViewById(R.id.item_usrmgr_access_path_writable);
            // No listener is attached to this checkbox here, so ticking it changes nothing in this
            // adapter.
            checkBox.setChecked(path.isWritable());

            holder.accessPathsWrapper.addView(accessPath);
        }
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Prevent master from being moved
        if (users.get(fromPosition).isMaster() || users.get(toPosition).isMaster()) {
            return;
        }
        // Example: dragging row 2 over row 3 swaps those entries and notifyItemMoved(2, 3)
        // animates it. A drag that touches the master's row at either end returns before any
        // change.
        Collections.swap(users, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);

        // Swap priority of both users
        User.swapPriority(users.get(fromPosition), users.get(toPosition));
        // Both users, now at their swapped positions, are saved so the stored priorities match the
        // new order.
        AppDatabase.getInstance().updateUser(users.get(fromPosition));
        AppDatabase.getInstance().updateUser(users.get(toPosition));
    }

    @Override
    public void confirmDelete(int i) {
        // Prevent delete of master and only allow revert of swipe.
        if (users.get(i).isMaster()) {
            // Rebinding every row restores the master's swiped card without showing a dialog.
            notifyDataSetChanged();
            return;
        }

        Drawable icon = ContextCompat.getDrawable(context, R.drawable.ic_warning_black_36dp);
        if (null != icon) {
            // The warning icon is tinted red; SRC_IN keeps only the icon's shape and paints it in
            // that color.
            icon.setColorFilter(ContextCompat.getColor(context, R.color.red_800), PorterDuff.Mode.SRC_IN);
        }

        // Back presses and outside taps don't dismiss this dialog, so the row ends up either
        // removed by the positive button or rebound by the negative one.
        new MaterialAlertDialogBuilder(context)
                .setTitle(context.getString(R.string.confirm_title_delete_user))
                .setMessage(String.format(context.getString(R.string.confirm_msg_delete_user),
                        users.get(i).getFullName()))
                .setIcon(icon)
                .setPositiveButton(android.R.string.yes,
                        (dialogInterface, i1) -> onDeleteConfirmed(i, dialogInterface, i1))
                .setNegativeButton(android.R.string.no,
                        (dialogInterface, i1) -> onDeleteCancelled(i, dialogInterface, i1))
                .setCancelable(false)
                .show();
    }

    /**
     * Connects ItemTouchHelper gestures to an OnUserActionListener: long-press drags report moves,
     * and horizontal swipes request deletion.
     */
    public static class UserSwipeCallback extends ItemTouchHelper.Callback {

        private final OnUserActionListener listener;

        public UserSwipeCallback(OnUserActionListener listener) {
            this.listener = listener;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView,
                              RecyclerView.ViewHolder viewHolder,
                              RecyclerView.ViewHolder target) {
            // Passes both holders' current adapter positions; the listener decides whether the
            // move happens.
            listener.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
            // The swiped row stays off screen until the dialog's answer rebinds or removes it.
            listener.confirmDelete(viewHolder.getAdapterPosition());
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // Dragging is allowed up and down, and swiping toward either the start edge or the end
            // edge.
            return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                    ItemTouchHelper.START | ItemTouchHelper.END);
        }

    }

    @Override
    public int getItemCount() {
        // The amount of items available, this will also be presented in the list as items
        return this.users.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void addUser(User user) {
        // Set index for priority.
        if (this.users.size() > 0) {
            // The new user gets the last row's priority plus one, or 0 in an empty list; if the
            // last user has priority 4, the new one gets 5. The user is not saved here.
            user.setPriority(this.users.get(this.users.size() - 1).getPriority() + 1);
        } else {
            user.setPriority(0);
        }
        this.users.add(user);
        notifyItemInserted(this.users.size() - 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBindViewHolder(@NonNull UserViewHolder holder, int position) {
        final User user = this.users.get(position);
        holder.nameText.setText(user.getFullName());
        // setChecked fires the holder's checked listener when the state changes. That listener
        // finds the user already in this state, so binding saves and notifies nothing.
        holder.enabledSwitch.setChecked(user.isEnabled());
        holder.usernameText.setText(user.getUsername());
        holder.passwordField.setText(user.getPassword());
        holder.notificationText.setText(user.isNotificationEnabled() ? R.string.active : R.string.inactive);
        holder.emailText.setText(user.getEmail());
        holder.hiddenFilesSwitch.setChecked(user.isShowHiddenFiles());
        // Hide password field and delete button for master user
        holder.rootView.findViewById(R.id.group_user_management_password)
                .setVisibility(user.isMaster() ? View.GONE : View.VISIBLE);
        holder.deleteButton.setVisibility(user.isMaster() ? View.GONE : View.VISIBLE);
        bindAccessPaths(holder, user);
    }

    @NonNull
    @Override
    public UserViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = this.inflater.inflate(R.layout.adapter_user_mgr,
                parent, false);
        // The anonymous listener resolves every holder event through the adapter's current list by
        // position, so events follow drags and removals.
        return new UserViewHolder(itemView, new UserViewHolder.UserViewHolderListener() {

            @Override
            public void onUserEnabledChanged(int position, boolean enabled) {
                User user = users.get(position);
                if (user.isEnabled() == enabled) {
                    return;
                }
                // A real change updates the user in memory, writes it to the database and then
                // tells the host.
                user.setEnabled(enabled);
                AppDatabase.getInstance().updateUser(user);
                if (listener != null) {
                    listener.onUserToggled(user);
                }
            }

            @Override
            public void onDeleteRequested(int position) {
                confirmDelete(position);
            }

            @Override
            public void onEditRequested(int position) {
                User user = users.get(position);
                // A null user or a missing host listener makes the edit button do nothing.
                if (user != null && listener != null) {
                    listener.onUserEdit(user, position);
                }
            }

        });
    }

    /**
     * Replaces the user at the given position and rebinds only that row; for example, the caller
     * can pass the position it got from onUserEdit.
     */
    public void updateUser(int position, User user) {
        users.set(position, user);
        notifyItemChanged(position);
    }

    static class UserViewHolder extends RecyclerView.ViewHolder {

        /**
         * Lets the holder report clicks and switch changes as adapter positions without holding a
         * reference to the adapter or its list.
         */
        interface UserViewHolderListener {
            void onUserEnabledChanged(int position, boolean enabled);
            void onEditRequested(int position);
            void onDeleteRequested(int position);
        }

        private View rootView;
        private SwitchMaterial enabledSwitch;
        private MaterialTextView nameText;
        private MaterialTextView usernameText;
        private TextInputEditText passwordField;
        private MaterialTextView notificationText;
        private MaterialTextView emailText;
        private SwitchMaterial hiddenFilesSwitch;
        private View accessPathsGroup;
        private ViewGroup accessPathsWrapper;
        private FloatingActionButton deleteButton;

        UserViewHolder(View itemView, UserViewHolderListener listener) {
            super(itemView);
            this.rootView = itemView;
            this.enabledSwitch = itemView.findViewById(R.id.switch_user_manager);
            this.nameText = itemView.findViewById(R.id.text_view_user_manager_name);
            this.usernameText = itemView.findViewById(R.id.text_view_user_management_username);
            this.passwordField = itemView.findViewById(R.id.edit_text_user_management_password);
            this.notificationText = itemView.findViewById(R.id.text_view_user_management_notification);
            this.emailText = itemView.findViewById(R.id.text_view_user_management_email);
            this.hiddenFilesSwitch = itemView.findViewById(R.id.switch_user_management_hidden_files);
            this.accessPathsGroup = itemView.findViewById(R.id.group_user_management_access_paths);
            this.accessPathsWrapper = itemView.findViewById(R.id.group_user_management_access_path_wrapper);
            // Removes the extra top and bottom font padding around the password text.
            this.passwordField.setIncludeFontPadding(false);
            FloatingActionButton editButton = itemView.findViewById(R.id.button_user_management_edit);
            editButton.setOnClickListener(view -> onEditClicked(listener, view));
            this.deleteButton = itemView.findViewById(R.id.button_user_management_delete);
            deleteButton.setOnClickListener(view -> onDeleteClicked(listener, view));
            this.enabledSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                    onEnabledChanged(listener, buttonView, isChecked));
        }

        /**
         * The position is read when the button is clicked, not when the row was bound, so it
         * matches the row's place after any drags.
         */
        private void onEditClicked(UserViewHolderListener listener, View view) {
            listener.onEditRequested(getAdapterPosition());
        }

        private void onDeleteClicked(UserViewHolderListener listener, View view) {
            listener.onDeleteRequested(getAdapterPosition());
        }

        private void onEnabledChanged(UserViewHolderListener listener, CompoundButton compoundButton, boolean checked) {
            listener.onUserEnabledChanged(getAdapterPosition(), checked);
        }

    }

}
