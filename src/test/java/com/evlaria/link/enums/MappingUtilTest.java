package com.evlaria.link.enums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.evlaria.link.Singletons;
import com.evlaria.link.db.ButtonSqliteHelper;
import com.evlaria.link.db.ButtonsDataSource;
import com.evlaria.link.entities.Button;
import com.evlaria.link.entities.Mapping;
import com.evlaria.link.models.ButtonEvent;
import com.evlaria.link.utils.ButtonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.List;

/**
 * A gesture's new mapping goes to ButtonService as a command; once the button confirms it, it is
 * stored and sent to the server, and the button's streamed code finds it again.
 */
@RunWith(RobolectricTestRunner.class)
public class MappingUtilTest {

    @Before
    public void freshSingletons() {
        // All three singletons hold a Context and the database, so all three restart on this
        // test's Application.
        Singletons.reset(ButtonSqliteHelper.class, MappingUtil.class, ButtonUtil.class);
    }

    @Test
    public void aConfirmedMappingIsStoredSentAndFoundByItsStreamingCode() {
        Application app = RuntimeEnvironment.getApplication();
        Button button = new Button();
        button.setSerialNum("F0AAA");
        button.setButtonId("b1");
        button.setMode(ButtonType.CUSTOM);
        button.setLinkStatus(LinkStatus.LINKED);
        button.setPushState(PushState.NO_CHANGES);
        // The button must already be stored before its mapping can be stored under its serial.
        new ButtonsDataSource(app).insert(button);

        Mapping mapping = new Mapping();
        mapping.setGesture(Gesture.TRIPLE_PRESS);
        mapping.setAction(Action.Apps.RING_MY_PHONE);
        mapping.setExtraInfo("{\"name\":\"Callisto\"}");
        MappingUtil util = MappingUtil.getInstance(app);
        // This only sends the command; nothing is stored yet.
        util.updateMappingWithGesture(mapping, Gesture.TRIPLE_PRESS, "F0AAA", "set_mapping", null);

        // The first broadcast must be the command to ButtonService, flagged for the service.
        Intent command = Shadows.shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.evlaria.link.message.command", command.getAction());
        assertEquals(Command.MAPPINGS, command.getSerializableExtra("command"));
        assertTrue(command.getBooleanExtra("service", false));
        // Before the button confirms, code 21 finds no mapping, so storing waits for the DONE
        // event.
        assertNull(util.getMappingByButtonStreamingCode("F0AAA", 21));

        Intent done = new Intent("com.evlaria.link.event");
        // A successful DONE for MAPPINGS on this serial is the button's confirmation.
        done.putExtra("event", Parcels.wrap(new ButtonEvent("F0AAA", SyncTask.DONE, Command.MAPPINGS, true)));
        app.sendBroadcast(done);
        // Delivers the broadcast to receivers on the main looper before the stored mapping is
        // checked.
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        // The same code 21 now finds the mapping, with its action and extra info intact.
        Mapping stored = util.getMappingByButtonStreamingCode("F0AAA", 21);
        assertEquals(Action.Apps.RING_MY_PHONE, stored.getAction());
        assertEquals("{\"name\":\"Callisto\"}", stored.getExtraInfo());
        // The upload to the server goes out as a started service carrying the MAPPINGS command.
        Intent sent = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(Command.MAPPINGS, sent.getSerializableExtra("command"));
        List<?> mappings = (List<?>) sent.getBundleExtra("params").getSerializable("mappings");
        // Only the changed gesture is sent: one mapping.
        assertEquals(1, mappings.size());
    }
}
