/*
 * Runs StartActivityContract and RequestPermissionsContract through a real ComponentActivity under
 * Robolectric, collecting every delivered result in one list. The tests check the launched intent
 * or permission request, how answers are mapped, the answers given without asking, and the empty
 * map returned for refused or incomplete results. Each test calls register once, which leaves the
 * new activity in the activity field for the shadow checks.
 */
package activity.result.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ResultContractsTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;
    /**
     * Extra keys under which a permission result intent carries the permission names and the grant
     * codes; the last test builds such intents by hand.
     */
    private static final String PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS";
    private static final String GRANTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS";

    /**
     * Filled by the launcher callback in delivery order and read by the assertions.
     */
    private final List<Object> results = new ArrayList<>();
    private ComponentActivity activity;

    /** Registers the contract on a created activity, as a fragment's field does, then resumes it. */
    private <I> ActivityResultLauncher<I> register(ResultContract<I, ?> contract) {
        ActivityController<ComponentActivity> controller = Robolectric.buildActivity(ComponentActivity.class).create();
        activity = controller.get();
        // Registration comes before start() and resume(), because the activity result registry
        // refuses registration once the lifecycle has reached STARTED.
        ActivityResultLauncher<I> launcher = activity.registerForActivityResult(contract, results::add);
        controller.start().resume();
        return launcher;
    }

    @Test
    public void startActivityContractLaunchesTheIntentAndWrapsTheResult() {
        Intent intent = new Intent("some.action").putExtra("key", 7);
        register(new StartActivityContract()).launch(intent);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("some.action", started.intent.getAction());
        assertEquals(7, started.intent.getIntExtra("key", 0));
        Intent data = new Intent().putExtra("answer", 42);
        // A canceled result still reaches the callback, with its code and the very same data
        // object.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, data);
        ActivityResult result = (ActivityResult) results.get(0);
        assertEquals(Activity.RESULT_CANCELED, result.getResultCode());
        assertSame(data, result.getData());
    }

    @Test
    public void requestPermissionsContractAsksAndMapsTheAnswer() {
        register(new RequestPermissionsContract()).launch(new String[]{CAMERA, AUDIO});
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(CAMERA, AUDIO), List.of(request.requestedPermissions));
        // Grant codes 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED, so CAMERA maps to
        // true and AUDIO to false.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, -1});
        assertEquals(Map.of(CAMERA, true, AUDIO, false), results.get(0));
    }

    @Test
    public void requestPermissionsContractAnswersAtOnceForNoneOrAllGranted() {
        ActivityResultLauncher<String[]> launcher = register(new RequestPermissionsContract());
        // With CAMERA already granted, the first launch is answered without a request, and the
        // empty array is answered with an empty map.
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        launcher.launch(new String[]{CAMERA});
        launcher.launch(new String[0]);
        // These answers are delivered through a task posted to the main looper, so it must be
        // idled before results holds them.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(List.of(Map.of(CAMERA, true), Map.of()), results);

        // With one permission still missing, getSynchronousResult returns null, which means a real
        // request is needed.
        assertNull(new RequestPermissionsContract().getSynchronousResult(activity, new String[]{CAMERA, AUDIO}));
    }

    @Test
    public void requestPermissionsContractGivesAnEmptyMapForAMissingOrRefusedAnswer() {
        RequestPermissionsContract contract = new RequestPermissionsContract();
        Intent full = new Intent().putExtra(PERMISSIONS, new String[]{CAMERA}).putExtra(GRANTS, new int[]{0});
        // The four cases are a canceled result, no data, data without the names, and data without
        // the codes.
        assertTrue(contract.parseResult(Activity.RESULT_CANCELED, full).isEmpty());
        assertTrue(contract.parseResult(Activity.RESULT_OK, null).isEmpty());
        assertTrue(contract.parseResult(Activity.RESULT_OK, new Intent().putExtra(GRANTS, new int[]{0})).isEmpty());
        assertTrue(contract.parseResult(Activity.RESULT_OK, new Intent().putExtra(PERMISSIONS, new String[]{CAMERA})).isEmpty());
    }
}
