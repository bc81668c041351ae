/*
 * Opens the settings activity under Robolectric and checks the preference fragment it places in
 * frame_content. The fragment and its list must exist, the list must hold more than five rows, and
 * the SwitchService entry's summary must match the stopped-service text, since this test sets up
 * no running service.
 */
package com.lannodor.EarphoneAssistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    @Test
    public void settingsScreenShowsItsPreferenceList() {
        ActivitySetting activity = Robolectric.buildActivity(ActivitySetting.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.frame_content);
        assertNotNull(fragment);
        RecyclerView list = fragment.getListView();
        assertNotNull(list);
        assertTrue(list.getAdapter().getItemCount() > 5);
        assertEquals(activity.getString(R.string.service_stopped), fragment.findPreference("SwitchService").getSummary());
    }
}
