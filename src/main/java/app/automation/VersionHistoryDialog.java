/*
 * Shows a dialog listing the app's version history, parsed from the version_histories string
 * array, where each item holds a version on its first line and its notes below. Items are read
 * from last to first, so the list shows them in reverse resource order, and are handed to a
 * RecyclerView with dividers. The logger and activity it uses are inherited from
 * BaseDialogFragment.
 */
package app.automation;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;

import app.dialog.BaseDialogFragment;

import app.ui.VersionHistoryAdapter;

import widget.DividerDecoration;

import app.model.VersionEntry;

import java.util.ArrayList;
import java.util.List;

import net.garnovan.android.sshserver.R;

public class VersionHistoryDialog extends BaseDialogFragment {

    private List<VersionEntry> versionHistories = new ArrayList<>();

    private void onCloseClick(View view) {
        // Allows closing even after the state has been saved, where a plain dismiss would throw.
        dismissAllowingStateLoss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the title bar while keeping whatever theme is already set.
        int style = STYLE_NO_TITLE, theme = getTheme();
        setStyle(style, theme);
        logger.debug("onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug("onCreateView");
        View view = inflater.inflate(R.layout.fragment_dialog_version_history, container, false);

        // setup toolbar
        MaterialToolbar toolbar = view.findViewById(R.id.fragment_dialog_save_profile_toolbar);
        toolbar.setNavigationOnClickListener(this::onCloseClick);

        String[] lines = getResources().getStringArray(R.array.version_histories);

        // parse each line
        for (int i = lines.length - 1; i >= 0; i--) {
            String line = lines[i];
            try {
                // Element 0 is the text before the first newline; an item made only of newlines
                // splits to an empty array, so indexing throws and the catch skips that item.
                String[] versionLine = line.split("[\\n]+");
                String version = versionLine[0].trim();
                if (!TextUtils.isEmpty(version)) {
                    String content = line.substring(versionLine[0].length()).trim();
                    // fix wrong new lines
                    content = content.replaceAll("\\n[\\s]+", "\\\n");
                    logger.debug("Line version: " + version + ", content: " + content);
                    versionHistories.add(new VersionEntry(version, content));
                }

            } catch (Exception e) {
                logger.debug("Error when parsing version: " + e);
            }
        }

        // Setup recycler view
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view_version_history);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.addItemDecoration(new DividerDecoration(activity));
        recyclerView.setAdapter(new VersionHistoryAdapter(activity, versionHistories));

        return view;
    }
}
