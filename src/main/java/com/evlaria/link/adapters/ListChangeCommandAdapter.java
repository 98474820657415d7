/*
 * Backs a list of selectable commands for one button and lets the user link, unlink or edit a
 * command from each row. The constructor builds the full command catalogue once, varying which
 * items are added and which are compatible by gesture, tracker flag and device serial. It then
 * marks the item matching the existing mapping as linked and filters the catalogue by button type
 * into the list the rows show. getView styles each row from the item's linked and compatible flags
 * and attaches click handlers. Those handlers check runtime permissions for some actions, show a
 * warning dialog when the current selection is action 402, and pass the outcome to the registered
 * CommandCallback. That callback must be registered before any row is clicked, because the
 * handlers call it directly.
 */
package com.evlaria.link.adapters;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evlaria.link.R;
import com.evlaria.link.customs.TypefaceTextView;
import com.evlaria.link.entities.Mapping;
import com.evlaria.link.enums.ButtonType;
import com.evlaria.link.enums.Gesture;
import com.evlaria.link.utils.ConfigUtils;
import com.evlaria.link.utils.DeviceCheckerUtils;
import com.evlaria.link.utils.DeviceUtils;
import com.evlaria.link.utils.PermissionUtils;
import com.evlaria.link.utils.ServiceStreamingUtil;

import java.util.ArrayList;
import java.util.List;

public class ListChangeCommandAdapter extends BaseAdapter {
	
	private static final String TAG = ListChangeCommandAdapter.class
			.getSimpleName();
	
    private Context context;
    private Mapping mapping;
    /**
     * Set to the catalogue item whose action matches the mapping, and cleared on unlink. While it
     * holds action 402, linking any other command opens the warning dialog instead of mapping
     * straight away.
     */
    private ItemChangeCommand selectedChangeCommand;
    /**
     * Compared against Gesture ordinals, so callers must pass an ordinal value.
     */
    private int gesture;
    private String serial;
    /**
     * Keeps action 401 compatible on single press and stops the whole-row tap handler from being
     * attached to the 401 row.
     */
    private boolean isActivityTracker;
    
    private ButtonType buttonType;
    /**
     * Full catalogue built once per adapter. listCommandSelected holds the same item objects, so
     * flag changes made through one list show up in the other.
     */
    private List<ItemChangeCommand> listCommandDefault;
    private List<ItemChangeCommand> listCommandSelected;
    private CommandCallback callback;
    /**
     * Starts true and is set false when a permission state allows the action, when the permission
     * dialog is dismissed, or when the dialog is suppressed. Nothing in this class sets it back to
     * true, so once it is false, later link clicks go straight to the mapping step.
     */
    private boolean isShowPopupPermission = true;
    
    /**
     * Fields are assigned before initListCommandDefault because it reads gesture,
     * isActivityTracker, serial and mapping. The filtered list is built afterwards because it
     * needs both the catalogue and buttonType.
     */
    public ListChangeCommandAdapter(final Context context, String serial, final Mapping dbMaping, final ButtonType mButtonType, final int gesture, boolean isActivityTracker) {
    	super();
    	this.context = context;
        this.mapping = dbMaping;
        this.serial = serial;
        this.buttonType = mButtonType;
        this.gesture = gesture;
        this.isActivityTracker = isActivityTracker;
        initListCommandDefault();
        listCommandSelected = getListCommandByType();
    }
    
    @Override
    public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        // Count of the filtered list; this is 0 when no catalogue item has the current button
        // type.
        return listCommandSelected.size();
    }

    @Override
    public ItemChangeCommand getItem(int position) {
        return listCommandSelected.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
    
    /**
     * Static, so it is shared by every adapter instance. It holds the position of the last linked
     * row drawn or the last row whose link or edit button was clicked, and tapping the 401 row
     * resets it to 0.
     */
    private static int currentItem = 0;

    /**
     * ViewHolder is here to improve your performance by enabling your ListView
     * to recycle views.
     *
     */
    private class ChangeCommandHolder {
        public ImageView imIcon;
        public TextView tvTitle;
        public TextView tvContent;
        public TextView tvContentButtonLink;
        public RelativeLayout rlLink;
        public RelativeLayout rlRoot;
        public RelativeLayout rlUnlink;
        public RelativeLayout rlEdit;
        public RelativeLayout rlGroupUnlink;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ItemChangeCommand dataMaping = getItem(position);
        ChangeCommandHolder holder;

        // Inflate and look up child views only when no recycled view is offered; otherwise reuse
        // the holder stored in the view's tag.
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_change_command, parent,
                    false);

            holder = new ChangeCommandHolder();

            holder.imIcon = (ImageView) convertView
                    .findViewById(R.id.item_change_command_image_view_icon);
            // These casts require the layout to supply TypefaceTextView for these ids, or they
            // fail at bind time.
            holder.tvTitle = (TypefaceTextView) convertView
                    .findViewById(R.id.item_change_command_title);
            
            holder.tvContent = (TypefaceTextView) convertView
                    .findViewById(R.id.item_change_command_content);
            holder.tvContentButtonLink = (TypefaceTextView) convertView
                    .findViewById(R.id.item_change_command_content_button_link);
            holder.rlLink = (RelativeLayout) convertView
                    .findViewById(R.id.item_change_command_relative_layout_button_link);
            
            holder.rlRoot = (RelativeLayout) convertView
                    .findViewById(R.id.item_change_command_root);
            
            holder.rlUnlink = (RelativeLayout) convertView
                    .findViewById(R.id.item_change_command_relative_layout_button_unlink);
            
            holder.rlEdit = (RelativeLayout) convertView
                    .findViewById(R.id.item_change_command_relative_layout_button_edit);
            
            holder.rlGroupUnlink = (RelativeLayout) convertView
                    .findViewById(R.id.item_change_command_relative_layout_group_button_unlink);
            
            convertView.setTag(holder);

        } else {
            holder = (ChangeCommandHolder) convertView.getTag();
        }

        int iconResId = dataMaping.getImageID();
        // A resource id of 0 means the item has no icon, so the ImageView is hidden rather than
        // left showing a recycled image.
        if (iconResId == 0) {
            holder.imIcon.setVisibility(View.GONE);
        } else {
            holder.imIcon.setImageResource(iconResId);
            holder.imIcon.setVisibility(View.VISIBLE);
        }
        holder.tvTitle.setText(dataMaping.getTitle());
        holder.tvContent.setText(dataMaping.getContent());
        // Content shorter than 2 characters is hidden, so an empty or one-character description
        // leaves no blank line in the row.
        if(holder.tvContent.length() < 2){
        	holder.tvContent.setVisibility(View.GONE);
        }else{
        	holder.tvContent.setVisibility(View.VISIBLE);
        }
        
        int actionID = dataMaping.getItemActionID();
        
        // A linked streaming action gets the taller height and every other row gets the shorter
        // one. The branches below can still override this height.
        if (ServiceStreamingUtil.isStreamingAction(actionID) && dataMaping.getIsChooseButtonLink()) {
        	AbsListView.LayoutParams params = new AbsListView.LayoutParams(
        			AbsListView.LayoutParams.MATCH_PARENT,
				    (int)convertView.getResources().getDimension(R.dimen.item_change_command_height_root_ring_my_phone_is_unlink));
        	holder.rlRoot.setLayoutParams(params);
        }else{
        	AbsListView.LayoutParams params = new AbsListView.LayoutParams(
        			AbsListView.LayoutParams.MATCH_PARENT,
				    (int)convertView.getResources().getDimension(R.dimen.item_change_command_height_root_ring_my_phone_is_link));
        	holder.rlRoot.setLayoutParams(params);
        }
        
        // For a linked item, an editable action gets the taller row and shows the group holding
        // the unlink and edit buttons. A non-editable action reuses the single link button as an
        // unlink button with black text and its own background.
        if(dataMaping.getIsChooseButtonLink()){
        	currentItem = position;
        	if (ServiceStreamingUtil.isEditableAction(actionID)) {
        		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
        				AbsListView.LayoutParams.MATCH_PARENT,
					    (int)convertView.getResources().getDimension(R.dimen.item_change_command_height_root_ring_my_phone_is_unlink));
            	holder.rlRoot.setLayoutParams(params);
				holder.rlLink.setVisibility(View.GONE);
				holder.rlGroupUnlink.setVisibility(View.VISIBLE);
			}else{
			    	holder.tvContentButtonLink.setTextColor(Color.BLACK);
			    		 holder.rlLink.setBackground(convertView.getResources()
				                    .getDrawable(R.drawable.mystyle_button_command_round_shape));
			    	holder.rlLink.setVisibility(View.VISIBLE);
					holder.rlGroupUnlink.setVisibility(View.GONE);
					holder.tvContentButtonLink.setText(R.string.activity_change_command_button_unlink_content);
				
			}
		} else {
			// For an unlinked item, both branches give the link button the link-style background,
			// and the streaming branch also resets the row to the shorter height. The button is
			// then shown with white link text.
			if (ServiceStreamingUtil.isStreamingAction(actionID)) {
               	 AbsListView.LayoutParams params = new AbsListView.LayoutParams(
               			AbsListView.LayoutParams.MATCH_PARENT,
                            (int)convertView.getResources().getDimension(R.dimen.item_change_command_height_root_ring_my_phone_is_link));
                holder.rlRoot.setLayoutParams(params);
                holder.rlLink.setBackgroundDrawable(convertView.getResources()
                        .getDrawable(R.drawable.mystyle_button_command_round_shape_link));
               	}else {
					holder.rlLink.setBackground(convertView.getResources()
		                    .getDrawable(R.drawable.mystyle_button_command_round_shape_link));
				}	
            holder.tvContentButtonLink.setTextColor(Color.WHITE);
            holder.rlLink.setVisibility(View.VISIBLE);
            holder.rlGroupUnlink.setVisibility(View.GONE);
            holder.tvContentButtonLink.setText(R.string.activity_change_command_button_link_content);
		}
        
     // status command:
        if(!dataMaping.getIsCompatible()){// non compatible command
        	holder.tvContentButtonLink.setTextColor(convertView.getResources().getColor(R.color.white_30));
            holder.tvTitle.setTextColor(convertView.getResources().getColor(R.color.white_30));
            holder.tvContent.setTextColor(convertView.getResources().getColor(R.color.white_30));
            
            holder.rlLink.setBackgroundDrawable(convertView.getResources()
                    .getDrawable(R.drawable.command_grey_out_shape));
            holder.tvContentButtonLink.setText(R.string.activity_change_command_button_link_content);
            holder.rlGroupUnlink.setVisibility(View.GONE);
            holder.rlLink.setVisibility(View.VISIBLE);
            
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
				    (int) convertView.getResources().getDimension(
							R.dimen.item_change_command_height_root_ring_my_phone_is_link));
        	holder.rlRoot.setLayoutParams(params);
        	if (actionID != 401) {
        		holder.rlLink.setEnabled(false);
        		convertView.setOnClickListener(null);
        		return convertView;
			}
        } else {
	    	// have compatible command
	    	holder.rlLink.setEnabled(true);
	    	holder.tvTitle.setTextColor(Color.WHITE);
	        holder.tvContent.setTextColor(Color.WHITE);
        }
		
		// The position stored as the tag is read back in the handler to find the clicked item.
		holder.rlLink
				.setTag(position);
		holder.rlLink.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i("+A ListChangeCommand", "Link Click");
				int pos = (Integer) v.getTag();
				currentItem = pos;
				ItemChangeCommand itemMap = getItem(pos);
				int actionID = itemMap.getItemActionID();
				Activity activity = (Activity) v.getContext();

				// A permission state of 0 clears the flag so mapping can proceed, and states 1 or
				// 3 open the permission dialog. Any other state leaves the flag untouched, so
				// mapping is skipped while the flag is still true.
				switch (itemMap.getItemActionID()) {
				case 1002:
					int callStatePermission = PermissionUtils
							.getStatePermissionLinkApp(
									Manifest.permission.CALL_PHONE, activity);

					switch (callStatePermission) {
					case 0:
						isShowPopupPermission = false;
						break;
					case 1:
					case 3:
						showDialogAppPermission(v.getContext());
						break;
					default:
						break;
					}

					break;

				case 1001:
				case 1003:
					int smsStatePermission = PermissionUtils
							.getStatePermissionLinkApp(
									Manifest.permission.SEND_SMS, activity);

					switch (smsStatePermission) {
					case 0:
						isShowPopupPermission = false;
						break;
					case 1:
					case 3:
						showDialogAppPermission(v.getContext());
						break;
					default:
						break;
					}

					break;

				// Actions with no permission check clear the flag and go straight to the mapping
				// step.
				default:
					isShowPopupPermission = false;
					break;
				}

				// A linked item is unmapped, and action 402 asks for confirmation first. An
				// unlinked item goes to the non-HID or HID callback, with the warning dialog shown
				// first when the current selection is 402. Example: with 402 selected, tapping an
				// unlinked HID action 201 opens the dialog with processHIDMapping true and
				// processUnmap false, so Yes calls onProcessHidMapping(201).
				if (!isShowPopupPermission) {
					if (itemMap.getIsChooseButtonLink()) {
						if (actionID == 402) {
							showDialogActivityTaggingWarning(actionID, false,
									true);
						} else {
							callback.onProcessUnmap(actionID);
						}

					} else {
						Log.d(TAG, "onClick: actionID = " + actionID);
						if (ServiceStreamingUtil.isNonHidAction(actionID)) {
							if (null != selectedChangeCommand
									&& selectedChangeCommand.getItemActionID() == 402) {
								showDialogActivityTaggingWarning(actionID,
										false, false);
							}else{
								callback.onProcessNonHidMapping(actionID, false);
							}
							
						} else {
							if (null != selectedChangeCommand
									&& selectedChangeCommand.getItemActionID() == 402) {
								showDialogActivityTaggingWarning(actionID,
										true, false);
							}else {
								callback.onProcessHidMapping(actionID);
							}
							
						}
					}
				}

			}
        });
        
        // Unlinking notifies the callback first, then clears the selection and the item's linked
        // flag. notifyDataSetChanged then redraws every row from the item flags.
        holder.rlUnlink
				.setTag(position);
		holder.rlUnlink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("+A ListChangeCommand", "Unlink Click");
				int pos = (Integer) v.getTag();
				ItemChangeCommand itemMap = getItem(pos);	
				
				callback.onProcessUnmap(itemMap.getItemActionID());
				// Actions 503 and 504 also remove their saved token string from ConfigUtils.
				switch (itemMap.getItemActionID()) {
				case 503:
					ConfigUtils.removeString(v.getContext(),
							"yo_token");
					break;
				case 504:
					ConfigUtils.removeString(v.getContext(),
							"harmony_token");
				default:
					break;
				}				
				
				// Views are found by id from the root view and reset to the unlinked layout before
				// the refresh below.
				RelativeLayout rlLink = (RelativeLayout) v.getRootView().findViewById(R.id.item_change_command_relative_layout_button_link);
				RelativeLayout rlRoot = (RelativeLayout) v.getRootView().findViewById(R.id.item_change_command_root);
				RelativeLayout rlGroupUnlink = (RelativeLayout) v.getRootView().findViewById(R.id.item_change_command_relative_layout_group_button_unlink);
				selectedChangeCommand = null;
				itemMap.setIsChooseButtonLink(false);
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
					    (int) v.getResources().getDimension(
								R.dimen.item_change_command_height_root_ring_my_phone_is_link));
            	rlRoot.setLayoutParams(params);
				rlLink.setVisibility(View.VISIBLE);
				rlGroupUnlink.setVisibility(View.GONE);
				notifyDataSetChanged();
			}
		});   
		
		holder.rlEdit
				.setTag(position);
		// Edit always goes through the non-HID path with isEdit true, and it records the clicked
		// position in currentItem.
		holder.rlEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i("+A ListChangeCommand", "Edit Click");
				int pos = (Integer)v.getTag();
				currentItem = pos;
				ItemChangeCommand itemMap = getItem(pos);
				callback.onProcessNonHidMapping(itemMap.getItemActionID(), true);
			}
        });	
		
		// Only the 401 row, and only when the tracker flag is off, reacts to a tap anywhere on the
		// row; it sets currentItem to 0, not to the row position. Other rows get a null listener
		// so a recycled view does not keep an old one.
		if (actionID == 401 && !isActivityTracker) {
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					currentItem = 0;
					callback.onProcessNonHidMapping(401, false);
					
				}
			});
		}else {
			convertView.setOnClickListener(null);
		}
			
       
        return convertView;
    }
    
    /**
     * Yes runs exactly one callback: unmap when processUnmap is set, otherwise HID or non-HID
     * mapping according to processHIDMapping. No only dismisses. A touch outside the dialog does
     * not close it, so one of the buttons has to be chosen.
     */
    private void showDialogActivityTaggingWarning(final int actionID, 
    		final boolean processHIDMapping, final boolean processUnmap){
    	final MaterialDialog dialog = new MaterialDialog.Builder(context)
		.customView(R.layout.dialog_activity_tagging_warning, false).build();
    	
    	// A transparent window background lets the custom layout's own shape show as the dialog's
    	// outline.
    	dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		dialog.setCanceledOnTouchOutside(false);
		
		View rlYes = dialog.getCustomView().findViewById(R.id.rl_activity_tagging_yes);
		rlYes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (!processUnmap) {
					if (processHIDMapping) {
						callback.onProcessHidMapping(actionID);
					} else {
						callback.onProcessNonHidMapping(actionID, false);
					}
				}else {
					callback.onProcessUnmap(actionID);
				}
				dialog.dismiss();
			}
		});
		View rlNo = dialog.getCustomView().findViewById(R.id.rl_activity_tagging_no);
		rlNo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
    }
    
    /**
     * The dialog opens only while the flag is true and the stored popup_permission string is null
     * or empty; otherwise the flag is cleared. In the link handler this means a suppressed dialog
     * lets mapping run in the same click. A shown dialog leaves the flag true for that click, and
     * only after Settings or Cancel clears it does the next click proceed.
     */
    private void showDialogAppPermission(final Context context) {
		String showPopupPermission = ConfigUtils
				.getString(context, "popup_permission");
		if (isShowPopupPermission
				&& (showPopupPermission == null || showPopupPermission.isEmpty())) {
			final MaterialDialog dialog = new MaterialDialog.Builder(context)
					.customView(R.layout.dialog_panic_app_permissions, false)
					.build();

			dialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
			dialog.setCanceledOnTouchOutside(false);

			View settings = dialog
					.getCustomView()
					.findViewById(
							R.id.dialog_panic_app_permission_rl_bt_settings);
			settings.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					DeviceUtils.openSettingsInfoApp(v.getContext());
					isShowPopupPermission = false;
					dialog.dismiss();
				}
			});
			View cancel = dialog
					.getCustomView()
					.findViewById(R.id.dialog_panic_app_permission_rl_bt_cancel);
			cancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					isShowPopupPermission = false;
					dialog.dismiss();
				}
			});

			CheckBox cbPopup = (CheckBox) dialog
					.getCustomView()
					.findViewById(
							R.id.dialog_panic_app_permission_cb_app_permissions);

			// Checking stores a non-empty value under popup_permission, which suppresses the
			// dialog from then on, and unchecking removes it.
			cbPopup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						ConfigUtils
								.setString(buttonView.getContext(),
										"popup_permission",
										"true");
					} else {
						ConfigUtils
								.removeString(buttonView.getContext(),
										"popup_permission");
					}

				}
			});

			dialog.show();
		} else {

			isShowPopupPermission = false;
		}
	}
    
    /**
     * Refilters the same catalogue objects for the new type, so linked flags and the selection
     * survive the switch.
     */
    public void notifyAdapterChanged(ButtonType buttonType) {
		this.buttonType = buttonType;
		listCommandSelected = getListCommandByType();
		notifyDataSetChanged();
	}
    
    public void registerCallback(CommandCallback callback){
    	this.callback = callback;
    }
    
    /**
     * Keeps catalogue order and compares enum identity. When no item has the current type, it
     * returns an empty list and the list shows no rows.
     */
    private List<ItemChangeCommand> getListCommandByType(){
    		List<ItemChangeCommand> list = new ArrayList<ItemChangeCommand>();
    		for (ItemChangeCommand itemMaping : listCommandDefault) {
    			if(itemMaping.getButtonType() == buttonType){
    				list.add(itemMaping);
    			}
    		}
    		return list;
    }
    
    /**
     * Every method receives the item's action ID. isEdit tells a new non-HID mapping apart from
     * editing an existing one.
     */
    public interface CommandCallback{
    	void onProcessHidMapping(int actionID);
    	void onProcessNonHidMapping(int actionID, boolean isEdit);
    	void onProcessUnmap(int actionID);
    }
    
    /**
     * Insertion order here becomes display order within each button type. Any gesture other than
     * long press marks 104, 105 and 202 incompatible. Action 401 is added only for single press
     * and is incompatible unless the tracker flag is on. The serial checks decide whether 302, 602
     * and 402 are added and whether 601 gets its alternate description.
     */
    private void initListCommandDefault() {
    	
		listCommandDefault = new ArrayList<ItemChangeCommand>();
		
        ItemChangeCommand playAndPause = new ItemChangeCommand(context, 101, ButtonType.MUSIC);
        ItemChangeCommand nextTrack = new ItemChangeCommand(context, 102, ButtonType.MUSIC);
        ItemChangeCommand previousTrack = new ItemChangeCommand(context, 103, ButtonType.MUSIC);
        ItemChangeCommand volumeUp = new ItemChangeCommand(context, 104, ButtonType.MUSIC);
        ItemChangeCommand volumeDown = new ItemChangeCommand(context, 105, ButtonType.MUSIC);
        
        ItemChangeCommand remoteShutterTrigger = new ItemChangeCommand(context, 201, ButtonType.SELFIE);
        ItemChangeCommand remoteBurstShot = new ItemChangeCommand(context, 202, ButtonType.SELFIE);
        
        ItemChangeCommand ifLogger = new ItemChangeCommand(context, 502, ButtonType.ACTIVITY);
        
        if (gesture != Gesture.LONG_PRESS.ordinal()) {
        	volumeUp.setIsCompatible(false);
        	volumeDown.setIsCompatible(false);
        	remoteBurstShot.setIsCompatible(false);
		}
        
        listCommandDefault.add(playAndPause);
        listCommandDefault.add(nextTrack);
        listCommandDefault.add(previousTrack);
        listCommandDefault.add(volumeUp);
        listCommandDefault.add(volumeDown);

        
        listCommandDefault.add(remoteShutterTrigger);
        listCommandDefault.add(remoteBurstShot);
        
        ItemChangeCommand eventTagging = new ItemChangeCommand(context, 401, ButtonType.ACTIVITY);
        
        if (gesture == Gesture.SINGLE_PRESS.ordinal()) {
        	if (!isActivityTracker) {
				eventTagging.setIsCompatible(false);
			}
        	listCommandDefault.add(eventTagging);
		}
        
        ItemChangeCommand ua_cloud = new ItemChangeCommand(context, 503, ButtonType.ACTIVITY);
		listCommandDefault.add(ua_cloud);

        listCommandDefault.add(ifLogger);

        ItemChangeCommand harmonys_health_cloud = new ItemChangeCommand(context, 504, ButtonType.ACTIVITY);
        listCommandDefault.add(harmonys_health_cloud);

		ItemChangeCommand furhealth_cloud = new ItemChangeCommand(context, 505, ButtonType.ACTIVITY);
		listCommandDefault.add(furhealth_cloud);
        
		ItemChangeCommand panic_sms = new ItemChangeCommand(context,
				1001,
				ButtonType.PANIC);
		listCommandDefault.add(panic_sms);
		
		ItemChangeCommand panic_call = new ItemChangeCommand(context,
				1002,
				ButtonType.PANIC);
		listCommandDefault.add(panic_call);
		
		ItemChangeCommand panic_call_sms = new ItemChangeCommand(context,
				1003,
				ButtonType.PANIC);
		listCommandDefault.add(panic_call_sms);

		ItemChangeCommand closeDis = new ItemChangeCommand(context, 301, ButtonType.PRESENTATION);
        listCommandDefault.add(closeDis);
        
        DeviceCheckerUtils deviceCheckerUtils = DeviceCheckerUtils.getInstance(context);
        if (!deviceCheckerUtils.isPluto(serial) && !deviceCheckerUtils.isBMW(serial)) {
			ItemChangeCommand startSmileyGame = new ItemChangeCommand(context, 302, ButtonType.PRESENTATION);
	        listCommandDefault.add(startSmileyGame);
		}
        ItemChangeCommand changeBrightness = new ItemChangeCommand(context, 
        		601, ButtonType.BOLT_CONTROL);
        
        if (deviceCheckerUtils.isPluto(serial) || deviceCheckerUtils.isBMW(serial) || deviceCheckerUtils.isSilvretta(serial)) {
        	listCommandDefault.add(changeBrightness);
			changeBrightness.setContent(context.getResources().getString(R.string.activity_change_command_bolt_change_brightness_detail_pluto));
			
			if (deviceCheckerUtils.isPluto(serial) || deviceCheckerUtils.isBMW(serial)) {
				ItemChangeCommand eventTagging402 = new ItemChangeCommand(context, 402, ButtonType.ACTIVITY_TAGGING);
				listCommandDefault.add(eventTagging402);
			}
		}else {
			ItemChangeCommand turnOff = new ItemChangeCommand(context, 602, ButtonType.BOLT_CONTROL);

			listCommandDefault.add(changeBrightness);
			listCommandDefault.add(turnOff);	
		}

        
        // if user have link one comment 
        if(null != mapping){
            // The first catalogue item with the mapped action is marked linked and selected. Since
            // the whole catalogue is searched, that item may belong to a different button type and
            // so not be shown. If nothing matches, no item is selected.
            int linkAction = mapping.getAction();
            for (ItemChangeCommand tempCommand : listCommandDefault) {
               if(tempCommand.getItemActionID() == linkAction){
            	   tempCommand.setIsChooseButtonLink(true);
            	   selectedChangeCommand = tempCommand;
            	   break;
               }
            }
        }
    }
	
	public ItemChangeCommand getSelectedCommand(){
		return selectedChangeCommand;
	}
	
	/**
	 * Replaces only the selection reference and does not change any item's linked flag.
	 */
	public void setSelectedCommand(ItemChangeCommand selectedMapping){
		this.selectedChangeCommand = selectedMapping;
	}
	
	/**
	 * Returns the list backing the rows itself, so changes to it affect what is displayed once
	 * notifyDataSetChanged runs.
	 */
	public List<ItemChangeCommand> getListCommandSelected(){
		return listCommandSelected;
	}
	
	/**
	 * Reads the static value, so it reflects the last change made by any instance.
	 */
	public int getCurrentItem(){
		return currentItem;
	}
}
