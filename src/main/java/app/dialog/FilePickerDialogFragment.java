/*
 * Dialog that lets the user browse folders and pick files or folders, then reports the choice
 * through OnFilesSelectedListener and closes. newInstance stores the title, selection mode, path
 * type, listener and multiple-selection flag. onCreateView builds the toolbar, a FileAdapter and
 * the list, then loads the root folder. Taps go to onItemSelected, which opens the item, toggles
 * its selection or delivers a single file. The adapter's path and selection callbacks keep the
 * toolbar subtitle, the select-all icon and the done item in step, and the toolbar menu handles
 * sorting, select-all and confirming a multiple selection.
 */
package app.dialog;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.filepicker.FileAdapter;
import net.garnovan.android.sshserver.R;
import app.filepicker.MenuRes;
import app.filepicker.listener.OnPathChangedListener;
import app.filepicker.listener.OnSelectionChangedListener;
import app.filepicker.model.FileItem;
import app.filepicker.model.PathType;
import app.filepicker.model.SelectionState;
import app.filepicker.model.SelectionMode;

import app.util.FileUtils;
import app.util.PersistentUriStore;

public class FilePickerDialogFragment extends BaseDialogFragment implements Toolbar.OnMenuItemClickListener {

	private RecyclerView recyclerView;
	private Toolbar toolbar;
	private String title;
	private FileAdapter adapter;
	/**
	 * If this or selectionType is left at NONE, taps only open folders and nothing can be picked.
	 */
	private SelectionMode pickType = SelectionMode.NONE;
	private PathType selectionType = PathType.NONE;
	private OnFilesSelectedListener listener = null;
	/**
	 * A color resource id, or -1 for no tint; it is turned into a color int only when it is handed
	 * to the adapter.
	 */
	private int highlightColor = -1;
	private boolean multipleSelection = false;

	private void reloadList() {
		adapter.navigateToRoot();
	}

	/**
	 * isNavigate starts as the item's isNavigable() and each branch below may override it.
	 * Navigation wins over loading, because the load path runs only when isNavigate ends false.
	 * Example: with pickType MULTIPLE, selectionType FILE and some files already selected, tapping
	 * a file toggles it and leaves isNavigate as isNavigable().
	 */
	private void onItemSelected(final FileAdapter.ViewHolder holder, final int position) {
		boolean isNavigate;
		boolean isLoadFile;
		logger.debug("Selected file " + position);

		FileItem item = adapter.getItem(position);
		isNavigate = item.isNavigable();

		// 1. No pick or selection type: folders are opened
		// 2. Nothing selected yet: a file is picked, anything else is opened
		// 3. Otherwise files are toggled when selecting files, anything else is opened
		if (pickType == SelectionMode.NONE || selectionType == PathType.NONE) { // Situation 1
			isLoadFile = false;
			isNavigate = !item.isFile();
		} else { // Depends on the Selection's State
			SelectionState state = adapter.getSelectionState();
			if (state == SelectionState.SELECT_NONE) { // Situation 2
				isLoadFile = item.isFile();
				if (!isLoadFile) {
					isNavigate = true;
				}
			} else {
				// Only file taps toggle, and only while files are the selection type; taps on
				// folders, or on files when folders are the type, open the item.
				if (item.isFile() && selectionType == PathType.FILE) {
					adapter.toggleSelection(recyclerView, position);
					isLoadFile = false;
				} else { // Situation 3
					isLoadFile = false;
					isNavigate = true;
				}
			}
		}
		if (isNavigate) {
			// Remember the scroll offset
			int offsetY = recyclerView.computeVerticalScrollOffset();
			logger.debug("Calculated vertical scroll offset before change path: " + offsetY);
			adapter.openItem(position, offsetY);
		} else {
			if (isLoadFile) {
				final FileItem checkedItem = adapter.getItem(position);
				// Marks the item selected and redraws its row; then a one-element list goes to the
				// listener, which must not be null, and the dialog closes.
				checkedItem.setSelected(true);
				adapter.notifyItemChanged(position);

				List<File> files = new ArrayList<>();
				files.add(checkedItem);
				listener.onFilesSelected(files);
				dismiss();
			}
		}
	}

	/**
	 * The settings go straight into fields rather than into an arguments Bundle, so they exist
	 * only on this instance.
	 */
	public static FilePickerDialogFragment newInstance(String title, SelectionMode pickType, PathType selectionType, OnFilesSelectedListener listener, boolean multipleSelection) {
		FilePickerDialogFragment instance = new FilePickerDialogFragment();
		instance.setStyle(STYLE_NO_TITLE, instance.getTheme());
		instance.title = title;
		instance.pickType = pickType;
		instance.selectionType = selectionType;
		instance.listener = listener;
		instance.multipleSelection = multipleSelection;
		return instance;
	}

	private void restoreScroll(boolean isUp) {
		// Going up restores the pixel offset the adapter reports, and any other path change
		// scrolls to the top. Example: a restore index of 240 becomes
		// scrollToPositionWithOffset(0, -240), which places the first row 240 pixels above the top
		// edge.
		int scrollY = isUp ? adapter.getRestoreIndex() : 0;
		logger.debug("Scroll Y: " + scrollY);
		LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());
		layoutManager.scrollToPositionWithOffset(0, -scrollY);
	}

	/**
	 * Before onCreateView the adapter is null, so the color is only stored here and onCreateView
	 * applies it later.
	 */
	public void setHighlightColor(int color) {
		highlightColor = color;
		if (adapter != null) {
			int colorInt = highlightColor != -1 ? ContextCompat.getColor(getContext(), highlightColor) : -1;
			adapter.setTintColor(colorInt);
		}
	}

	@Override
	public boolean handleBackPress() {
		recyclerView.stopScroll();
		if (!adapter.handleBackPress()) {
			dismiss();
		}
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_dialog_file_picker, container, false);
		// A recreated picker has lost its listener and modes, so it closes itself.
		if (listener == null) {
			dismissAllowingStateLoss();
		}
		toolbar = view.findViewById(R.id.toolbar);
		toolbar.setTitle(title != null ? title : getString(R.string.file_picker_title));
		toolbar.inflateMenu(MenuRes.menuId);
		toolbar.setOnMenuItemClickListener(this);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleBackPress();
			}
		});

		adapter = new FileAdapter(activity, pickType, selectionType, multipleSelection,
				new OnPathChangedListener() {

					@Override
					public void onPathChanged(String path, final boolean isUp) {
						// The refresh is posted to the UI thread. Clearing the recycled view pool
						// forces every row to be rebound instead of reusing views from the
						// previous folder.
						toolbar.setSubtitle(path);
						activity.runOnUiThread(() -> {
							recyclerView.stopScroll();
							recyclerView.getRecycledViewPool().clear();
							adapter.notifyDataSetChanged();
							restoreScroll(isUp);
						});

						// The select-all item appears only in multiple mode with a path type set,
						// and only when the new folder holds items of that type.
						if (pickType == SelectionMode.MULTIPLE && selectionType != PathType.NONE) {
							Menu menu = toolbar.getMenu();
							if (menu != null) {
								boolean showSelectAll = (selectionType == PathType.FILE && adapter.hasFiles()) ||
										(selectionType == PathType.DIR && adapter.hasDirectories());
								for (int i = 0, size = menu.size(); i < size; i++) {
									MenuItem menuItem = menu.getItem(i);
									if (menuItem.getItemId() == R.id.menu_select_all) {
										menuItem.setVisible(showSelectAll);
										break;
									}
								}
							}
						}
					}
				},
				new OnSelectionChangedListener() {
					@Override
					public void onSelectionChanged(SelectionState state) {
						logger.debug("onPickFileSelectionChanged: " + state);

						// SELECT_NONE, and any state not listed below, keeps the empty checkbox
						// icon.
						int resId = R.drawable.ic_check_box_outline_blank_white_24dp;
						switch (state) {
							case SELECT_ALL: {
								resId = R.drawable.ic_check_box_white_24dp;
								break;
							}
							case SELECT_NOT_ALL: {
								resId = R.drawable.ic_indeterminate_check_box_white_24dp;
								break;
							}
						}

						// The icon changes only when select-all applies, but the done item's
						// visibility follows the selection in every mode: it is shown whenever
						// anything is selected.
						boolean show = (pickType == SelectionMode.MULTIPLE && selectionType != PathType.NONE);
						Menu menu = toolbar.getMenu();
						if (menu != null) {
							for (int i = 0, size = menu.size(); i < size; i++) {
								MenuItem menuItem = menu.getItem(i);
								if (menuItem.getItemId() == R.id.menu_select_all && show) {
									menuItem.setIcon(resId);
								} else if (menuItem.getItemId() == R.id.menu_done) {
									menuItem.setVisible(state != SelectionState.SELECT_NONE);
								}
							}
						}
					}
				});

		int colorInt = highlightColor != -1 ? ContextCompat.getColor(getContext(), highlightColor) : -1;
		adapter.setTintColor(colorInt);

		recyclerView = view.findViewById(R.id.recycler_view);
		// Rows fill the list's width and wrap their content height.
		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext()) {
			@Override
			public RecyclerView.LayoutParams generateDefaultLayoutParams() {
				return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
		};
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(layoutManager);

		adapter.setOnItemClickListener((holder, position) -> onItemSelected(holder, position));
		recyclerView.setAdapter(adapter);

		// Reads the sort mode under the same key that SortDialogFragment writes, defaulting to 0.
		adapter.setSortMode(PersistentUriStore.getInt(getContext(), "SupportPref.Sort", 0));
		// Details are hidden only on a compact screen in portrait orientation.
		adapter.setShowDetails(!FileUtils.isCompactScreen(getContext()) || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

		// The root folder loads only after the adapter, the click listener and the list are wired
		// together.
		reloadList();
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		recyclerView.stopScroll();
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_sort) {
			// The sort dialog is shown on the activity's fragment manager. Its callback re-sorts
			// the adapter, then refreshes the list and dismisses the sort dialog, but skips both
			// steps once the activity is finishing.
			final SortDialogFragment sortDialogFragment = new SortDialogFragment();
			sortDialogFragment.setOnSortListener(new SortDialogFragment.OnSortSelectedListener() {
				@Override
				public void onSortSelected(int mode) {
					recyclerView.stopScroll();
					adapter.sortBy(mode);
					if (!activity.isFinishing()) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								recyclerView.getRecycledViewPool().clear();
								adapter.notifyDataSetChanged();
							}
						});
						sortDialogFragment.dismiss();
					}
				}
			});
			sortDialogFragment.show(activity.getSupportFragmentManager(), SortDialogFragment.class.getName());
			return true;
		}
		if (itemId == R.id.menu_select_all) {
			boolean showSelectAll = (selectionType == PathType.FILE && adapter.hasFiles()) ||
					(selectionType == PathType.DIR && adapter.hasDirectories());
			// When the folder has nothing of the selectable type, the click falls through to the
			// base method, which returns false.
			if (showSelectAll) {
				SelectionState state = adapter.getSelectionState();
				// Toggles the whole folder: from SELECT_NONE or SELECT_NOT_ALL every item becomes
				// selected, and from SELECT_ALL everything is cleared.
				SelectionState newState = ((state == SelectionState.SELECT_NONE || adapter.getSelectionState() == SelectionState.SELECT_NOT_ALL) ? SelectionState.SELECT_ALL : SelectionState.SELECT_NONE);
				adapter.applySelection(newState);
				recyclerView.getRecycledViewPool().clear();
				adapter.notifyDataSetChanged();
				return true;
			}
		} else if (itemId == R.id.menu_done) {
			recyclerView.stopScroll();

			// Copies the adapter's selected items into a new list before passing them to the
			// listener and closing.
			List<File> files = new ArrayList<>();
			files.addAll(adapter.getSelectedItems());

			listener.onFilesSelected(files);
			dismiss();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public interface OnFilesSelectedListener {
		void onFilesSelected(List<File> fileList);
	}
}
