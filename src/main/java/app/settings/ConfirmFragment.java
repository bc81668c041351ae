/*
 * onCreate picks one of two flows by whether the assistant service is running, then either shows
 * an AppDialog with this fragment as its listener or, when that dialog's hidden flag is saved,
 * calls onDialogPositive itself. The dialog's tag carries the choice back, so onDialogPositive
 * branches on the tag alone. Each answer ends in close(), which only does something once
 * setCallback has been called. showDialog needs the arguments to hold an AppViewIds parcelable
 * under "AppViewIds".
 */
package app.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.earphone.assist.EarphoneAssistUtils;
import dialog.AppDialog;
import res.AppStrings;
import ui.AppViewIds;
import ui.AssistantCallback;

/**
 * The widget's screen: asks to stop the running service (quit dialog) or to start the stopped one
 * (exec dialog), then closes. A dialog hidden by its "don't show again" flag acts at once.
 */
public class ConfirmFragment extends Fragment implements AppDialog.ConfirmDialogListener {
    /**
     * These tags name the dialog in the fragment manager and also choose the branch that
     * onDialogPositive takes.
     */
    private static final String EXEC_TAG = "ExecDialog";
    private static final String QUIT_TAG = "QuitDialog";
    private AssistantCallback callback = null;

    public void setCallback(AssistantCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When restored from saved state, the method returns before any check, so the service is
        // not started or stopped a second time on re-creation.
        if (savedInstanceState != null) {
            return;
        }
        Context context = requireActivity();
        if (EarphoneAssistUtils.isAssistantServiceRunning(context)) {
            // With the flag saved, act as if the positive button were pressed. checked is false
            // because there is nothing new to save.
            if (EarphoneAssistUtils.loadQuitDialogHidden(context)) {
                onDialogPositive(QUIT_TAG, false);
            } else {
                showDialog(QUIT_TAG, AppStrings.quitMessage);
            }
        } else if (EarphoneAssistUtils.loadExecDialogHidden(context)) {
            onDialogPositive(EXEC_TAG, false);
        } else {
            showDialog(EXEC_TAG, AppStrings.execMessage);
        }
    }

    private void showDialog(String tag, int message) {
        // Without "AppViewIds" in the arguments, viewIds is null and the next line throws a
        // NullPointerException.
        AppViewIds viewIds = requireArguments().getParcelable("AppViewIds");
        Bundle args = new Bundle();
        args.putInt("IconRid", viewIds.getIconResId());
        args.putString("title", getString(viewIds.getTitleResId()));
        args.putString("message", getString(message));
        args.putString("positive", getString(AppStrings.positive));
        args.putString("negative", getString(AppStrings.negative));
        // This makes AppDialog add its check box, whose state comes back as the checked argument.
        args.putBoolean("show_again", true);
        AppDialog dialog = new AppDialog();
        dialog.setArguments(args);
        // The dialog is not cancelable, so it can only be left through a button, and both buttons
        // lead to close().
        dialog.setCancelable(false);
        dialog.setConfirmListener(this);
        dialog.show(getParentFragmentManager(), tag);
    }

    @Override
    public void onDialogPositive(String tag, boolean checked) {
        Context context = requireActivity();
        // Any tag other than EXEC_TAG is handled as the quit answer.
        if (EXEC_TAG.equals(tag)) {
            EarphoneAssistUtils.startAssistantService(context);
            // The flag is saved only when the box was ticked. The direct call from onCreate passes
            // false and leaves the flag as it is.
            if (checked) EarphoneAssistUtils.saveExecDialogHidden(context, true);
        } else {
            if (checked) EarphoneAssistUtils.saveQuitDialogHidden(context, true);
            // The service is stopped through this broadcast, which ServiceStatusReceiver turns
            // into requestStop().
            context.sendBroadcast(new Intent("com.lannodor.EarphoneAssistCore.action.SERVICE_STATUS_DESTROY"));
        }
        close();
    }

    @Override
    public void onDialogNegative(String tag, boolean checked) {
        // The box state is ignored here, so "don't show again" only takes effect together with the
        // positive answer.
        close();
    }

    private void close() {
        // With no callback set, the screen stays open after the answer.
        if (callback != null) {
            callback.closeActivity();
        }
    }
}
