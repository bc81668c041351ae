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

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import l3.h_2;
import l3.l_2;

import m3.w_2;

import w3.e_2;
import w3.g_2;

import z3.d_2;

/**
 * A {@link ResultContract} that requests permissions.
 */
public final class RequestPermissionsContract extends ResultContract<String[], Map<String, Boolean>> {

    public static final Companion Companion = new Companion(null);

    @Override
    public Intent createIntent(Context context, String[] input) {
        g_2.e(context, "context");
        g_2.e(input, "input");
        return Companion.createIntent(input);
    }

    @Override
    public SynchronousResult<Map<String, Boolean>> getSynchronousResult(Context context, String[] input) {
        g_2.e(context, "context");
        g_2.e(input, "input");
        // An empty array is answered synchronously at once, so no request is launched for it.
        if (input.length == 0) {
            return new SynchronousResult<>(w_2.d());
        }
        boolean allGranted = true;
        for (String permission : input) {
            // The first permission whose check result is not 0 ends the scan. The method then
            // returns null, so a partly granted input is never answered here and must go through
            // the intent.
            if (!(androidx.core.content.a_2.a(context, permission) == 0)) {
                allGranted = false;
                break;
            }
        }
        if (allGranted) {
            int capacity = d_2.a(w_2.a(input.length), 16);
            // LinkedHashMap keeps the permissions in input order. A name that appears twice ends
            // up as a single key.
            Map<String, Boolean> result = new LinkedHashMap<>(capacity);
            for (String permission : input) {
                h_2<String, Boolean> pair = l_2.a(permission, Boolean.TRUE);
                result.put(pair.c(), pair.d());
            }
            return new SynchronousResult<>(result);
        }
        return null;
    }

    @Override
    public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
        // Any result code other than RESULT_OK, and a missing intent, both give the w_2.d()
        // result.
        if (resultCode != Activity.RESULT_OK) {
            return w_2.d();
        }
        if (intent == null) {
            return w_2.d();
        }

        final String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
        int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
        if (grantResults != null) {
            if (permissions != null) {
                Collection<Boolean> grantState = new ArrayList<>(grantResults.length);
                for (int grantResult : grantResults) {
                    // Each code maps to true only if it equals 0. For example, grant results [0,
                    // -1] become [true, false].
                    grantState.add(grantResult == 0);
                }
                // The permission names and grantState are matched by position and passed through
                // the m3 and w_2 helpers to build the returned map.
                return w_2.g(m3.g_2.m(m3.a_2.d(permissions), grantState));
            }
        }
        // This result is also returned when either array extra is absent from the intent.
        return w_2.d();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(e_2 defaultConstructorMarker) {
            this();
        }

        public final Intent createIntent(String[] input) {
            g_2.e(input, "input");
            // parseResult reads the permission names back from this same PERMISSIONS extra key.
            Intent extra = new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS").putExtra(
                    "androidx.activity.result.contract.extra.PERMISSIONS", input);
            g_2.d(extra, "Intent(ACTION_REQUEST_PE\u2026EXTRA_PERMISSIONS, input)");
            return extra;
        }
    }
}
