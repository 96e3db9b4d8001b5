package app.filepicker;

import net.garnovan.android.sshserver.R;

/**
 * The app's view ids that the picker, the purchase dialog and the base screens look up.
 */
public final class R_id {
    public static final int badge = R.id.badge;
    public static final int bottomBarNegativeButton = R.id.bottom_bar_negative_button;
    public static final int bottomBarPositiveButton = R.id.bottom_bar_positive_button;
    public static final int bottomBarTitle = R.id.bottom_bar_title;
    public static final int button = R.id.button;
    public static final int checkbox = R.id.checkbox;
    public static final int date = R.id.date;
    public static final int description = R.id.description;
    public static final int divider = R.id.divider;
    public static final int icon = R.id.icon;
    public static final int menuDone = R.id.menu_done;
    public static final int menuSelectAll = R.id.menu_select_all;
    public static final int menuSort = R.id.menu_sort;
    public static final int message_panel = R.id.message_panel;
    public static final int message_text = R.id.message_text;
    public static final int name = R.id.name;
    public static final int no_button = R.id.no_button;
    public static final int recyclerView = R.id.recycler_view;
    public static final int select_area = R.id.select_area;
    public static final int size = R.id.size;
    public static final int sortDetails = R.id.sort_details;
    public static final int sortNameAsc = R.id.sort_name_asc;
    public static final int sortNameDesc = R.id.sort_name_desc;
    public static final int sortTypeAsc = R.id.sort_type_asc;
    public static final int sortTypeDesc = R.id.sort_type_desc;
    public static final int sortUnsorted = R.id.sort_unsorted;
    public static final int storage_info = R.id.storage_info;
    public static final int subtitle = R.id.subtitle;
    public static final int subtitle_container = R.id.subtitle_container;
    public static final int title = R.id.title;
    public static final int toolbar = R.id.toolbar;
    public static final int usage_bar = R.id.usage_bar;
    public static final int yes_button = R.id.yes_button;

    private R_id() {
    }
}
