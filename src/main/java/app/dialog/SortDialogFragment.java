/*
 * Dialog offering six sort options that saves the chosen mode and reports it to an optional
 * listener. onCreateView connects each option to onClick and highlights the option that matches
 * the stored mode. onClick maps the clicked view to a number from 0 to 5, saves it under
 * "SupportPref.Sort" and then calls the listener. Nothing in this class dismisses the dialog; the
 * caller's listener has to do it.
 */
package app.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import app.log.LogManager;

import app.util.PersistentUriStore;

import org.apache.log4j.Logger;

import net.garnovan.android.sshserver.R;

public class SortDialogFragment extends DialogFragment implements View.OnClickListener {

	private static final String TAG = SortDialogFragment.class.getSimpleName();
	/**
	 * Set in onCreateView; onClick uses it as the context for saving the mode.
	 */
	private Activity activity;
	private OnSortSelectedListener listener = null;
	private Logger logger;

	public void setOnSortListener(OnSortSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(final View v) {
		int id = v.getId();
		// Modes follow the order of the six options, so sort_type_asc maps to 3; an unrecognized
		// id keeps the default 0.
		int SORT_MODE = 0;
		if (id == R.id.sort_unsorted) {
			SORT_MODE = 0;
		} else if (id == R.id.sort_name_asc) {
			SORT_MODE = 1;
		} else if (id == R.id.sort_name_desc) {
			SORT_MODE = 2;
		} else if (id == R.id.sort_type_asc) {
			SORT_MODE = 3;
		} else if (id == R.id.sort_type_desc) {
			SORT_MODE = 4;
		} else if (id == R.id.sort_details) {
			SORT_MODE = 5;
		}
		// The mode is saved before the listener runs, so a listener that reads the preference
		// already sees the new value.
		PersistentUriStore.putInt(activity, "SupportPref.Sort", SORT_MODE);
		if (listener != null) {
			listener.onSortSelected(SORT_MODE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger = LogManager.getLogger(TAG);
		logger.debug("onCreate");
		setStyle(STYLE_NO_TITLE, getTheme());
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		logger.debug("onCreateView");
		activity = getActivity();
		View rootView = inflater.inflate(R.layout.fragment_dialog_sort, container, false);
		View unsort = rootView.findViewById(R.id.sort_unsorted);
		unsort.setOnClickListener(this);

		View nameAsc = rootView.findViewById(R.id.sort_name_asc);
		nameAsc.setOnClickListener(this);

		View nameDesc = rootView.findViewById(R.id.sort_name_desc);
		nameDesc.setOnClickListener(this);
		View typeAsc = rootView.findViewById(R.id.sort_type_asc);
		typeAsc.setOnClickListener(this);
		View typeDesc = rootView.findViewById(R.id.sort_type_desc);
		typeDesc.setOnClickListener(this);
		View details = rootView.findViewById(R.id.sort_details);
		details.setOnClickListener(this);
		View selectedSort = null;

		// A stored value outside 0 to 5 matches no case and leaves no option highlighted.
		int mode = PersistentUriStore.getInt(activity, "SupportPref.Sort", 0);
		switch (mode) {
			case 0:
				selectedSort = unsort;
				break;
			case 1:
				selectedSort = nameAsc;
				break;
			case 2:
				selectedSort = nameDesc;
				break;
			case 3:
				selectedSort = typeAsc;
				break;
			case 4:
				selectedSort = typeDesc;
				break;
			case 5:
				selectedSort = details;
				break;
		}

		if (selectedSort != null) {
			selectedSort.setBackgroundResource(R.drawable.sort_selected_background);
		}

		return rootView;
	}

	public interface OnSortSelectedListener {
		void onSortSelected(int sortMode);
	}
}
