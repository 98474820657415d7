package com.evlaria.link.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.evlaria.link.Singletons;
import com.evlaria.link.entities.Button;
import com.evlaria.link.entities.Mapping;
import com.evlaria.link.enums.ButtonType;
import com.evlaria.link.enums.Gesture;
import com.evlaria.link.enums.LinkStatus;
import com.evlaria.link.enums.PushState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** Buttons go through ButtonContentProvider, declared in the manifest, into the SQLite helper. */
@RunWith(RobolectricTestRunner.class)
public class ButtonsDataSourceTest {

    @Before
    public void freshDatabase() {
        Singletons.reset(ButtonSqliteHelper.class);
    }

    private static Button button(String serial) {
        Button button = new Button();
        button.setSerialNum(serial);
        button.setMode(ButtonType.MUSIC);
        button.setLinkStatus(LinkStatus.LINKED);
        button.setPushState(PushState.NO_CHANGES);
        Mapping mapping = new Mapping();
        mapping.setGesture(Gesture.TRIPLE_PRESS);
        mapping.setAction(103);
        mapping.setPushState(PushState.NO_CHANGES);
        button.setMappings(Collections.singletonList(mapping));
        return button;
    }

    @Test
    public void storesReadsUpdatesAndDeletesAButton() {
        Context context = RuntimeEnvironment.getApplication();
        ButtonsDataSource ds = new ButtonsDataSource(context);

        Button first = button("F0AAA");
        first.setCreatedAt(1400000000L);
        long id = ds.insert(first);
        Button stored = ds.getButtonBySerial("F0AAA");
        assertEquals(id, stored.getId());
        assertEquals(ButtonType.MUSIC, stored.getMode());
        assertEquals(Gesture.TRIPLE_PRESS, stored.getMappings().get(0).getGesture());
        assertEquals(103, stored.getMappings().get(0).getAction());

        // an item URI changes that row only
        ds.insert(button("F0BBB"));
        stored.setMode(ButtonType.SELFIE);
        ds.update(stored);
        assertEquals(ButtonType.SELFIE, ds.getButtonBySerial("F0AAA").getMode());
        assertEquals(1400000000L, (long) ds.getButtonBySerial("F0AAA").getCreatedAt());
        assertEquals(ButtonType.MUSIC, ds.getButtonBySerial("F0BBB").getMode());

        ds.delete("F0AAA");
        assertNull(ds.getButtonBySerial("F0AAA"));
        assertEquals(Collections.singleton("F0BBB"), ds.getAllSerials());
    }
}
