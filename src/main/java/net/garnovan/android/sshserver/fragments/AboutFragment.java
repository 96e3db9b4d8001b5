/*
 * Shows a two-row list through AboutAdapter: app name with company name, then version. A tap
 * reaches the click lambda, which opens VersionHistoryDialog only for the version row, under the
 * child fragment manager so the dialog belongs to this fragment.
 */
package net.garnovan.android.sshserver.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import app.automation.VersionHistoryDialog;
import app.model.AboutItem;
import app.ui.AboutAdapter;
import net.garnovan.android.sshserver.R;
import ui.fragments.BaseFragment;

/**
 * The about page; its version row opens the version history.
 */
public class AboutFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        RecyclerView list = view.findViewById(R.id.recycler_view_about);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new AboutAdapter(activity, Arrays.asList(
                new AboutItem(R.drawable.ic_info_black_36dp, getString(R.string.app_name), getString(R.string.company_name)),
                new AboutItem(R.drawable.ic_android_black_36dp, getString(R.string.version), getString(R.string.unknown))),
                (position, item) -> {
                    // The row is recognized by its icon, so any other row given the same drawable
                    // would open the dialog too.
                    if (item.icon == R.drawable.ic_android_black_36dp) {
                        new VersionHistoryDialog().show(getChildFragmentManager(), VersionHistoryDialog.class.getName());
                    }
                }));
        return view;
    }
}
