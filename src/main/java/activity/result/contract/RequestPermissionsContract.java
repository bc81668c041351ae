/*
 * Requests a set of permissions. createIntent stores the names in a REQUEST_PERMISSIONS intent.
 * getSynchronousResult answers without launching when the input is empty or every permission is
 * already granted. parseResult pairs the returned names with their grant codes in a map from
 * permission to boolean. A permission counts as granted when its check result or grant code is 0,
 * which is PackageManager.PERMISSION_GRANTED.
 */
package activity.result.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import androidx.core.content.ContextCompat;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

/**
 * A {@link ResultContract} that requests permissions.
 */
public final class RequestPermissionsContract extends ResultContract<String[], Map<String, Boolean>> {

    public static final Companion Companion = new Companion(null);

    @Override
    public Intent createIntent(Context context, String[] input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        return Companion.createIntent(input);
    }

    @Override
    public SynchronousResult<Map<String, Boolean>> getSynchronousResult(Context context, String[] input) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(input, "input");
        // An empty array is answered synchronously at once, so no request is launched for it.
        if (input.length == 0) {
            return new SynchronousResult<>(MapsKt.emptyMap());
        }
        boolean allGranted = true;
        for (String permission : input) {
            // The first permission whose check result is not 0 ends the scan. The method then
            // returns null, so a partly granted input is never answered here and must go through
            // the intent.
            if (!(ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED)) {
                allGranted = false;
                break;
            }
        }
        if (allGranted) {
            int capacity = RangesKt.coerceAtLeast(MapsKt.mapCapacity(input.length), 16);
            // LinkedHashMap keeps the permissions in input order. A name that appears twice ends
            // up as a single key.
            Map<String, Boolean> result = new LinkedHashMap<>(capacity);
            for (String permission : input) {
                result.put(permission, Boolean.TRUE);
            }
            return new SynchronousResult<>(result);
        }
        return null;
    }

    @Override
    public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
        // Any result code other than RESULT_OK, and a missing intent, both give the empty map as the
        // result.
        if (resultCode != Activity.RESULT_OK) {
            return MapsKt.emptyMap();
        }
        if (intent == null) {
            return MapsKt.emptyMap();
        }

        final String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        if (grantResults != null) {
            if (permissions != null) {
                Collection<Boolean> grantState = new ArrayList<>(grantResults.length);
                for (int grantResult : grantResults) {
                    // Each code maps to true only if it equals 0. For example, grant results [0,
                    // -1] become [true, false].
                    grantState.add(grantResult == PackageManager.PERMISSION_GRANTED);
                }
                // The permission names and grantState are matched by position and passed through
                // zip and toMap to build the returned map.
                return MapsKt.toMap(CollectionsKt.zip(ArraysKt.filterNotNull(permissions), grantState));
            }
        }
        // This result is also returned when either array extra is absent from the intent.
        return MapsKt.emptyMap();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final Intent createIntent(String[] input) {
            Intrinsics.checkNotNullParameter(input, "input");
            // parseResult reads the permission names back from this same PERMISSIONS extra key.
            Intent extra = new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS").putExtra(
                    "androidx.activity.result.contract.extra.PERMISSIONS", input);
            Intrinsics.checkNotNullExpressionValue(extra, "Intent(ACTION_REQUEST_PE\u2026EXTRA_PERMISSIONS, input)");
            return extra;
        }
    }
}
