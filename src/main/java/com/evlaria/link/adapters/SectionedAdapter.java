/*
 * Joins several captioned sections, each backed by a ListHarmonyHubAdapter, into one list in which
 * every section gives a header row followed by its adapter's rows. Subclasses build the header
 * view; each position lookup walks the sections in order, taking off each section's size (its
 * count plus one for the header) until the position falls inside one. View types are renumbered so
 * 0 means header and each section's types follow in their own block.
 */
package com.evlaria.link.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

abstract public class SectionedAdapter extends BaseAdapter {

    protected abstract View getHeaderView(String caption, int index,
                                          View convertView, ViewGroup parent);

    class Section {
        String caption;
        ListHarmonyHubAdapter adapter;

        Section(String caption, ListHarmonyHubAdapter adapter) {
            this.caption = caption;
            this.adapter = adapter;
        }
    }

    private static int TYPE_SECTION_HEADER = 0;

    private List<Section> mListSections;

    public SectionedAdapter() {
        mListSections = new ArrayList<SectionedAdapter.Section>();
    }

    public void addSection(String caption, ListHarmonyHubAdapter adapter) {
        mListSections.add(new Section(caption, adapter));
    }

    @Override
    public Object getItem(int position) {
        for (Section section : mListSections) {
            if (position == 0)
                return section;
            // With sections of 2 and 3 rows, sizes are 3 and 4: position 4 passes the first
            // section, becomes 1 in the second and maps to that adapter's item 0.
            int size = section.adapter.getCount() + 1;
            if (position < size)
                return section.adapter.getItem(position - 1);
            position -= size;
        }
        return null;
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Section section : mListSections) {
            total += section.adapter.getCount() + 1;
        }
        return total;
    }

    @Override
    public int getViewTypeCount() {
        int total = 1;
        for (Section section : mListSections) {
            total += section.adapter.getViewTypeCount();
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        // Each section's types are shifted past the header type and all earlier sections' types;
        // if the first section uses 2 types, the second section's type 0 becomes 3.
        int typeOffset = TYPE_SECTION_HEADER + 1;
        for (Section section : mListSections) {
            if (position == 0)
                return TYPE_SECTION_HEADER;
            int size = section.adapter.getCount() + 1;
            if (position < size)
                return typeOffset + section.adapter.getItemViewType(position - 1);

            position -= size;
            typeOffset += section.adapter.getViewTypeCount();
        }

        // A position past the last row matches no section and gets -1.
        return -1;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be clicked or selected.
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionnum = 0;
        for (Section section : mListSections) {
            if (position == 0)
                return getHeaderView(section.caption, sectionnum, convertView, parent);
            int size = section.adapter.getCount() + 1;
            if (position < size) return section.adapter.getView(position - 1, convertView, parent);
            position -= size;
            sectionnum++;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
