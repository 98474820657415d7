package com.evlaria.link.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Spinner;

import com.evlaria.link.R;
import com.evlaria.link.adapters.ListRingtoneAdapter;
import com.evlaria.link.db.ButtonsDataSource;
import com.evlaria.link.entities.Button;
import com.evlaria.link.enums.Command;
import com.evlaria.link.models.Ringtone;
import com.evlaria.link.utils.ButtonUtil;

import java.util.Arrays;
import java.util.List;

/**
 * A button's separation alert: on or off, the object the button is attached to, and the ringtone
 * that plays when the button goes out of range. Each change is stored in the button's extra infos
 * at once.
 */
public class SeparationActivity extends BaseActivity {

    /** The attached objects that the button list shows an icon for. */
    private static final String[] ATTACHED_NAMES = {"key", "keys", "car_key", "carabiner", "wallet",
            "long_wallet", "purse", "briefcase", "backpack", "favorite"};
    /**
     * Index-aligned with ATTACHED_NAMES: spinner position i stores ATTACHED_NAMES[i], so both
     * arrays must keep the same order and length.
     */
    private static final int[] ATTACHED_LABELS = {R.string.key, R.string.keys, R.string.car_key,
            R.string.carabiner, R.string.wallet, R.string.long_wallet, R.string.purse, R.string.briefcase,
            R.string.backpack, R.string.favorite};

    private ButtonsDataSource dataSource;
    private Button button;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_separation);
        initActionBarTitle();
        dataSource = new ButtonsDataSource(this);
        // A missing serial or an unknown button closes the screen before any view is bound.
        button = dataSource.getButtonBySerial(getIntent().getStringExtra("serial_number"));
        if (button == null) {
            finish();
            return;
        }

        String[] labels = new String[ATTACHED_LABELS.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = getString(ATTACHED_LABELS[i]);
        }
        final Spinner attached = (Spinner) findViewById(R.id.activity_separation_spinner_attached);
        attached.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels));
        // -1 for a null or unlisted name; the selection then falls back to the first entry.
        final int current = Arrays.asList(ATTACHED_NAMES).indexOf(button.getAttachedName());
        attached.setSelection(Math.max(0, current));
        attached.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner also reports its initial selection; the comparison keeps that from
                // saving a name that is already stored.
                if (!ATTACHED_NAMES[position].equals(button.getAttachedName())) {
                    button.setAttachedName(ATTACHED_NAMES[position]);
                    save();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        final List<Ringtone> ringtones = LinkApplication.getListRingtone();
        final ListRingtoneAdapter adapter = new ListRingtoneAdapter(this, ringtones);
        // The ringtone list must not be empty. Its first entry is shown when the stored name
        // matches none, and the last match wins if names repeat.
        Ringtone chosen = ringtones.get(0);
        for (Ringtone ringtone : ringtones) {
            if (ringtone.getName().equals(button.getRingToneName())) {
                chosen = ringtone;
            }
        }
        adapter.setCurrentRingtone(chosen);
        ListView list = (ListView) findViewById(R.id.activity_separation_list_ringtone);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setCurrentRingtone(ringtones.get(position));
                // Redraws the rows so the new current ringtone shows.
                adapter.notifyDataSetChanged();
                button.setRingToneName(ringtones.get(position).getName());
                save();
            }
        });

        CompoundButton enable = (CompoundButton) findViewById(R.id.activity_separation_switch_enable);
        enable.setChecked(button.isEnableSeparationAlert());
        enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                button.setEnableSeparationAlert(isChecked);
                // The object and ringtone shown are the ones the alert uses.
                button.setAttachedName(ATTACHED_NAMES[attached.getSelectedItemPosition()]);
                button.setRingToneName(adapter.getCurrentRingtone().getName());
                save();
            }
        });
    }

    /** Stores the change and sends the extra infos to the server, as ButtonService does for its own. */
    private void save() {
        // The local row is updated first; the command then carries the same extra infos text.
        dataSource.update(button);
        Bundle params = new Bundle();
        params.putString("serial_number", button.getSerialNum());
        params.putString("extra_infos", button.getExtraInfos().toString());
        ButtonUtil.getInstance(this).sendCommand(Command.UPDATE_EXTRAINFO, params);
    }
}
