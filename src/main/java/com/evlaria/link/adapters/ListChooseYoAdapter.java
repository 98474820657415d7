/*
 * Feeds a ListView of contacts where each row shows a name and a check mark, and tapping a row
 * toggles that contact's checked flag in place. The list given to the constructor is kept by
 * reference, so checked state lives on the ItemYoContact objects themselves and the caller reads
 * the selection back from its own list. Any number of rows may be checked at once.
 */
package com.evlaria.link.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.evlaria.link.R;
import com.evlaria.link.customs.TypefaceTextView;

import java.util.List;

public class ListChooseYoAdapter extends BaseAdapter {

    /**
     * Shared with the caller, and getCount and getView read it on every call, so edits to it
     * appear once notifyDataSetChanged runs.
     */
    private List<ItemYoContact> listYoContacts;

    public ListChooseYoAdapter(List<ItemYoContact> items) {
        listYoContacts = items;
    }

    @Override
    public int getCount() {
        return listYoContacts.size();
    }

    @Override
    public Object getItem(int i) {
        return listYoContacts.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {

        ItemYoContactHolder holder;

        // Rows are recycled: a row is inflated and its child views looked up only once, then the
        // holder kept in the row's tag is reused when the row shows another position.
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_choose_yo, parent, false);

            holder = new ItemYoContactHolder();
            holder.name = (TypefaceTextView) convertView.findViewById(R.id.item_choose_yo_text_view_name);
            holder.checkIcon = (View) convertView.findViewById(R.id.item_choose_yo_image_view_check_icon);
            holder.root = (RelativeLayout) convertView.findViewById(R.id.item_choose_yo_relative_layout_item_root);
            convertView.setTag(holder);

        } else {

            holder = (ItemYoContactHolder) convertView.getTag();
        }

        ItemYoContact yoNameContact = listYoContacts.get(i);
        holder.name.setText(yoNameContact.getNameContact());

        // Visibility is set in both branches because a recycled row may still show the icon of the
        // contact it showed before.
        if (yoNameContact.isCheckContact()) {

            holder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            holder.checkIcon.setVisibility(View.GONE);
        }

        // The contact itself, not the position, is stored on the root, so the listener toggles
        // whichever contact this row was last bound to.
        holder.root.setTag(yoNameContact);

        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RelativeLayout root = (RelativeLayout) view;
                ItemYoContact contact = (ItemYoContact) root.getTag();

                View checkIcon = view.findViewById(R.id.item_choose_yo_image_view_check_icon);

                if (contact.isCheckContact()) {
                    checkIcon.setVisibility(View.GONE);
                    contact.setCheckContact(false);
                } else {
                    checkIcon.setVisibility(View.VISIBLE);
                    contact.setCheckContact(true);
                }

                // The icon was already flipped directly, and the redraw keeps every visible row in
                // step with the flags.
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    private class ItemYoContactHolder {
        TypefaceTextView name;
        View checkIcon;
        RelativeLayout root;
    }
}
