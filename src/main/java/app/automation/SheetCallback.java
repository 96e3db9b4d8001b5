/*
 * Bottom-sheet callback that keeps the sheet at full height: dragging forces it back to expanded,
 * and reaching the hidden state dismisses the owning dialog.
 */
package app.automation;

import android.content.DialogInterface;
import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

class SheetCallback extends BottomSheetBehavior.BottomSheetCallback {
    final OpenIntentsDialog outer;
    final DialogInterface dialogInterface;
    final BottomSheetBehavior behavior;

    SheetCallback(OpenIntentsDialog outer, DialogInterface dialogInterface, BottomSheetBehavior sheetBehavior) {
        this.outer = outer;
        this.dialogInterface = dialogInterface;
        this.behavior = sheetBehavior;
    }

    @Override
    public void onSlide(View view, float slideOffset) {
    }

    @Override
    public void onStateChanged(View view, int newState) {
        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
            this.dialogInterface.dismiss();
        }
        if (newState == BottomSheetBehavior.STATE_DRAGGING) {
            // Resetting the state as soon as a drag starts keeps the user from pulling the sheet
            // partway down.
            this.behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }
}
