/*
 * WaitDialog builds a plain AlertDialog whose only content is a spinner under the waiting title.
 */
package app.volume;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import res.AppStrings;

/** A spinning progress shown while the launcher apps load. */
public class WaitDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Indeterminate, so the bar spins without needing any progress values.
        ProgressBar spinner = new ProgressBar(requireActivity());
        spinner.setIndeterminate(true);
        return new AlertDialog.Builder(requireActivity())
                .setTitle(AppStrings.waiting)
                .setView(spinner)
                .create();
    }
}
