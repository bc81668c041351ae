/*
 * Passes a caller-supplied Intent through to start an activity. Whatever comes back, including a
 * canceled code or null data, is wrapped in an ActivityResult without interpretation.
 */
package activity.result.contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * A {@link ResultContract} that takes an Intent and returns an
 * {@link ActivityResult} with the result code and the returned data.
 */
public final class StartActivityContract extends ResultContract<Intent, ActivityResult> {

    public static final Companion Companion = new Companion(null);

    @Override
    public Intent createIntent(Context context, Intent input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        // The same Intent object is returned, so the caller's instance is the one that gets
        // launched.
        return input;
    }

    @Override
    public ActivityResult parseResult(int resultCode, Intent intent) {
        // The result code and data are stored as given. Checking for RESULT_OK is left to the
        // caller.
        return new ActivityResult(resultCode, intent);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }


}
