/*
 * Loads all users from the database into a list that is handed to UserManagementAdapter. The
 * fragment serves both as the adapter's action listener and as the edit dialog's result listener.
 * editedPosition carries which row is being edited from the add button or onUserEdit to
 * onUserSaved. Every toggle, removal, addition and change sends an Event.UserChanged broadcast
 * carrying the username.
 */
package net.garnovan.android.sshserver.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.automation.UserEditDialog;
import app.broadcast.BroadcastManager;
import app.data.AppDatabase;
import app.listener.UserEditListener;
import app.model.User;
import app.ui.UserManagementAdapter;
import net.garnovan.android.sshserver.R;
import ui.fragments.BaseFragment;

/**
 * The users page: the list, its drag and swipe, and the add button. Every change is told to the
 * running server.
 */
public class UsersFragment extends BaseFragment implements UserManagementAdapter.UserActionListener, UserEditListener {

    /**
     * Handed to the adapter; refilled from the database each time the view is created.
     */
    private final List<User> users = new ArrayList<>();
    private UserManagementAdapter adapter;
    /**
     * -1 means the dialog adds a new user; 0 or more is the row being edited.
     */
    private int editedPosition = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_users, container, false);
        // Clearing first keeps a recreated view from doubling the list, because the fragment
        // instance keeps this field.
        users.clear();
        users.addAll(AppDatabase.getInstance().getUsers());
        adapter = new UserManagementAdapter(activity, users, this);
        RecyclerView list = view.findViewById(R.id.recycler_view_users);
        list.setLayoutManager(new MatchWidthLayoutManager());
        list.setAdapter(adapter);
        new ItemTouchHelper(new UserManagementAdapter.UserSwipeCallback(adapter)).attachToRecyclerView(list);
        view.findViewById(R.id.button_add_user).setOnClickListener(v -> {
            // Reset so that a save after an earlier edit is not taken as that edit.
            editedPosition = -1;
            UserEditDialog.newInstance(this, null).show(getChildFragmentManager(), UserEditDialog.class.getName());
        });
        return view;
    }

    /**
     * Tells the running server; it ignores the event while stopped and reads the users on start.
     */
    private void notifyServer(String event, User user) {
        // The action is always Event.UserChanged. The extra's key says what happened and its value
        // is the username.
        BroadcastManager.getInstance(requireContext()).send(new Intent("Event.UserChanged").putExtra(event, user.getUsername()));
    }

    @Override
    public void onUserToggled(User user) {
        notifyServer("Event.UserActivationChanged", user);
    }

    @Override
    public void onUserEdit(User user, int position) {
        editedPosition = position;
        UserEditDialog.newInstance(this, user).show(getChildFragmentManager(), UserEditDialog.class.getName());
    }

    @Override
    public void onUserRemoved(User user) {
        notifyServer("Event.UserRemoved", user);
    }

    @Override
    public void onUserSaved(User user) {
        // A new user is appended to the adapter, written with updateUser and announced. An edit
        // replaces the adapter row at editedPosition and is announced as a change.
        if (editedPosition < 0) {
            adapter.addUser(user);
            AppDatabase.getInstance().updateUser(user);
            notifyServer("Event.UserAdded", user);
        } else {
            adapter.updateUser(editedPosition, user);
            notifyServer("Event.UserChanged", user);
        }
    }
}
