/*
 * Feeds a ListView of Harmony activities in which one row at a time is meant to be checked, and
 * reports each tap to a callback. getView draws each activity's name and check icon from its
 * isCheck flag and remembers the last checked activity it drew. A tap clears that remembered
 * activity, checks the tapped one or unchecks it if it was already checked, asks for a redraw,
 * then passes the tapped activity to the callback. Checked state is kept on the HarmonyActivityHub
 * objects in the caller's list.
 */
package com.evlaria.link.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evlaria.link.R;
import com.evlaria.link.customs.TypefaceTextView;
import com.evlaria.link.models.HarmonyActivityHub;

import java.util.List;

public class ListHarmonyHubAdapter extends BaseAdapter {

    private HarmonyHubAdapterCallback harmonyHubAdapterCallback;
    private List<HarmonyActivityHub> listHarmonyActivityHubs;
    /**
     * Holds an activity, not an index: the one last seen checked in getView or last tapped, used
     * to uncheck the earlier choice when another row is picked.
     */
    private HarmonyActivityHub selectItemPosition;

    public ListHarmonyHubAdapter(HarmonyHubAdapterCallback adapterCallback, List<HarmonyActivityHub> listHarmonyActivity) {
        listHarmonyActivityHubs = listHarmonyActivity;
        harmonyHubAdapterCallback = adapterCallback;
    }

    @Override
    public int getCount() {
        return listHarmonyActivityHubs.size();
    }

    @Override
    public Object getItem(int i) {
        return listHarmonyActivityHubs.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {

        HarmonyHubHolder holder;

        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_choose_activity_harmony, parent, false);

            holder = new HarmonyHubHolder();

            holder.name = (TypefaceTextView) convertView.findViewById(R.id.item_choose_activity_harmony_text_view_activity_name);
            holder.checkIcon = (ImageView) convertView.findViewById(R.id.item_choose_activity_harmony_image_view_check_icon);
            holder.root = (RelativeLayout) convertView.findViewById(R.id.item_choose_activity_harmony_relative_layout_root);

            convertView.setTag(holder);

        } else {
            holder = (HarmonyHubHolder) convertView.getTag();
        }

        HarmonyActivityHub hubObj = listHarmonyActivityHubs.get(i);
        holder.name.setText(hubObj.getName());

        if (hubObj.isCheck()) {
            holder.checkIcon.setVisibility(View.VISIBLE);
            // This runs only while a row is drawn, so it records the checked activity only once
            // that activity's row has been drawn.
            selectItemPosition = listHarmonyActivityHubs.get(i);
        } else {
            holder.checkIcon.setVisibility(View.GONE);
        }

        // The position is stored and rebound on every getView, so a recycled row's listener looks
        // up the activity now at that position.
        holder.root.setTag(i);
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RelativeLayout root = (RelativeLayout) view;
                int tagPosition = (Integer) (root.getTag());
                HarmonyActivityHub _activity = listHarmonyActivityHubs.get(tagPosition);
                ImageView img = (ImageView) view.findViewById(R.id.item_choose_activity_harmony_image_view_check_icon);

                // Tapping the checked row unchecks it, leaving no row checked, while
                // selectItemPosition still points at it.
                if (_activity.isCheck()) {
                    img.setVisibility(View.GONE);
                    _activity.setCheck(false);
                } else {

                    // Example: with row 2 checked, tapping row 5 sets row 2's flag to false here
                    // and row 5's to true below; row 2's icon goes away on the redraw that
                    // follows.
                    if (selectItemPosition != null) {
                        selectItemPosition.setCheck(false);
                    }

                    img.setVisibility(View.VISIBLE);
                    _activity.setCheck(true);
                }
                selectItemPosition = _activity;
                notifyDataSetChanged();

                // The callback gets the tapped activity whether it was just checked or just
                // unchecked, so the receiver has to read isCheck to tell which.
                harmonyHubAdapterCallback.HarmonyCallback(selectItemPosition);
            }
        });
        return convertView;
    }

    public class HarmonyHubHolder {
        TypefaceTextView name;
        ImageView checkIcon;
        RelativeLayout root;
    }

    /**
     * Implemented by the owner of this adapter and called once per tap, after notifyDataSetChanged
     * has been requested.
     */
    public interface HarmonyHubAdapterCallback{
        public void HarmonyCallback(HarmonyActivityHub _activityHub);
    }
}
