/*
 * Base dialog fragment that gives subclasses shortcuts for alert dialogs, toasts and an optional
 * bottom action bar, plus a back-key hook. onCreate must run first: it caches the host activity,
 * the application, the child fragment manager and a logger named after the class, and the other
 * methods rely on these. The dialog built in onCreateDialog sends the back key through
 * handleBackPress so a subclass can consume it.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.filepicker.PaidAppHost;
import net.garnovan.android.sshserver.R;
import app.log.LogManager;

import net.garnovan.android.support.BaseApplication;

import org.apache.log4j.Logger;

public class BaseDialogFragment extends DialogFragment {

	/**
	 * Points at this instance so the anonymous Dialog in onCreateDialog can call the fragment's
	 * handleBackPress, which subclasses may override.
	 */
	protected BaseDialogFragment dialog;
	/**
	 * Set in onCreate by casting the host activity, so the host must be a PaidAppHost; the dialog
	 * and toast helpers use it as their context.
	 */
	protected PaidAppHost activity;
	protected BaseApplication app;
	protected FragmentManager childFragmentManager;
	/**
	 * Null until setBottomBar receives a view; every bottom-bar method does nothing while it is
	 * null.
	 */
	private View bottomBar;
	protected Logger logger;
	/**
	 * The last toast shown, kept so the next one can cancel it.
	 */
	private Toast toast;

	protected void hideBottomBar() {
		if (bottomBar != null) {
			bottomBar.setVisibility(View.GONE);
		}
	}

	/**
	 * A null view leaves any earlier bar in place. A new bar starts hidden and with no click
	 * handler on the bar view itself.
	 */
	protected void setBottomBar(View view) {
		if (view != null) {
			bottomBar = view;
			bottomBar.setVisibility(View.GONE);
			bottomBar.setOnClickListener(null);
		}
	}

	public AlertDialog buildTwoButtonDialogRes(int title, int message, int positiveTextRes, DialogInterface.OnClickListener positiveOCL, int negativeTextRes, DialogInterface.OnClickListener negativeOCL) {
		return buildTwoButtonDialog(title, getString(message), positiveTextRes, positiveOCL, negativeTextRes, negativeOCL);
	}

	/**
	 * Builder.show() displays the dialog, so the returned AlertDialog is already visible; the
	 * title and both button texts are string resource ids.
	 */
	public AlertDialog buildTwoButtonDialog(int title, String message, int positiveTextRes, DialogInterface.OnClickListener positiveOCL, int negativeTextRes, DialogInterface.OnClickListener negativeOCL) {
		return new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(positiveTextRes, positiveOCL)
				.setNegativeButton(negativeTextRes, negativeOCL)
				.show();
	}

	public AlertDialog buildOneButtonDialogRes(int title, int message, DialogInterface.OnClickListener onClickListener) {
		return buildOneButtonDialog(title, getString(message), onClickListener);
	}

	/**
	 * The single button always uses the platform OK label.
	 */
	public AlertDialog buildOneButtonDialog(int title, String message, DialogInterface.OnClickListener onClickListener) {
		return new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.show();
	}

	/**
	 * In case you want Back key to be captured by the fragment.
	 *
	 * @return true if this fragment captures the back key
	 */
	public boolean handleBackPress() {
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The style must be set here, before the dialog is created, for the untitled style to take
		// effect.
		setStyle(STYLE_NO_TITLE, getTheme());
		dialog = this;
		activity = (PaidAppHost) getActivity();
		app = (BaseApplication) activity.getApplication();
		childFragmentManager = getChildFragmentManager();
		logger = LogManager.getLogger(getClass().getSimpleName());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Builds a plain Dialog with this fragment's theme rather than an AlertDialog, so the
		// fragment's own view supplies the content.
		return new Dialog(getActivity(), getTheme()) {
			@Override
			public void onBackPressed() {
				// If the fragment doesn't capture the back key, let the dialog handle it
				if (!dialog.handleBackPress()) {
					super.onBackPressed();
				}
			}
		};
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		logger.debug("onDestroyView");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns false so no menu item is consumed here; FilePickerDialogFragment falls back to
		// this for items it does not handle.
		return false;
	}

	/**
	 * Passing -1 as a button's text hides that button and leaves its text and listener unchanged.
	 * For example, positiveBtnText -1 with a real negativeBtnText shows only the negative button.
	 */
	protected void showBottomBar(int titleRes, int positiveBtnText, View.OnClickListener positiveOCL, int negativeBtnText, View.OnClickListener negativeOCL) {
		if (bottomBar != null) {
			// Stores the title resource id on the bar view as its tag.
			bottomBar.setTag(titleRes);
			((TextView) bottomBar.findViewById(R.id.bottom_bar_title)).setText(titleRes);

			boolean isActionPositive = (positiveBtnText != -1);
			Button positiveBtn = bottomBar.findViewById(R.id.bottom_bar_positive_button);
			if (isActionPositive) {
				positiveBtn.setText(positiveBtnText);
				positiveBtn.setOnClickListener(positiveOCL);
			}
			positiveBtn.setVisibility(isActionPositive ? View.VISIBLE : View.GONE);

			boolean isActionNegative = (negativeBtnText != -1);
			Button negativeBtn = bottomBar.findViewById(R.id.bottom_bar_negative_button);
			if (isActionNegative) {
				negativeBtn.setText(negativeBtnText);
				negativeBtn.setOnClickListener(negativeOCL);
			}
			negativeBtn.setVisibility(isActionNegative ? View.VISIBLE : View.GONE);

			bottomBar.setVisibility(View.VISIBLE);
		}
	}

	protected void showMessageRes(int message) {
		showToast(activity.getString(message), Toast.LENGTH_SHORT);
	}

	protected void showMessageResWithDuration(int message, int duration) {
		showToast(activity.getString(message), duration);
	}

	protected void showMessage(String text) {
		showToast(text, Toast.LENGTH_SHORT);
	}

	/**
	 * Cancels the previous toast first, so rapid messages replace each other instead of queuing.
	 */
	protected void showToast(String text, int duration) {
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(activity, text, duration);
		toast.show();
	}
}
