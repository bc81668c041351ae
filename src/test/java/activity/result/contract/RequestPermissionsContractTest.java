package activity.result.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RequestPermissionsContractTest {
    static final String NOTIFY = Manifest.permission.POST_NOTIFICATIONS;
    static final String AUDIO = Manifest.permission.MODIFY_AUDIO_SETTINGS;

    @Test
    public void grantedPermissionsAnswerAtOnceOthersGoThroughTheRequest() {
        Application app = RuntimeEnvironment.getApplication();
        RequestPermissionsContract contract = new RequestPermissionsContract();
        shadowOf(app).grantPermissions(AUDIO);
        shadowOf(app).denyPermissions(NOTIFY);
        assertTrue(contract.getSynchronousResult(app, new String[0]).getValue().isEmpty());
        assertEquals(Map.of(AUDIO, true), contract.getSynchronousResult(app, new String[]{AUDIO}).getValue());
        assertNull(contract.getSynchronousResult(app, new String[]{AUDIO, NOTIFY}));
        Intent request = contract.createIntent(app, new String[]{NOTIFY});
        assertEquals("androidx.activity.result.contract.action.REQUEST_PERMISSIONS", request.getAction());
    }

    @Test
    public void resultPairsEachPermissionWithItsAnswer() {
        RequestPermissionsContract contract = new RequestPermissionsContract();
        Intent answer = new Intent()
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", new String[]{NOTIFY, AUDIO})
                .putExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS", new int[]{-1, 0});
        Map<String, Boolean> expected = new LinkedHashMap<>();
        expected.put(NOTIFY, false);
        expected.put(AUDIO, true);
        assertEquals(expected, contract.parseResult(Activity.RESULT_OK, answer));
        assertTrue(contract.parseResult(Activity.RESULT_CANCELED, answer).isEmpty());
        assertTrue(contract.parseResult(Activity.RESULT_OK, null).isEmpty());
    }
}
