/*
 * Builds the display model for one selectable command in a list: each constructor turns a numeric
 * action ID into a localized title, an optional description and an optional drawable, read from
 * the app's string and drawable resources through the given Context. Both constructors first set
 * defaults (empty content, image 0, compatible true, the same button-link text) and then let a
 * switch over the ID overwrite some of them, so an ID with no case keeps a null title. The two
 * constructors differ only in where the button-link flag comes from and in two IDs that only the
 * three-argument one handles. Getters and setters then expose or replace each value.
 */
package com.evlaria.link.adapters;

import android.content.Context;

import com.evlaria.link.R;
import com.evlaria.link.enums.ButtonType;

/**
 * Instances are mutable and hold already resolved strings rather than resource IDs, so a title
 * fixed at construction stays as it is unless setTitle replaces it.
 */
public class ItemChangeCommand {
    private String title;
    private String content;
    /**
     * Text for the button-link control; both constructors fill it from the same string resource,
     * whatever the action ID.
     */
    private String contentButtonLink;
    /**
     * Boxed Boolean, so the setter can store null and the getter would then return null; the
     * constructors never store null.
     */
    private Boolean isChooseButtonLink;
    /**
     * Drawable resource ID, or 0 when the action has no icon; only cases 401, 502 to 506 and 1001
     * to 1003 assign one.
     */
    private int imageID;
    /**
     * The ID the switch used to pick the strings; it is kept so callers can read back which action
     * this item stands for.
     */
    private int itemActionID;
    /**
     * Has a getter but no setter, so it stays as passed to the constructor.
     */
    private ButtonType mButtonType;
    /**
     * Starts true in both constructors; only setIsCompatible changes it afterwards.
     */
    private Boolean isCompatible;

    /**
     * Lets the caller set the initial button-link flag. The defaults are set before the switch, so
     * an ID with no case here, such as 402 or 506, leaves title null, content empty and imageID 0.
     */
    public ItemChangeCommand(Context context, Boolean isChooseButonLink, int itemActionID, ButtonType buttonType) {
        // Read before the switch because it is the same for every action ID.
        contentButtonLink = context.getResources().getString(R.string.activity_change_command_button_link_content);
        this.isChooseButtonLink = isChooseButonLink;
        imageID = 0;
        this.itemActionID = itemActionID;
        // Default for actions whose case sets no description, so content is never null unless
        // setContent later stores null.
        content = "";
        mButtonType = buttonType;
        isCompatible = true;
        // Lower-cased long-press label, read once and passed as the format argument of the shared
        // content string in cases 104, 105 and 202; a label of "Long Press" becomes "long press".
        String times = context.getResources().getString(R.string.activity_change_command_title_long_press).toLowerCase();
        // Each case sets only the fields that differ from the defaults above and ends in break;
        // there is no default branch, so unknown IDs change nothing.
        switch (itemActionID) {
            case 101: {
                title = context.getResources().getString(R.string.activity_change_command_music_item_play_title);
                break;
            }

            case 102: {
                title = context.getResources().getString(R.string.activity_change_command_music_item_next_title);
                break;
            }

            case 103: {
                title = context.getResources().getString(R.string.activity_change_command_music_item_back_title);
                break;
            }

            case 104: {
                title = context.getResources().getString(R.string.activity_change_command_music_item_volume_up_title);
                // getString with a format argument fills the resource's placeholder with times.
                content = context.getResources().getString(R.string.activity_change_command_music_item_content, times);
                break;
            }

            case 105: {
                title = context.getResources().getString(R.string.activity_change_command_music_item_volume_down_title);
                content = context.getResources().getString(R.string.activity_change_command_music_item_content, times);
                break;
            }

            case 201: {
                title = context.getResources().getString(R.string.activity_change_command_selfie_item_take_picture_title);
                break;
            }

            case 202: {
                title = context.getResources().getString(R.string.activity_change_command_selfie_item_burst_picture_title);
                // Reuses the same content resource and long-press argument as cases 104 and 105.
                content = context.getResources().getString(R.string.activity_change_command_music_item_content, times);
                break;
            }

            case 301: {
                title = context.getResources().getString(R.string.list_action_next_slide_press_text_view);
                break;
            }

            case 302: {
                title = context.getResources().getString(R.string.list_action_previous_slide_press_text_view);
                break;
            }

            case 401: {
                // Cases that carry an icon set imageID, title and content together, so all three
                // describe the same action.
                imageID = R.drawable.ic_services_time_progress;
                title = context.getResources().getString(R.string.time_progress);
                content = context.getResources().getString(R.string.time_progress_content);
                break;
            }

            case 502: {
                imageID = R.drawable.ic_services_if;
                title = context.getResources().getString(R.string.activity_change_command_services_item_ifttt_title);
                content = context.getResources().getString(R.string.activity_change_command_services_item_ifttt_content);
                break;
            }

            case 503: {
                imageID = R.drawable.ic_services_yo;
                title = context.getResources().getString(R.string.activity_change_command_services_item_yo_title);
                content = context.getResources().getString(R.string.activity_change_command_services_item_yo_content);
                break;
            }

            case 504: {
                imageID = R.drawable.ic_services_harmony;
                title = context.getResources().getString(R.string.activity_change_command_services_item_harmony_title);
                content = context.getResources().getString(R.string.activity_change_command_services_item_harmony_content);
                break;
            }

            case 505: {
                imageID = R.drawable.ic_custom_services_ring_my_phone;
                title = context.getResources().getString(R.string.activity_change_command_services_item_ring_my_phone_title);
                content = context.getResources().getString(R.string.activity_change_command_services_item_ring_my_phone_content);
                break;
            }

            case 601: {
                title = context.getResources().getString(R.string.bolt_light_switch);
                content = context.getResources().getString(R.string.activity_change_command_bolt_change_brightness_detail_flash);
                break;
            }

            case 602: {
                title = context.getResources().getString(R.string.list_action_turn_off_text_view);
                break;
            }

            // Cases 1002, 1001 and 1003 are out of numeric order; order in a switch does not
            // change which case matches.
            case 1002: {
                imageID = R.drawable.ic_call;
                title = context.getResources().getString(R.string.make_a_phone_call);
                content = context.getResources().getString(R.string.automatically_call_your_friend_when_you_press_the_button);
                break;
            }

            case 1001: {
                imageID = R.drawable.ic_send_text;
                title = context.getResources().getString(R.string.send_a_text);
                content = context.getResources().getString(R.string.send_a_predefined_text_so_n_you_press_button);
                break;
            }

            case 1003: {
                imageID = R.drawable.ic_share_location;
                title = context.getResources().getString(R.string.share_location_via_text);
                content = context.getResources().getString(R.string.share_your_current_location_n_you_press_button);
                break;
            }
        }
    }

    /**
     * Same mapping as the four-argument constructor, but the button-link flag always starts false,
     * and it also handles 402 (title only) and 506 (icon, title and content).
     */
    public ItemChangeCommand(Context context, int itemActionID, ButtonType buttonType) {
        contentButtonLink = context.getResources().getString(R.string.activity_change_command_button_link_content);
        // Fixed to false here; an item that needs true must come from the other constructor or
        // have setIsChooseButtonLink called on it.
        this.isChooseButtonLink = false;
        imageID = 0;
        this.itemActionID = itemActionID;
        content = "";
        mButtonType = buttonType;
        isCompatible = true;
        // Same lower-cased long-press argument as in the other constructor, used by 104, 105 and
        // 202.
        String times = context.getResources().getString(R.string.activity_change_command_title_long_press).toLowerCase();
        // This switch repeats the one in the other constructor, so a change to the title, content
        // or icon of a shared ID has to be made in both to keep the two constructors in step.
        switch (itemActionID) {
            case 101: {
                title = context.getResources().getString(R.string.activity_change_command_music_item_play_title);
                break;
            }

            case 102: {
                title = context.getResources().getString(R.string.activity_change_command_music_item_next_title);
                break;
            }

            case 103: {
                title = context.getResources().getString(R.string.activity_change_command_music_item_back_title);
                break;
            }

            case 104: {
                title = context.getResources().getString(R.string.activity_change_command_music_item_volume_up_title);
                content = context.getResources().getString(R.string.activity_change_command_music_item_content, times);
                break;
            }

            case 105: {
                title = context.getResources().getString(R.string.activity_change_command_music_item_volume_down_title);
                content = context.getResources().getString(R.string.activity_change_command_music_item_content, times);
                break;
            }

            case 201: {
                title = context.getResources().getString(R.string.activity_change_command_selfie_item_take_picture_title);
                break;
            }

            case 202: {
                title = context.getResources().getString(R.string.activity_change_command_selfie_item_burst_picture_title);
                content = context.getResources().getString(R.string.activity_change_command_music_item_content, times);
                break;
            }

            case 301: {
                title = context.getResources().getString(R.string.list_action_next_slide_press_text_view);
                break;
            }

            case 302: {
                title = context.getResources().getString(R.string.list_action_previous_slide_press_text_view);
                break;
            }

            case 401: {
                imageID = R.drawable.ic_services_time_progress;
                title = context.getResources().getString(R.string.time_progress);
                content = context.getResources().getString(R.string.time_progress_content);
                break;
            }

            // Known only to this constructor; it sets a title and leaves content empty and imageID
            // 0.
            case 402: {
                title = context.getResources().getString(R.string.activity_change_command_activity_tagging_enable);
                break;
            }

            case 502: {
                imageID = R.drawable.ic_services_if;
                title = context.getResources().getString(R.string.activity_change_command_services_item_ifttt_title);
                content = context.getResources().getString(R.string.activity_change_command_services_item_ifttt_content);
                break;
            }

            case 503: {
                imageID = R.drawable.ic_services_yo;
                title = context.getResources().getString(R.string.activity_change_command_services_item_yo_title);
                content = context.getResources().getString(R.string.activity_change_command_services_item_yo_content);
                break;
            }

            case 504: {
                imageID = R.drawable.ic_services_harmony;
                title = context.getResources().getString(R.string.activity_change_command_services_item_harmony_title);
                content = context.getResources().getString(R.string.activity_change_command_services_item_harmony_content);
                break;
            }

            case 505: {
                imageID = R.drawable.ic_custom_services_ring_my_phone;
                title = context.getResources().getString(R.string.activity_change_command_services_item_ring_my_phone_title);
                content = context.getResources().getString(R.string.activity_change_command_services_item_ring_my_phone_content);
                break;
            }

            // Known only to this constructor; the four-argument one leaves its title null.
            case 506: {
                imageID = R.drawable.ic_custom_services_ring_my_phone;
                title = context.getResources().getString(R.string.activity_change_command_services_item_open_apps);
                content = context.getResources().getString(R.string.activity_change_command_services_item_open_apps_content);
                break;
            }

            case 601: {
                title = context.getResources().getString(R.string.bolt_light_switch);
                content = context.getResources().getString(R.string.activity_change_command_bolt_change_brightness_detail_flash);
                break;
            }

            case 602: {
                title = context.getResources().getString(R.string.list_action_turn_off_text_view);
                break;
            }

            case 1002: {
                imageID = R.drawable.ic_call;
                title = context.getResources().getString(R.string.make_a_phone_call);
                content = context.getResources().getString(R.string.automatically_call_your_friend_when_you_press_the_button);
                break;
            }

            case 1001: {
                imageID = R.drawable.ic_send_text;
                title = context.getResources().getString(R.string.send_a_text);
                content = context.getResources().getString(R.string.send_a_predefined_text_so_n_you_press_button);
                break;
            }

            case 1003: {
                imageID = R.drawable.ic_share_location;
                title = context.getResources().getString(R.string.share_location_via_text);
                content = context.getResources().getString(R.string.share_your_current_location_n_you_press_button);
                break;
            }
        }
    }

    /**
     * Null when the constructor's switch had no case for the action ID and setTitle has not been
     * called since.
     */
    public String getTitle() {
        return title;
    }

    public void setTitle(String mTitle) {
        this.title = mTitle;
    }

    /**
     * Empty string for actions whose case sets no description, such as 101 or 201.
     */
    public String getContent() {
        return content;
    }

    public void setContent(String mContent) {
        this.content = mContent;
    }

    /**
     * Same resource text for every item unless setContentButtonLink replaced it.
     */
    public String getContentButtonLink() {
        return contentButtonLink;
    }

    public void setContentButtonLink(String mContentButtonLink) {
        this.contentButtonLink = mContentButtonLink;
    }

    public Boolean getIsChooseButtonLink() {
        return isChooseButtonLink;
    }

    public void setIsChooseButtonLink(Boolean isChooseButtonLink) {
        this.isChooseButtonLink = isChooseButtonLink;
    }

    /**
     * 0 means no icon was assigned, for example for 101 or 601.
     */
    public int getImageID() {
        return imageID;
    }

    public void setImageID(int mImageID) {
        this.imageID = mImageID;
    }

    public int getItemActionID() {
        return itemActionID;
    }

    /**
     * Only stores the new ID; title, content and imageID keep the values resolved for the old one,
     * so changing 101 to 102 keeps the first title.
     */
    public void setItemActionID(int mItemActionID) {
        this.itemActionID = mItemActionID;
    }

    /**
     * Returns the value passed to the constructor, as there is no setter.
     */
    public ButtonType getButtonType() {
        return mButtonType;
    }

    /**
     * True after construction; returns the boxed value, so null if setIsCompatible(null) was
     * called.
     */
    public Boolean getIsCompatible() {
        return isCompatible;
    }

    public void setIsCompatible(Boolean isCompatible) {
        this.isCompatible = isCompatible;
    }
}
