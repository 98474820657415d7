/*
 * Lets the user pick one activity on a Harmony hub for a button gesture and saves that choice as
 * the gesture's mapping. onCreate restores any earlier choice from the button's stored mappings.
 * It then takes a token from that mapping, from saved config, or from a browser sign-in whose
 * reply arrives in onNewIntent. With a token, HarmonyUtil fetches the hubs, and
 * onReceiveHarmonyResponse turns the reply into one list section per hub. Taps in the list come
 * back through HarmonyCallback and set hubID and activityID, which onBackPressed writes into the
 * mapping through MappingUtil before the activity finishes.
 */
package com.evlaria.link.ui;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import com.evlaria.link.R;
import com.evlaria.link.adapters.ListHarmonyHubAdapter;
import com.evlaria.link.adapters.SectionedAdapter;
import com.evlaria.link.customs.TypefaceTextView;
import com.evlaria.link.db.ButtonsDataSource;
import com.evlaria.link.db.ConfigDataSource;
import com.evlaria.link.entities.Button;
import com.evlaria.link.entities.Mapping;
import com.evlaria.link.enums.Action;
import com.evlaria.link.enums.Gesture;
import com.evlaria.link.enums.MappingUtil;
import com.evlaria.link.models.HarmonyActivityHub;
import com.evlaria.link.models.HarmonyHub;
import com.evlaria.link.responses.HarmonyResponse;
import com.evlaria.link.utils.ConfigUtils;
import com.evlaria.link.utils.DialogUtils;
import com.evlaria.link.utils.HarmonyUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HarmonyActivity extends BaseActivity implements HarmonyUtil.HarmonyCallback, ListHarmonyHubAdapter.HarmonyHubAdapterCallback, MappingUtil.SetMappingCallback {

    private final static String TAG = "HarmonyActivity";
    /**
     * Rebuilt from each hub fetch reply; null when that reply could not be parsed as JSON.
     */
    private ArrayList<HarmonyHub> harmonyHubs;
    private ListView listViewHarmony;
    private HarmonyUtil harmonyUtil;
    /**
     * Taken from the saved mapping, the stored config or the sign-in reply, in that order;
     * onBackPressed saves a mapping only when this is non-empty.
     */
    private String harmonyToken;
    /**
     * Marker that getAuthorizeTokenHarmony splits the returned data string on; the token is the
     * text that follows it.
     */
    private static final String HARMONY_GET_TOKEN = "token=";
    /**
     * hubID and activityID hold the current selection; empty strings mean nothing is selected.
     */
    private String hubID;
    private String activityID;
    private Gesture gesture;
    private String buttonSerial;

    /**
     * Groups rows by hub: each section gets a header showing the hub name and its own
     * ListHarmonyHubAdapter for that hub's activities.
     */
    SectionedAdapter mListHubAdapter = new SectionedAdapter() {
        @Override
        protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
            TypefaceTextView result = (TypefaceTextView) convertView;

            // A recycled header view is reused as is and only a missing one is inflated; either
            // way its text is replaced with the caption.
            if (convertView == null) {
                result = (TypefaceTextView) getLayoutInflater().inflate(R.layout.item_header_of_harmony, null);
            }
            result.setText(caption);
            return (result);
        }
    };
    /**
     * Counts error dialogs shown for the current fetch reply so that at most one appears, even
     * when parsing fails and the hub list then comes back null.
     */
    private int mDialogShowNum = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before super.onCreate and setContentView add
        // content, or Android throws.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_harmony);
        initActionBarTitle();
        initUI();
        // Must run before the mappings are read, since it resets hubID and activityID to empty
        // strings that restored values then overwrite.
        initProperties();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            gesture = (Gesture) bundle.getSerializable("gesture");
            buttonSerial = bundle.getString("serial_number");
        }

        // get harmonyToken
        ButtonsDataSource buttonsDataSource = new ButtonsDataSource(this);
        if (buttonSerial != null) {
            Button button = buttonsDataSource.getButtonBySerial(buttonSerial);
            if (button != null) {
                List<Mapping> listMapping = button.getMappings();
                // Every mapping of this button whose action is Harmony, whose gesture matches and
                // whose extra info is non-empty is read; if several match, the last one wins.
                for (Mapping mapping : listMapping
                        ) {
                    if ((mapping.getAction() == Action.Apps.HARMONY)
                            && (gesture == mapping.getGesture())
                            && !mapping.getExtraInfo().isEmpty()) {
                        try {
                            JSONObject jsonObject = new JSONObject(mapping.getExtraInfo());
                            // If a key is missing, the exception skips the rest of this mapping,
                            // so fields read before it keep their new values and later ones keep
                            // their old ones.
                            harmonyToken = jsonObject.getString("token");
                            hubID = jsonObject.getString("hubId");
                            activityID = jsonObject.getString("activityId");
                            Log.d(TAG, "onCreate: hubID: " + hubID + "_ActivityID: " + activityID);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        // Tokens shorter than two characters count as absent; the saved config is tried next, and
        // only if it also lacks one is the user sent to sign in.
        if (harmonyToken != null && harmonyToken.length() >= 2) {
            fetchHubsWithHarmonyToken();
        } else {
            String harmonyConfig = ConfigUtils.getString(this, "harmony_token");
            Log.d(TAG, "onCreate: harmonyConfig loaded");
            if (harmonyConfig != null && harmonyConfig.length() >= 2) {
                harmonyToken = harmonyConfig;
                fetchHubsWithHarmonyToken();
            } else {
                authorizeWithEvlariaUserToken();
            }
        }
    }

    private void initUI() {
        listViewHarmony = (ListView) findViewById(R.id.activity_harmony_list_view_activity_harmony);
    }

    private void initProperties() {
        harmonyUtil = new HarmonyUtil(this, this);
        harmonyHubs = new ArrayList<>();
        hubID = "";
        activityID = "";
    }

    /**
     * Opens the sign-in page in a browser, passing the user's stored app token and a return URI;
     * the reply comes back as a new intent handled in onNewIntent.
     */
    private void authorizeWithEvlariaUserToken() {
        ConfigDataSource configDataSource = new ConfigDataSource(this);
        Uri uriLogin = Uri.parse("https://build.example/appgallery/harmony/connect"
                + "?auth_token="
                + configDataSource.getConfigByKey("token")
                + "&ref=misfitlink://harmonyMessage");
        Log.d(TAG, "authorizeWithEvlariaUserToken");
        Intent Itent = new Intent(Intent.ACTION_VIEW);
        Itent.setData(uriLogin);
        startActivity(Itent);
    }

    private void getAuthorizeTokenHarmony(String stringIntent) {
        Log.d(TAG, "getAuthorizeTokenHarmony");
        String[] strings = stringIntent.split(HARMONY_GET_TOKEN);
        if (strings.length > 1) {
            harmonyToken = strings[1];
            ConfigUtils.setString(this, "harmony_token", harmonyToken);
            fetchHubsWithHarmonyToken();
        }
    }

    private void fetchHubsWithHarmonyToken() {
        harmonyUtil.fetchHubsWithHarmonyToken(this, harmonyToken);
    }

    /**
     * Builds the extra info saved with the mapping, using the same three keys that onCreate reads
     * back.
     */
    private JSONObject toJSON() throws Exception {
        JSONObject json = new JSONObject();
        json.put("token", harmonyToken);
        json.put("hubId", hubID);
        json.put("activityId", activityID);
        Log.d(TAG, "toJSON: hubId: " + hubID + "_activityId: " + activityID);
        return json;
    }

    /**
     * Returns an empty string if building the JSON throws.
     */
    public String toJsonString() {
        String result = "";
        try {
            JSONObject jsonObject = toJSON();
            result = jsonObject.toString();
        } catch (Exception e) {
            Log.d(TAG, "Exception when get string from json");
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // A token means the hub list could be fetched, so the choice, even an empty one, is saved
        // and the activity finishes only from the MappingUtil callbacks; without a token the
        // screen closes as cancelled.
        if ((harmonyToken != null) && !(harmonyToken.equals(""))) {
            Log.d(TAG, "onBackPressed: saving mapping");
            DialogUtils.displayLoadingDialog(this);
            Mapping mapping = new Mapping();
            mapping.setExtraInfo(toJsonString());
            mapping.setGesture(gesture);
            mapping.setAction(Action.Apps.HARMONY);
            MappingUtil.getInstance(this).updateMappingWithGesture(mapping, gesture, buttonSerial, "set_mapping", this);
        } else {
            Log.d(TAG, "onBackPressed: Result_canceled");
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent: serialNumber: " + buttonSerial);
        if (intent != null) {
            Log.i(TAG, "onNewIntent");
            String stringIntent = intent.getDataString();
            if (stringIntent != null) {
                if (stringIntent.contains("token")) {
                    getAuthorizeTokenHarmony(stringIntent);
                }
            }
        }
        super.onNewIntent(intent);
    }

    @Override
    protected void initActionBarTitle() {
        super.initActionBarTitle();
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#01C0A3")));
        titleTV.setText(R.string.title_activity_harmony);
    }

    /**
     * Expects {hubs: {hubId: {name, response: {data: {activities: {activityId: {name}}}}}}}. A hub
     * without a name is called "HUB n", n being its 1-based position in key order, so an unnamed
     * second key becomes "HUB 2". Activities without a name are skipped. Returns null only for
     * null input; a missing "hubs" key gives an empty list.
     */
    private ArrayList<HarmonyHub> ConvertJsonObjectToHarmonyHub(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        ArrayList<HarmonyHub> listHarmonyHubs = new ArrayList<>();
        try {
            JSONObject jsonHubs = jsonObject.getJSONObject("hubs");
            Iterator<String> iteratorHub = jsonHubs.keys();
            int hubNum = 0;
            while (iteratorHub.hasNext()) {
                // These locals shadow the fields of the same names, which is why the saved
                // selection is read through this.activityID below.
                String hubID = iteratorHub.next();
                Log.d(TAG, "ConvertJsonObjectToHarmonyHubhubID: " + hubID);
                HarmonyHub harmonyHub = new HarmonyHub();
                harmonyHub.setID(hubID);
                hubNum++;
                // A malformed hub shows an error dialog and is left out, while the remaining hubs
                // are still read.
                try {
                    JSONObject jsonHubKey = jsonHubs.getJSONObject(hubID);
                    if (jsonHubKey.has("name")) {
                        String hubName = jsonHubKey.getString("name");
                        Log.d(TAG, "ConvertJsonObjectToHarmonyHubhubName: " + hubName);
                        harmonyHub.setName(hubName);
                    } else {
                        harmonyHub.setName("HUB " + hubNum);
                    }

                    if (jsonHubKey.has("response")) {
                        JSONObject jsonResponse = jsonHubKey.getJSONObject("response");
                        if (jsonResponse.has("data")) {
                            JSONObject jsonData = jsonResponse.getJSONObject("data");
                            if (jsonData.has("activities")) {
                                JSONObject jsonActivities = jsonData.getJSONObject("activities");
                                Iterator<String> iteratorActivity = jsonActivities.keys();
                                ArrayList<HarmonyActivityHub> harmonyActivityHubs = new ArrayList<>();
                                while (iteratorActivity.hasNext()) {
                                    String activityID = iteratorActivity.next();
                                    Log.d(TAG, "ConvertJsonObjectToHarmonyHubactivityId: " + activityID);
                                    JSONObject jsonActivityKey = jsonActivities.getJSONObject(activityID);
                                    if (jsonActivityKey.has("name")) {
                                        String activityName = jsonActivityKey.getString("name");
                                        Log.d(TAG, "ConvertJsonObjectToHarmonyHubactivityName: " + activityName);
                                        HarmonyActivityHub harmonyActivityHub = new HarmonyActivityHub(hubID, activityID, activityName);
                                        // Ticks the activity whose id matches the one restored
                                        // from the saved mapping, so it shows as selected when the
                                        // list opens.
                                        if (this.activityID.equals(activityID)) {
                                            harmonyActivityHub.setCheck(true);
                                        } else {
                                            harmonyActivityHub.setCheck(false);
                                        }
                                        harmonyActivityHubs.add(harmonyActivityHub);
                                    }
                                }
                                harmonyHub.setListHarmonyActivity(harmonyActivityHubs);
                            }
                        }
                    }
                    listHarmonyHubs.add(harmonyHub);
                } catch (JSONException e) {
                    DialogUtils.dialogUtils(this, R.string.dialog_harmony_not_retrieve_hub_list_content, R.string.dialog_error_header);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return listHarmonyHubs;
    }

    @Override
    public void onReceiveHarmonyResponse(HarmonyResponse harmonyResponse) {
        JSONObject jsonObject = null;
        switch (harmonyResponse.getCommand()) {
            case HARMONY_FETCH_HUBS:
                // Reset for each reply so that this reply can show one dialog of its own.
                mDialogShowNum = 0;
                String jsonResponse = harmonyResponse.getResponse();
                try {
                    // On a parse error jsonObject stays null, so the converter returns null and
                    // the else branch below finds a dialog already shown.
                    jsonObject = new JSONObject(jsonResponse);
                } catch (JSONException e) {
                    DialogUtils.dialogUtils(this, R.string.dialog_harmony_not_retrieve_hub_list_content, R.string.dialog_error_header);
                    mDialogShowNum++;
                    e.printStackTrace();
                }
                harmonyHubs = ConvertJsonObjectToHarmonyHub(jsonObject);
                int sizeOfHarmonyActivity = 0;
                if (harmonyHubs != null) {
                    for (int i = 0; i < harmonyHubs.size(); i++) {
                        HarmonyHub harmonyHub = harmonyHubs.get(i);
                        mListHubAdapter.addSection(harmonyHub.getName(), new ListHarmonyHubAdapter(this, harmonyHub.getListHarmonyActivity()));

                        // Counts hubs with at least one activity; if none have any, one error
                        // dialog is shown, but the empty sections are still set on the list.
                        if (harmonyHubs.get(i).getListHarmonyActivity().size() != 0) {
                            sizeOfHarmonyActivity++;
                        }
                    }
                    if ((sizeOfHarmonyActivity == 0) && (mDialogShowNum == 0)) {
                        DialogUtils.dialogUtils(this, R.string.dialog_harmony_not_retrieve_hub_list_content, R.string.dialog_error_header);
                        mDialogShowNum++;
                    }
                    listViewHarmony.setAdapter(mListHubAdapter);

                } else {
                    if (mDialogShowNum == 0) {
                        DialogUtils.dialogUtils(this, R.string.dialog_harmony_not_retrieve_hub_list_content, R.string.dialog_error_header);
                        mDialogShowNum++;
                    }
                }
                break;
            default:
                // do nothing
                break;
        }
    }

    @Override
    public void HarmonyCallback(HarmonyActivityHub harmonyActivityHub) {
        mListHubAdapter.notifyDataSetChanged();
        if (harmonyActivityHub.isCheck()) {
            activityID = harmonyActivityHub.getId();
            hubID = harmonyActivityHub.getHubID();
        } else {
            activityID = "";
            hubID = "";
        }
        Log.d(TAG, "HarmonyCallback: ActivityID: " + activityID + "_HubID: " + hubID);
    }

    @Override
    public void onSetMappingSuccess() {
        DialogUtils.dismissLoadingDialog();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onSetMappingFail() {
        DialogUtils.dismissLoadingDialog();
        setResult(100);
        finish();
    }

    @Override
    public void onUnmapSuccess() {
        // do nothing
    }
}
