/*
 * Shows a dialog for creating or editing a server user, covering the name, password, notification
 * email, feature switches, shared folders and SSH public keys. newInstance chooses the user, and
 * onCreateView fills the form and wires it up. The folder and key pickers then feed
 * showAccessPaths and showPublicKeys, which redraw their lists from state. Access paths are
 * changed directly on the user object. Keys are staged in pendingPublicKeys and are copied into
 * the user only by onSaveClicked, which validates the form, stores the user through AppDatabase
 * and notifies the listener. Key files left without a reference are deleted either on save or in
 * onDestroyView.
 */
package app.automation;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textview.MaterialTextView;

import app.storage.AppUtils;

import app.dialog.BaseDialogFragment;

import app.dialog.FilePickerDialogFragment;

import app.filepicker.model.PathType;

import app.filepicker.model.SelectionMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.listener.UserEditListener;

import app.model.AccessPath;

import net.garnovan.android.sshserver.R;

import app.util.PersistentUriStore;

import app.util.AndroidVersion;

import util.DeviceUtils;

import app.util.FileUtils;

import app.ssh.KeyParser;

import app.model.PublicKey;

import app.model.User;

import app.data.AppDatabase;

public class UserEditDialog extends BaseDialogFragment {

    private EditText fullNameInput;
    private EditText usernameInput;
    private EditText passwordInput;
    private MaterialCheckBox notifyCheckBox;
    private EditText emailInput;
    private SwitchMaterial hiddenFilesSwitch;
    private SwitchMaterial disablePasswordAuthSwitch;
    private SwitchMaterial disableShellSwitch;
    private ViewGroup accessPathsHeader;
    private ViewGroup accessPathsWrapper;
    private ViewGroup publicKeysWrapper;
    private MaterialTextView warningText;

    private UserEditListener listener;
    private User user;
    /**
     * True when newInstance got a null user. It decides the toolbar title, whether the username
     * field is editable and checked for duplicates, and whether the user is added or updated on
     * save.
     */
    private boolean isCreating;
    /**
     * Used by applyAlias with matches(), so the whole alias must consist of characters outside the
     * class. The class excludes backslash, slash, colon, star, question mark, double quote, angle
     * brackets and pipe.
     */
    private final Pattern invalidNamePattern = Pattern.compile("^*[^\\\\/:*?\"<>|]*$");
    /**
     * Registered in onCreateView with the GetMultipleContents contract, and its results go to
     * onUrisPicked.
     */
    private ActivityResultLauncher<String> openDocumentLauncher;
    /**
     * Working copy of the user's keys plus any keys imported in this dialog. The user's own list
     * is replaced from it only on save, so comparing the two lists shows which key files are new
     * and which were removed.
     */
    private final List<PublicKey> pendingPublicKeys = new ArrayList<>();

    /**
     * A null user gets a fresh User. Otherwise the user is looked up again in AppDatabase by
     * username, and a failed lookup leaves user null, which onCreateView reports with an error
     * dialog. Listener and user are passed through fields rather than fragment arguments.
     */
    public static UserEditDialog newInstance(UserEditListener listener, User _user) {
        UserEditDialog fragment = new UserEditDialog();
        fragment.setStyle(DialogFragment.STYLE_NO_TITLE, fragment.getTheme());
        fragment.isCreating = _user == null;
        if (fragment.isCreating) {
            fragment.user = new User();
        } else {
            fragment.user = AppDatabase.getInstance().getUserByName(_user.getUsername());
        }
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_user_editing, container, false);

        MaterialToolbar toolbar = view.findViewById(R.id.toolbar_user_editing);
        toolbar.setNavigationOnClickListener(this::dismissDialog);
        toolbar.setTitle(getString(isCreating ? R.string.useredit_title_create : R.string.useredit_title_edit));

        // Without a user, only the toolbar is wired and an error dialog offers to close. The form
        // fields stay unset and the save listener is never attached.
        if (user == null) {
            new MaterialAlertDialogBuilder(activity)
                    .setTitle(R.string.error)
                    .setMessage(R.string.msg_dialog_user_error)
                    .setPositiveButton(android.R.string.ok, this::dismissErrorDialog)
                    .setCancelable(false)
                    .show();
            return view;
        }

        toolbar.setOnMenuItemClickListener(this::onSaveClicked);
        fullNameInput = view.findViewById(R.id.edit_text_user_editing_full_name);
        usernameInput = view.findViewById(R.id.edit_text_user_editing_username);
        passwordInput = view.findViewById(R.id.edit_text_user_editing_password);
        notifyCheckBox = view.findViewById(R.id.checkbox_user_editing_notification);
        emailInput = view.findViewById(R.id.edit_text_user_editing_email);
        hiddenFilesSwitch = view.findViewById(R.id.switch_user_editing_hidden_files);
        disablePasswordAuthSwitch = view.findViewById(R.id.switch_user_editing_disable_password_auth);
        disableShellSwitch = view.findViewById(R.id.switch_user_editing_disable_shell);
        accessPathsHeader = view.findViewById(R.id.group_user_editing_access_paths_header);
        accessPathsWrapper = view.findViewById(R.id.group_user_editing_access_paths_wrapper);
        publicKeysWrapper = view.findViewById(R.id.group_user_editing_public_keys_wrapper);
        warningText = view.findViewById(R.id.text_view_user_editing_warning);
        View emailFieldWrapper = view.findViewById(R.id.text_input_layout_user_editing_email);

        // When editing, the username field is locked, matching onSaveClicked, which writes the
        // username only when creating. The email field starts visible only if notifications were
        // already on.
        if (!isCreating) {
            usernameInput.setEnabled(false);
            usernameInput.setText(user.getUsername());
            passwordInput.setText(user.getPassword());
            fullNameInput.setText(user.getFullName());
            notifyCheckBox.setChecked(user.isNotificationEnabled());
            emailFieldWrapper.setVisibility(user.isNotificationEnabled() ? View.VISIBLE : View.GONE);
            emailInput.setText(user.getEmail());
            hiddenFilesSwitch.setChecked(user.isShowHiddenFiles());
            disablePasswordAuthSwitch.setChecked(user.isPasswordAuthDisabled());
            disableShellSwitch.setChecked(user.isShellDisabled());
        }

        // Anonymous users keep only folders, the hidden-files switch and the shell switch.
        // Password, notification, email, keys and the password-auth switch are hidden, and
        // validateInput skips every check for such users.
        if (user.isAnonymous()) {
            fullNameInput.setEnabled(false);
            usernameInput.setEnabled(false);
            view.findViewById(R.id.text_input_layout_user_editing_password).setVisibility(View.GONE);
            view.findViewById(R.id.group_user_editing_notification).setVisibility(View.GONE);
            emailFieldWrapper.setVisibility(View.GONE);
            view.findViewById(R.id.group_user_editing_public_keys_label).setVisibility(View.GONE);
            publicKeysWrapper.setVisibility(View.GONE);
            view.findViewById(R.id.label_user_editing_disable_password_auth).setVisibility(View.GONE);
            disablePasswordAuthSwitch.setVisibility(View.GONE);
        }

        // Checking the box shows the email field and unchecking hides it. The typed email is kept
        // and saved either way.
        notifyCheckBox.setOnCheckedChangeListener((cb, isChecked) -> toggleViewVisibility(emailFieldWrapper, cb, isChecked));

        Intent openDocumentIntent = AppUtils.createOpenDocumentTreeIntent(requireContext());
        // With all-files access granted, the built-in picker is used instead of SAF
        boolean useLegacyPicker = AndroidVersion.isAtLeast(Build.VERSION_CODES.R)
                && new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION).resolveActivity(activity.getPackageManager()) != null
                && Environment.isExternalStorageManager();
        MaterialTextView textViewSAFNotSupported = view.findViewById(R.id.text_view_saf_not_supported);
        // The hint that SAF is unsupported stays visible only when there is neither an
        // open-document-tree intent nor the legacy picker.
        if (openDocumentIntent != null || useLegacyPicker) {
            textViewSAFNotSupported.setVisibility(View.GONE);
        }

        // Both add buttons receive the same useLegacyPicker flag and intent, so folders and keys
        // are chosen through the same kind of picker.
        view.findViewById(R.id.button_user_editing_add_access_path).setOnClickListener(v -> onAddAccessPathClicked(useLegacyPicker, openDocumentIntent, v));
        view.findViewById(R.id.image_button_add_access_path_app_dir).setOnClickListener(v -> addAppDirectories(view, v));

        openDocumentLauncher = registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), this::onUrisPicked);
        view.findViewById(R.id.button_user_editing_add_public_keys).setOnClickListener(v -> onAddPublicKeyClicked(useLegacyPicker, openDocumentIntent, v));

        // Both help buttons appear only on Android TV and open the same help text.
        int[] tvHelpId = {R.id.button_user_editing_public_keys_help_android_tv,
                R.id.button_user_editing_access_paths_help_android_tv};
        for (int i : tvHelpId) {
            View btnTV = view.findViewById(i);
            btnTV.setVisibility(DeviceUtils.isAndroidTv(requireContext()) ? View.VISIBLE : View.GONE);
            btnTV.setOnClickListener(this::showAccessPathTvHelp);
        }

        view.findViewById(R.id.iv_public_key_info).setOnClickListener(this::showPublicKeyHelp);

        // Access paths are drawn from the user directly. Keys are first copied into new PublicKey
        // objects holding only type, path and comment, so removals in the dialog leave
        // user.getPublicKeys() untouched until onSaveClicked, which also sets the user id.
        showAccessPaths();
        for (PublicKey k : user.getPublicKeys()) {
            pendingPublicKeys.add(new PublicKey(k.getType(), k.getPath(), k.getComment()));
        }
        showPublicKeys();

        return view;
    }

    /**
     * After a save both lists hold the same paths, so nothing is deleted. After a cancel, files
     * imported in this session are absent from the saved list and are removed. A saved key removed
     * without saving keeps its file, because the user still lists it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Delete keys in current key folder but not in user's key list
        for (PublicKey k : pendingPublicKeys) {
            boolean exist = false;
            for (PublicKey k2 : user.getPublicKeys()) {
                if (k2.getPath().equals(k.getPath())) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                File publicKeyFile = new File(k.getPath());
                publicKeyFile.delete();
            }
        }
    }

    private void dismissDialog(View v) {
        dismissAllowingStateLoss();
    }

    /**
     * The alert closes itself when its button is pressed; this also closes the editor behind it
     * through the inherited dialog field.
     */
    private void dismissErrorDialog(DialogInterface dialogInterface, int which) {
        dialog.dismiss();
    }

    /**
     * The built-in folder picker allows several folders at once and hands them to
     * onDirectoriesPicked.
     */
    private void pickDirectory() {
        FilePickerDialogFragment folderPickerDialog = FilePickerDialogFragment.newInstance(
                getString(R.string.select_folder),
                SelectionMode.MULTIPLE, PathType.DIR,
                this::onDirectoriesPicked,
                true
        );
        folderPickerDialog.setHighlightColor(R.color.color_primary);
        folderPickerDialog.show(childFragmentManager, FilePickerDialogFragment.class.getName());
    }

    /**
     * The built-in file picker allows several files at once and hands them to onFilesPicked, which
     * imports them as keys.
     */
    private void pickFiles() {
        FilePickerDialogFragment filePickerDialog = FilePickerDialogFragment.newInstance(
                getString(R.string.select_files),
                SelectionMode.MULTIPLE, PathType.FILE,
                this::onFilesPicked,
                true
        );
        filePickerDialog.setHighlightColor(R.color.color_primary);
        filePickerDialog.show(childFragmentManager, FilePickerDialogFragment.class.getName());
    }

    /**
     * Orders by alias when both aliases are set, so "data" comes before "music". Any pair where
     * either alias is null counts as equal.
     */
    private static int compareByAlias(AccessPath path1, AccessPath path2) {
        if (path1.getAlias() != null && path2.getAlias() != null) {
            return path1.getAlias().compareTo(path2.getAlias());
        } else {
            return 0;
        }
    }

    /**
     * Matches on the path string alone, unlike the List.contains calls in the callers, which rely
     * on AccessPath equality.
     */
    private boolean hasPath(List<AccessPath> paths, String targetPath) {
        for (AccessPath path : paths) {
            if (path.getPath().equals(targetPath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefills the current alias. OK passes the text to applyAlias, and cancel leaves the path
     * unchanged.
     */
    private void showAliasDialog(List<AccessPath> currentPaths, AccessPath path) {
        String initialName = path.getAlias();
        EditText editText = new EditText(activity);
        editText.setText(initialName);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.app_name)
                .setMessage(getString(R.string.msg_alias_for, path.getPath()))
                .setView(editText)
                .setPositiveButton(android.R.string.ok, (d, w) -> applyAlias(editText, path, currentPaths, initialName, d, w))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The trimmed alias must be non-empty and pass invalidNamePattern. It is set on the path first
     * so hasDuplicateName can compare it, then reverted on a clash. For example, renaming "music"
     * to "photos" while another path already uses "photos" restores "music". Any error reopens the
     * alias dialog after OK so the user can retry. Success redraws the list, which also re-sorts
     * it.
     */
    private void applyAlias(EditText editText, AccessPath path, List<AccessPath> currentPaths, String initialName, DialogInterface d, int w) {
        // Validate alias
        String alias = editText.getText().toString().trim();
        Matcher matcher = invalidNamePattern.matcher(alias);
        int errorMessage = -1;
        if (TextUtils.isEmpty(alias) || !matcher.matches()) {
            errorMessage = R.string.msg_err_invalid_alias;
        } else {
            path.setAlias(alias);
            // Check if using this alias will lead to duplicate names
            if (hasDuplicateName(currentPaths, path)) {
                path.setAlias(initialName);
                errorMessage = R.string.msg_err_alias_has_duplicated_name;
            }
        }

        // -1 marks success, since every failing branch assigns a string resource id.
        if (errorMessage == -1) {
            showAccessPaths();
        } else {
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.error)
                    .setMessage(errorMessage)
                    .setPositiveButton(android.R.string.ok, (dialogInterface, which) -> {
                        showAliasDialog(currentPaths, path);
                    })
                    .show();
        }
    }

    /**
     * Compares by reference, so the path being checked is skipped even when it is already in the
     * list, as it is during alias edits. Null aliases never count as duplicates.
     */
    private boolean hasDuplicateName(List<AccessPath> paths, AccessPath thisPath) {
        for (AccessPath p : paths) {
            if (p != thisPath) {
                if (p.getAlias() != null && p.getAlias().equals(thisPath.getAlias())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A missing alias defaults to the folder name. Suffixes are then tried from -1 upward, always
     * built from that base alias. Example: with "Download" and "Download-1" taken, a new
     * "Download" tries "Download-1", which clashes, and settles on "Download-2".
     */
    private void ensureUniqueName(List<AccessPath> paths, AccessPath path) {
        String alias = path.getAlias();
        if (alias == null) {
            alias = new File(path.getPath()).getName();
            path.setAlias(alias);
        }
        int counter = 1;
        while (hasDuplicateName(paths, path)) {
            path.setAlias(alias + "-" + counter++);
        }
    }

    /**
     * Checks run in order and stop at the first failure, which sets warningText and focuses the
     * field; the caller makes the warning visible. A username may use letters, digits, underscore,
     * hyphen, @ and dot, so "john.doe@host" passes and "john doe" fails. Duplicate usernames are
     * checked only when creating. A password must be non-empty and contain no space character. The
     * email is checked only when notifications are on.
     */
    private boolean validateInput() {
        if (user.isAnonymous()) {
            return true;
        }
        if (fullNameInput.getText().toString().trim().isEmpty()) {
            warningText.setText(R.string.useredit_warn_name_empty);
            fullNameInput.requestFocus();
            return false;
        }
        String username = usernameInput.getText().toString().trim();
        if (username.isEmpty()) {
            warningText.setText(R.string.useredit_warn_username_empty);
            usernameInput.requestFocus();
            return false;
        }
        if (!username.matches("^[a-zA-Z\\d_\\-@.]+$")) {
            warningText.setText(R.string.useredit_warn_username_incorrect);
            usernameInput.requestFocus();
            return false;
        }
        if (isCreating && AppDatabase.getInstance().isUsernameExisted(username)) {
            warningText.setText(R.string.useredit_warn_username_existed);
            usernameInput.requestFocus();
            return false;
        }
        String password = passwordInput.getText().toString();
        if (password.isEmpty()) {
            warningText.setText(R.string.useredit_warn_password_empty);
            passwordInput.requestFocus();
            return false;
        }
        if (password.contains(" ")) {
            warningText.setText(R.string.useredit_warn_password_incorrect);
            passwordInput.requestFocus();
            return false;
        }
        if (notifyCheckBox.isChecked()) {
            String email = emailInput.getText().toString().trim();
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                warningText.setText(R.string.useredit_warn_email_incorrect);
                emailInput.requestFocus();
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true for every menu item, so the click is always consumed, but only action_done
     * saves. On a validation failure the dialog stays open with the warning shown.
     */
    private boolean onSaveClicked(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_done) {
            if (!validateInput()) {
                warningText.setVisibility(View.VISIBLE);
                return true;
            }
            user.setFullName(fullNameInput.getText().toString());
            user.setPassword(passwordInput.getText().toString());
            user.setNotificationEnabled(notifyCheckBox.isChecked());
            // The email is stored even when notifications are off, so its text is kept for when
            // they are turned on again.
            user.setEmail(emailInput.getText().toString().trim());
            user.setShowHiddenFiles(hiddenFilesSwitch.isChecked());
            user.setPasswordAuthDisabled(disablePasswordAuthSwitch.isChecked());
            user.setShellDisabled(disableShellSwitch.isChecked());
            if (isCreating) {
                user.setUsername(usernameInput.getText().toString().trim());
                user.setEnabled(true);
            }
            // Saved keys removed in this dialog lose their files only now. onPublicKeyDeleted
            // spares files that the saved user still refers to.
            for (PublicKey k : user.getPublicKeys()) {
                boolean exist = false;
                for (PublicKey k2 : pendingPublicKeys) {
                    if (k.getPath().equals(k2.getPath())) {
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    File publicKeyFile = new File(k.getPath());
                    publicKeyFile.delete();
                }
            }
            // The user's list is rebuilt from the staged keys, and each key is stamped with the
            // user's id. When creating, that id is read before addUser runs.
            user.getPublicKeys().clear();
            for (PublicKey k : pendingPublicKeys) {
                k.setUserId(user.getId());
                user.getPublicKeys().add(k);
            }
            if (isCreating) {
                AppDatabase.getInstance().addUser(user);
            } else {
                AppDatabase.getInstance().updateUser(user);
            }
            if (listener != null) {
                listener.onUserSaved(user);
            }
            dialog.dismiss();
        }
        return true;
    }

    private static void toggleViewVisibility(View v, CompoundButton cb, boolean isChecked) {
        v.setVisibility(isChecked ? View.VISIBLE : View.GONE);
    }

    /**
     * When the legacy picker is forced, or below API 21, the built-in picker opens directly. When
     * SAF is allowed but no tree intent exists, a toast explains and the built-in picker opens
     * instead. Request code 100 is the one onActivityResult checks.
     */
    private void onAddAccessPathClicked(boolean _forceNoUsingAndroidDocUri, Intent intent, View view) {
        boolean doAdd = false;
        if (AndroidVersion.isAtLeast(21) && _forceNoUsingAndroidDocUri == false) {
            doAdd = true;
            if (intent != null) {
                startActivityForResult(intent, 100);
            } else {
                showMessageResWithDuration(R.string.msg_saf_not_supported, Toast.LENGTH_LONG);
                doAdd = false;
            }
        }
        if (!doAdd) {
            pickDirectory();
        }
    }

    private static void closeDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    /**
     * From KitKat on, there is one app-specific external folder per storage volume, and null
     * entries for unavailable volumes are dropped. If none remain, a dialog says so. Each folder
     * takes its own name as alias and ensureUniqueName resolves clashes, so two volumes whose
     * folders are both named "files" end up as "files" and "files-1".
     */
    private void addAppDirectories(View view, View v) {
        List<String> errorList = new ArrayList<>();

        File[] externalFilesDirs;
        if (AndroidVersion.isAtLeast(Build.VERSION_CODES.KITKAT)) {
            externalFilesDirs = view.getContext().getExternalFilesDirs(null);
        } else {
            externalFilesDirs = new File[]{view.getContext().getExternalFilesDir(null)};
        }
        List<File> appDirs = new ArrayList<>();
        if (externalFilesDirs != null) {
            for (File f : externalFilesDirs) {
                if (f != null) {
                    appDirs.add(f);
                }
            }
        }
        if (appDirs.isEmpty()) {
            buildOneButtonDialogRes(R.string.app_name, R.string.msg_add_access_path_app_dirs_not_available, UserEditDialog::closeDialog);
            return;
        }

        for (File dir : appDirs) {
            String generatedUniqueName = "Pref.UserAccessUri_" + System.currentTimeMillis();
            String dirPath = dir.getPath();
            String alias = dir.getName();
            AccessPath accessPath = new AccessPath(dirPath, alias, generatedUniqueName, !user.isAnonymous());

            // A path already in the list by contains is skipped silently. One with the same path
            // string but not equal is reported as a duplicate.
            if (!user.getAccessPaths().contains(accessPath)) {
                if (hasPath(user.getAccessPaths(), dirPath)) {
                    errorList.add(getString(R.string.msg_err_access_path_has_duplicated_name, dirPath));
                } else {
                    ensureUniqueName(user.getAccessPaths(), accessPath);

                    // The generated name is stored with a null URI. The SAF branch of
                    // onActivityResult instead stores the picked tree URI under its name.
                    PersistentUriStore.putUri(getContext(), generatedUniqueName, null);

                    user.getAccessPaths().add(accessPath);
                }
            }
        }

        showAccessPaths();
        showErrors(errorList);
    }

    /**
     * URIs are passed to importKeys as plain Objects, and importKeys tells them apart from Files
     * by type.
     */
    private void onUrisPicked(List<Uri> uris) {
        importKeys(uris.toArray());
    }

    /**
     * Uses the same gating as onAddAccessPathClicked. The tree intent is only checked for
     * availability, while the launcher opens a multi-select content picker that accepts any MIME
     * type.
     */
    private void onAddPublicKeyClicked(boolean _forceNoUsingAndroidDocUri, Intent intent, View view) {
        boolean doAdd = false;
        if (AndroidVersion.isAtLeast(21) && _forceNoUsingAndroidDocUri == false) {
            doAdd = true;
            if (intent != null) {
                openDocumentLauncher.launch("*/*");
            } else {
                showMessageResWithDuration(R.string.msg_saf_not_supported, Toast.LENGTH_LONG);
                doAdd = false;
            }
        }
        if (!doAdd) {
            pickFiles();
        }
    }

    private static void closeHelpDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    /**
     * Shows the Android TV help text with a mouse icon.
     */
    private void showAccessPathTvHelp(View view) {
        buildOneButtonDialogRes(
                R.string.app_name,
                R.string.msg_add_access_path_help_android_tv,
                UserEditDialog::closeHelpDialog
        ).setIcon(R.drawable.ic_mouse_black_24dp);
    }

    private void showPublicKeyHelp(View view) {
        buildOneButtonDialogRes(
                R.string.app_name,
                R.string.public_key_ssh_copy_id_help,
                null
        );
    }

    /**
     * Applies the same add rules as addAppDirectories to folders chosen in the built-in picker. An
     * empty selection does nothing, including no redraw.
     */
    private void onDirectoriesPicked(List<File> files) {
        logger.debug("File picked");
        if (files.size() > 0) {
            List<String> errorList = new ArrayList<>();

            for (File dir : files) {
                String generatedUniqueName = "Pref.UserAccessUri_" + System.currentTimeMillis();
                String dirPath = dir.getPath();
                String alias = dir.getName();
                AccessPath accessPath = new AccessPath(dirPath, alias, generatedUniqueName, !user.isAnonymous());
                if (!user.getAccessPaths().contains(accessPath)) {
                    if (hasPath(user.getAccessPaths(), dirPath)) {
                        errorList.add(getString(R.string.msg_err_access_path_has_duplicated_name, dirPath));
                    } else {
                        ensureUniqueName(user.getAccessPaths(), accessPath);

                        PersistentUriStore.putUri(getContext(), generatedUniqueName, null);

                        user.getAccessPaths().add(accessPath);
                    }
                }
            }

            showAccessPaths();
            showErrors(errorList);
        }
    }

    /**
     * Chosen files go to importKeys as Files.
     */
    private void onFilesPicked(List<File> files) {
        logger.debug("Files picked");
        importKeys(files.toArray());
    }

    /**
     * Imports keys from content URIs and plain files alike. Each supported key is written to the
     * app files directory as username_time_index_n.key, for example "alice_<time>_2_0.key" for the
     * first key of the third item of a batch. The username comes from the input field, so it may be empty while a
     * user is being created. Errors are collected without duplicates and shown together after the
     * key list is redrawn.
     */
    private void importKeys(Object[] filesAndUris) {
        final ContentResolver contentResolver = requireContext().getContentResolver();

        final String time = AppUtils.timestampForFileName();
        final File dir = requireContext().getFilesDir();
        final List<String> errors = new ArrayList<>();
        final String username = usernameInput.getText().toString().trim();
        for (int i = 0; i < filesAndUris.length; i++) {
            InputStream is = null;
            try {
                // Content URIs are opened through the ContentResolver; any other item is cast to
                // File.
                if (filesAndUris[i] instanceof Uri) {
                    is = contentResolver.openInputStream((Uri) filesAndUris[i]);
                } else {
                    is = new FileInputStream((File) filesAndUris[i]);
                }
                // Each item is read into a fixed buffer, and the whole buffer is decoded with the
                // platform default charset before parsing.
                final byte[] buffer = new byte[8092];
                FileUtils.read(is, buffer);

                final int index = i;
                // index is copied into a final local so the anonymous callback can use it.
                // keyIndex lives in the callback, so it restarts at 0 for every item.
                KeyParser.parse(new String(buffer), new KeyParser.KeyParseCallback() {
                    private int keyIndex = 0;

                    @Override
                    public void onParsed(boolean supported, String type, byte[] keyBytes, String comment) {
                        // Supported keys are written out and staged. Unsupported types add one
                        // message per distinct type.
                        if (supported) {
                            ByteArrayInputStream bis = null;
                            try {
                                bis = new ByteArrayInputStream(keyBytes);
                                String keyFileName = username + "_" + time + "_" + index + "_" + keyIndex++ + ".key";
                                File keyFile = new File(dir, keyFileName);
                                FileUtils.copyToFile(bis, keyFile);
                                // The key is only staged, so the user's list is unchanged until
                                // save, and onDestroyView removes the file if the dialog is
                                // cancelled.
                                pendingPublicKeys.add(new PublicKey(type, keyFile.getAbsolutePath(), comment));
                            } finally {
                                FileUtils.closeQuietly(bis);
                            }
                        } else {
                            String message = getString(R.string.msg_error_public_key_not_supported_yet, type);
                            if (!errors.contains(message)) {
                                errors.add(message);
                            }
                        }
                    }

                    @Override
                    public void onFinish() {

                    }
                });
            } catch (Exception e) {
                // A failure opening, reading or parsing one item adds a single generic message,
                // and the loop moves on to the next item.
                String message = getString(R.string.msg_error_public_key_not_parsed);
                if (!errors.contains(message)) {
                    errors.add(message);
                }
            } finally {
                FileUtils.closeQuietly(is);
            }
        }
        // The list is redrawn before any errors are shown, so keys that did import appear behind
        // the error dialog.
        showPublicKeys();
        if (!errors.isEmpty()) {
            buildOneButtonDialog(R.string.app_name, String.join("\n", errors), null);
        }
    }

    /**
     * Rebuilds every row from pendingPublicKeys. Each row's delete handler captures its own key,
     * file and view.
     */
    private void showPublicKeys() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        publicKeysWrapper.removeAllViews();
        for (final PublicKey publicKey : pendingPublicKeys) {
            final File file = new File(publicKey.getPath());
            final View page = inflater.inflate(R.layout.item_user_public_key, publicKeysWrapper, false);
            ((TextView) page.findViewById(R.id.item_user_public_key_type)).setText(publicKey.getType());
            ((TextView) page.findViewById(R.id.item_user_public_key_comment)).setText(publicKey.getComment());
            page.findViewById(R.id.item_user_public_key_delete).setOnClickListener(view -> onPublicKeyDeleted(publicKey, file, page, view));
            publicKeysWrapper.addView(page);
        }
    }

    /**
     * The key leaves the staged list and its row at once. The file of a key the saved user still
     * lists is deleted later by onSaveClicked, if the dialog is saved. Any exception is logged and
     * not rethrown.
     */
    private void onPublicKeyDeleted(PublicKey publicKey, File file, View page, View v) {
        try {
            // Check if the saved user still refers to this key file
            boolean isSavedKey = false;
            for (PublicKey k2 : user.getPublicKeys()) {
                if (k2.getPath().equals(publicKey.getPath())) {
                    isSavedKey = true;
                    break;
                }
            }
            // Delete the key file only if it was imported in this dialog and not saved yet
            if (!isSavedKey) {
                file.delete();
            }
            pendingPublicKeys.remove(publicKey);
            publicKeysWrapper.removeView(page);
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Joins the messages with the line_separator string resource into a single error dialog. An
     * empty list shows nothing.
     */
    private void showErrors(List<String> errorList) {
        if (!errorList.isEmpty()) {
            StringBuilder errorStrBuilder = new StringBuilder();
            String separator = "";
            String newLine = getString(R.string.line_separator);
            for (String err : errorList) {
                errorStrBuilder.append(separator).append(err);
                separator = newLine;
            }
            buildOneButtonDialog(R.string.error, errorStrBuilder.toString(), null);
        }
    }

    /**
     * Sorts the user's own list in place by alias, so the stored order changes too. With more than
     * one path, each row shows its alias, or the folder name if it is empty, and the alias can be
     * edited. A single path shows a blank alias and no edit control. Each row is tagged with its
     * AccessPath for onAccessPathDeleted.
     */
    private void showAccessPaths() {
        Collections.sort(user.getAccessPaths(), (p1, p2) -> compareByAlias(p1, p2));

        LayoutInflater inflater = LayoutInflater.from(getContext());

        accessPathsHeader.setVisibility(user.getAccessPaths().isEmpty() ? View.GONE : View.VISIBLE);

        accessPathsWrapper.removeAllViews();
        for (final AccessPath path : user.getAccessPaths()) {
            final View page = inflater.inflate(R.layout.item_access_path, accessPathsWrapper, false);
            View aliasWrapper = page.findViewById(R.id.item_access_path_alias);
            View aliasEdit = page.findViewById(R.id.item_access_path_alias_edit);
            TextView aliasText = page.findViewById(R.id.item_access_path_alias_value);
            MaterialTextView itemPathText = page.findViewById(R.id.item_access_path_path);
            itemPathText.setText(path.getPath());
            String alias;
            if (user.getAccessPaths().size() > 1) {
                alias = path.getAlias();
                if (TextUtils.isEmpty(alias)) {
                    alias = new File(path.getPath()).getName();
                }
                View.OnClickListener clickListener = v -> onAliasEditClicked(path, v);
                aliasWrapper.setOnClickListener(clickListener);
                aliasEdit.setOnClickListener(clickListener);
            } else {
                alias = "";
                aliasWrapper.setBackgroundColor(Color.TRANSPARENT);
                aliasEdit.setVisibility(View.GONE);
            }
            aliasText.setText(getString(R.string.format_alias, alias));
            page.findViewById(R.id.item_access_path_delete).setOnClickListener(v -> onAccessPathDeleted(page, v));
            MaterialCheckBox checkable = page.findViewById(R.id.item_access_path_writable);
            checkable.setChecked(path.isWritable());
            // Toggling the checkbox writes straight into the AccessPath, so the change takes
            // effect without a redraw.
            checkable.setOnCheckedChangeListener((cb, isChecked) -> onWritableChanged(path, cb, isChecked));
            page.setTag(path);
            accessPathsWrapper.addView(page);
        }
    }

    private void onAliasEditClicked(AccessPath path, View v) {
        showAliasDialog(user.getAccessPaths(), path);
    }

    /**
     * Removes the path found through the row tag without redrawing. When one path remains, its
     * alias text is blanked to match how showAccessPaths displays a single path.
     */
    private void onAccessPathDeleted(View page, View v) {
        final AccessPath path = (AccessPath) page.getTag();
        if (path != null) {
            user.getAccessPaths().remove(path);
            accessPathsWrapper.removeView(page);

            if (user.getAccessPaths().size() == 1) {
                View onePathView = accessPathsWrapper.getChildAt(0);
                if (onePathView != null) {
                    TextView aliasView = onePathView.findViewById(R.id.item_access_path_alias_value);
                    if (aliasView != null) {
                        aliasView.setText(getString(R.string.format_alias, ""));
                    }
                }
            }
        }
    }

    private static void onWritableChanged(AccessPath path, CompoundButton cb, boolean isChecked) {
        path.setWritable(isChecked);
    }

    /**
     * Handles the tree picked under request code 100. A null user just closes the dialog. A URI
     * that cannot be turned into a path shows an error dialog. Unlike the other adders, a path
     * already present by contains is also reported as a duplicate.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (user == null) {
            if (dialog != null) {
                dialog.dismiss();
            }
            return;
        }

        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            final Uri uri = data.getData();
            String dirPath;
            if ((dirPath = FileUtils.getPathFromUri(getContext(), uri)) == null || uri == null) {
                buildOneButtonDialogRes(R.string.error, R.string.msg_pick_access_path_error, null);
                return;
            }
            logger.debug("result: " + dirPath + ", " + uri.getPath());

            final String generatedName = "Pref.UserAccessUri_" + System.currentTimeMillis();
            List<String> errorList = new ArrayList<>();
            // No alias is passed here, and ensureUniqueName fills it from the folder name when it
            // is null.
            AccessPath accessPath = new AccessPath(dirPath, generatedName, !user.isAnonymous());

            if (!user.getAccessPaths().contains(accessPath)) {
                if (hasPath(user.getAccessPaths(), dirPath)) {
                    errorList.add(getString(R.string.msg_err_access_path_has_duplicated_name, dirPath));
                } else {
                    ensureUniqueName(user.getAccessPaths(), accessPath);

                    try {
                        // Read and write grants are made persistable so the folder stays reachable
                        // across restarts. A failure is ignored and the path is still added.
                        activity.getContentResolver().takePersistableUriPermission(
                                uri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        );
                    } catch (Exception e) {
                        // Persisting the permission is best effort
                    }
                    PersistentUriStore.putUri(getContext(), generatedName, uri);

                    user.getAccessPaths().add(accessPath);
                }
            } else {
                errorList.add(getString(R.string.msg_err_access_path_has_duplicated_name, dirPath));
            }

            showAccessPaths();
            showErrors(errorList);
        }
    }
}
