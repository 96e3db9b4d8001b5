package app.filepicker;

import support.BaseActivity;

/**
 * The activity that hosts the app's dialogs and sheets.
 */
public abstract class PaidAppHost extends BaseActivity {
}
