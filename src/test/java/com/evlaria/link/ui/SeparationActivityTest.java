package com.evlaria.link.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.evlaria.link.R;
import com.evlaria.link.Singletons;
import com.evlaria.link.db.ButtonSqliteHelper;
import com.evlaria.link.db.ButtonsDataSource;
import com.evlaria.link.entities.Button;
import com.evlaria.link.enums.ButtonType;
import com.evlaria.link.enums.LinkStatus;
import com.evlaria.link.enums.PushState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SeparationActivityTest {

    @Test
    public void turningTheAlertOnStoresItWithTheObjectAndRingtoneShown() {
        // A database helper kept from an earlier test is not reused, so the insert below lands in
        // this test's database.
        Singletons.reset(ButtonSqliteHelper.class);
        ButtonsDataSource ds = new ButtonsDataSource(RuntimeEnvironment.getApplication());
        Button button = new Button();
        button.setSerialNum("F0S01");
        button.setMode(ButtonType.MUSIC);
        button.setLinkStatus(LinkStatus.LINKED);
        button.setPushState(PushState.NO_CHANGES);
        ds.insert(button);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SeparationActivity.class)
                .putExtra("serial_number", "F0S01");
        SeparationActivity activity = Robolectric.buildActivity(SeparationActivity.class, intent).setup().get();
        ListView ringtones = (ListView) activity.findViewById(R.id.activity_separation_list_ringtone);
        // The ringtone is picked before the switch turns on. The stored name must be row 1 of
        // LinkApplication's list.
        ringtones.performItemClick(null, 1, 0);
        ((CompoundButton) activity.findViewById(R.id.activity_separation_switch_enable)).setChecked(true);

        // This reads back with no looper step, so turning the switch on has to write straight
        // away.
        Button stored = ds.getButtonBySerial("F0S01");
        assertTrue(stored.isEnableSeparationAlert());
        // No object was chosen here, so "key" is the name the screen showed, stored as shown.
        assertEquals("key", stored.getAttachedName());
        assertEquals(LinkApplication.getListRingtone().get(1).getName(), stored.getRingToneName());
    }
}
