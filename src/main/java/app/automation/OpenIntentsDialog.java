/*
 * Shows a bottom sheet with a grid of apps that can handle a set of intents and launches the
 * intent whose app the user taps. The map from each Intent to its ResolveInfo is the shared state:
 * its key order picks the intent to launch and its value order feeds the grid adapter, so grid
 * position i launches key i. newInstance saves the map as two parallel lists so a recreated
 * fragment can rebuild it in onCreateView, and once the sheet is shown a SheetCallback is attached
 * to its behavior.
 */
package app.automation;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.ui.ResolveAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.garnovan.android.sshserver.R;

public class OpenIntentsDialog extends BottomSheetDialogFragment {

    private String intentsTitle;
    private Map<Intent, ResolveInfo> intentMap;
    private Intent fallbackIntent = null;

    /**
     * If launching fails, the fallback intent is tried, and the error alert is shown only when
     * that also fails or there is no fallback; the sheet is dismissed in every case.
     */
    private void onIntentItemClick(View containerView, AdapterView<?> parent, View view, int position, long id) {
        // Keys are copied to an array in map order, the same order in which the adapter received
        // the values, so position selects the matching intent.
        Intent intent = intentMap.keySet().toArray(new Intent[0])[position];
        try {
            startActivity(intent);
        } catch (Exception e) {
            Dialog dialog = new AlertDialog.Builder(containerView.getContext())
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.msg_unable_to_open_white_list_settings)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            if (fallbackIntent != null) {
                try {
                    startActivity(fallbackIntent);
                } catch (Exception e2) {
                    dialog.show();
                }
            } else {
                dialog.show();
            }
        }
        dismiss();
    }

    /**
     * Looks up the sheet container by the Material library's design_bottom_sheet id; if it is
     * missing or the dialog is not a BottomSheetDialog, no callback is added.
     */
    private void onSheetShow(DialogInterface dialogInterface) {
        if (dialogInterface instanceof BottomSheetDialog) {
            BottomSheetDialog sheetDialog = (BottomSheetDialog) dialogInterface;
            FrameLayout bottomSheet = sheetDialog.findViewById(R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior sheetBehavior = BottomSheetBehavior.from(bottomSheet);
                BottomSheetBehavior.BottomSheetCallback bottomSheetCallback = new SheetCallback(this, dialogInterface, sheetBehavior);
                sheetBehavior.addBottomSheetCallback(bottomSheetCallback);
            }
        }
    }

    /**
     * intentMap must not be null. A null title hides the header. Both are kept in the arguments,
     * so a recreated sheet lists the same intents.
     */
    public static OpenIntentsDialog newInstance(String intentsTitle, Map<Intent, ResolveInfo> intentMap) {
        OpenIntentsDialog fragment = new OpenIntentsDialog();
        fragment.intentsTitle = intentsTitle;
        fragment.intentMap = intentMap;
        Bundle args = new Bundle();
        args.putString("title", intentsTitle);
        // Keys and values are stored as two lists taken from the same map, so index i of each
        // comes from the same entry.
        args.putParcelableArrayList("intents", new ArrayList<>(intentMap.keySet()));
        args.putParcelableArrayList("infos", new ArrayList<>(intentMap.values()));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null map means the fragment was recreated without newInstance, so the map is rebuilt
        // from the saved lists into a LinkedHashMap that keeps their order.
        if (intentMap == null) {
            intentsTitle = requireArguments().getString("title");
            List<Intent> intents = requireArguments().getParcelableArrayList("intents");
            List<ResolveInfo> infos = requireArguments().getParcelableArrayList("infos");
            intentMap = new LinkedHashMap<>();
            for (int i = 0; i < intents.size(); i++) {
                intentMap.put(intents.get(i), infos.get(i));
            }
        }
        View view = inflater.inflate(R.layout.fragment_dialog_open_intents, container, false);
        TextView tvOpenIntents = view.findViewById(R.id.tv_open_intents);
        if (intentsTitle != null) {
            tvOpenIntents.setText(intentsTitle);
        } else {
            tvOpenIntents.setVisibility(View.GONE);
        }
        GridView gridView = view.findViewById(R.id.grid_view_open_intents);
        gridView.setAdapter(new ResolveAdapter(inflater.getContext(), intentMap.values().toArray(new ResolveInfo[0])));
        // The root view is passed along so the click handler has a Context for its alert.
        gridView.setOnItemClickListener((parent, view1, position, id) -> onIntentItemClick(view, parent, view1, position, id));
        // getDialog is null when the fragment is not shown as a dialog, and then no show listener
        // is set.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.setOnShowListener(dialogInterface -> onSheetShow(dialogInterface));
        }
        return view;
    }

}
