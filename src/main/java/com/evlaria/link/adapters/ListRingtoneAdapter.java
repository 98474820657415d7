/*
 * Feeds a ListView of ringtones, showing each name with a check icon beside the one whose name
 * matches the current ringtone. The current ringtone is set and read from outside through
 * setCurrentRingtone and getCurrentRingtone. The adapter never changes it itself, so the owner
 * must call notifyDataSetChanged after setting a new one for the check to move.
 */
package com.evlaria.link.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.evlaria.link.R;
import com.evlaria.link.customs.TypefaceTextView;
import com.evlaria.link.models.Ringtone;

import java.util.List;

public class ListRingtoneAdapter extends BaseAdapter {

    private List<Ringtone> mListRingtones;
    /**
     * Must be set before the list is first drawn, since getView calls getName on it for every row.
     */
    private Ringtone mCurrentRingtone;
    private Context mContext;

    public ListRingtoneAdapter(Context context, List<Ringtone> listRingtone) {
        this.mContext = context;
        this.mListRingtones = listRingtone;
    }

    @Override
    public int getCount() {
        return mListRingtones.size();
    }

    @Override
    public Object getItem(int i) {
        return mListRingtones.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {

        RingtoneItem holder;

        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.ringtone_item, parent, false);

            holder = new RingtoneItem();

            holder.name = (TypefaceTextView) convertView.findViewById(R.id.ringtoneName);
            holder.checkIcon = (ImageView) convertView.findViewById(R.id.checkIcon);
            convertView.setTag(holder);

        } else {
            holder = (RingtoneItem) convertView.getTag();
        }

        String name = mListRingtones.get(i).getName();
        holder.name.setText(name);

        // Matching is by name, so a different Ringtone object with the same name counts as
        // current, and if two entries share that name both rows show the check.
        if (name.equals(mCurrentRingtone.getName())) {
            holder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            // Hiding the icon here clears one left over on a recycled row.
            holder.checkIcon.setVisibility(View.GONE);
        }
        return convertView;
    }

    public Ringtone getCurrentRingtone() {
        return mCurrentRingtone;
    }

    public void setCurrentRingtone(Ringtone mCurrentRingtone) {
        this.mCurrentRingtone = mCurrentRingtone;
    }

    private class RingtoneItem {
        TypefaceTextView name;
        ImageView checkIcon;
    }
}
