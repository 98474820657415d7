package com.evlaria.link.models.detail.view;

import android.content.Context;

import com.evlaria.link.entities.Button;

/**
 * Builds the detail view of a button's mode and fills it: the generate methods, the edit flag,
 * then the button's mappings. Returns null for a mode without a detail view (ThirdPartyApp, NONE).
 */
public final class DetailViewFactory {

    private DetailViewFactory() {
    }

    public static BaseDetailView create(Context context, Button button) {
        BaseDetailView view;
        // A mode missing from this switch, including any newly added one, gets no detail view, and
        // the caller receives null.
        switch (button.getMode()) {
            case SELFIE: view = new DetailSelfieView(context); break;
            case SELFIE_V2: view = new DetailSelfieV2View(context); break;
            case MUSIC: view = new DetailMusicView(context); break;
            case MUSIC_V2: view = new DetailMusicV2View(context); break;
            case ACTIVITY: view = new DetailActivityTrackerView(context); break;
            case PRESENTATION: view = new DetailPresoView(context); break;
            case PRESENTATION_V2: view = new DetailPresoV2View(context); break;
            case CUSTOM: view = new DetailCustomModeView(context); break;
            case PANIC: view = new DetailPanicView(context); break;
            case BOLT_CONTROL: view = new DetailBoltView(context); break;
            case BOLT_CONTROL_V2: view = new DetailBoltV2View(context); break;
            case PLUTO_TRACKER: view = new DetailPlutoView(context); break;
            case SILVRETTA_TRACKER: view = new DetailSilvrettaView(context); break;
            case BMW_TRACKER: view = new DetailBMWView(context); break;
            case SWAROVSKI_TRACKER: view = new DetailSwarovskiView(context); break;
            default: return null;
        }
        // Every generate step and updateEditable run before the mappings are applied, so
        // updateViewWithMapping works on a fully built view; keep this order.
        view.generateBackground();
        view.generateModeColor();
        view.generateModeIcon();
        view.generateModeTitle();
        view.generateDescription();
        view.generateGestureView();
        view.updateEditable();
        // A button without mappings keeps the view's defaults.
        if (button.getMappings() != null) {
            view.updateViewWithMapping(button.getMappings());
        }
        return view;
    }
}
