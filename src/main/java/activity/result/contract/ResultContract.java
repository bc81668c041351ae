/*
 * Base for contracts that turn an input into an Intent that starts an activity, and that parse the
 * activity's result code and data into an output. A subclass that returns a non-null
 * SynchronousResult answers the call without launching anything.
 */
package activity.result.contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

import kotlin.jvm.internal.Intrinsics;

/**
 * Maps an input to an {@link Intent} that starts an activity, and the activity's result
 * back to a value.
 *
 * @param <I> Input type that will be required to determine the {@link Intent}
 * @param <O> Output type that will be created in {@link #parseResult(int, Intent)}
 */
public abstract class ResultContract<I, O> extends ActivityResultContract<I, O> {

    /**
     * Create an {@link Intent} for executing the call to the desired
     * {@link android.app.Activity activity}
     */
    @Override
    public abstract Intent createIntent(Context context, I input);

    /**
     * Parse the output to an object based on the contract specific logic.
     */
    @Override
    public abstract O parseResult(int resultCode, Intent intent);

    /**
     * Override this to provide a synchronous result; the default returns null.
     *
     * @param context the Context passed into {@link #createIntent(Context, Object)}
     * @param input   the input of the call
     * @return a {@link SynchronousResult} with the data of the result, or null
     */
    @Override
    public SynchronousResult<O> getSynchronousResult(Context context, I input) {
        Intrinsics.checkNotNullParameter(context, "context");
        return null;
    }
}
