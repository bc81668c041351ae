/*
 * onCreateDialog builds an AlertDialog from the arguments bundle. Each button's click handler
 * reads the listener and the box only when clicked, so setConfirmListener may be called at any
 * time before a click. The tag reported is the one given to show(). Without a listener, clicks
 * only close the dialog.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.CheckBox;

import androidx.fragment.app.DialogFragment;

import res.AppStrings;

/**
 * A question with an icon ("IconRid"), "title", "message", optional "positive" and "negative"
 * buttons and, when "show_again" is set, a "don't show again" box. A button reports the dialog's
 * tag and the box's state to the listener.
 */
public class AppDialog extends DialogFragment {
    private ConfirmDialogListener listener = null;
    private CheckBox showAgainBox = null;

    public interface ConfirmDialogListener {
        void onDialogPositive(String tag, boolean checked);

        void onDialogNegative(String tag, boolean checked);
    }

    public void setConfirmListener(ConfirmDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                .setIcon(args.getInt("IconRid"))
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"));
        // The box exists only when "show_again" is true. Otherwise isChecked() reports false.
        if (args.getBoolean("show_again")) {
            showAgainBox = new CheckBox(requireActivity());
            showAgainBox.setText(AppStrings.showAgain);
            builder.setView(showAgainBox);
        }
        // A null or missing string leaves that button out, so with neither string the dialog has
        // no buttons.
        if (args.getString("positive") != null) {
            builder.setPositiveButton(args.getString("positive"), (d, which) -> {
                if (listener != null) listener.onDialogPositive(getTag(), isChecked());
            });
        }
        if (args.getString("negative") != null) {
            builder.setNegativeButton(args.getString("negative"), (d, which) -> {
                if (listener != null) listener.onDialogNegative(getTag(), isChecked());
            });
        }
        return builder.create();
    }

    /**
     * Returns false when no box was built, so a dialog without "show_again" never reports checked.
     */
    private boolean isChecked() {
        return showAgainBox != null && showAgainBox.isChecked();
    }
}
