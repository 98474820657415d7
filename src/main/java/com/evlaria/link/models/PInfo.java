/*
 * Describes one installed app: its labels, package name, version, icon, size and several
 * timestamps. Four static comparators sort lists of these records. Sorting by name is
 * case-insensitive alphabetical, sorting by size and by date puts the largest first, and sorting
 * by last use puts the smallest first. Equality and hashing use the package name only.
 */
package com.evlaria.link.models;

import android.graphics.drawable.Drawable;

import java.util.Comparator;

public class PInfo {

    /**
     * Name fields default to empty strings, so the name comparator can call trim without a null
     * check unless a setter has stored null.
     */
    private String appname = "";
    private String pname = "";
    private String versionName = "";
    private int versionCode = 0;
    private Drawable icon;
    private long size;
    private long lastUpdate;
    private long lastUsed;
    private long date;
    private String strLastUpdate;

    public String getStrLastUpdate() {
        return strLastUpdate;
    }

    public void setStrLastUpdate(String strLastUpdate) {
        this.strLastUpdate = strLastUpdate;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public long getLastUsed() {
        return lastUsed;
    }

    public void setLastUsed(long lastUsed) {
        this.lastUsed = lastUsed;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public String getPname() {
        return pname;
    }

    public void setPname(String pname) {
        this.pname = pname;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public static Comparator<PInfo> appNameComparator = new Comparator<PInfo>() {

        // Trims and lowercases both names before comparing, so " Zoo" and "apple" become "zoo" and
        // "apple", and apple sorts first. toLowerCase uses the default locale.
        public int compare(PInfo app1, PInfo app2) {
            String appName1 = app1.getAppname().trim().toLowerCase();
            String appName2 = app2.getAppname().trim().toLowerCase();
            return appName1.compareTo(appName2);
        }

    };

    public static Comparator<PInfo> appSizeComparator = new Comparator<PInfo>() {

        @Override
        public int compare(PInfo app1, PInfo app2) {
            long appSize1 = app1.getSize();
            long appSize2 = app2.getSize();
            // Descending order: with sizes 10 and 20, appSize2 > appSize1 gives 1, so the record
            // of size 20 comes first. Comparing instead of subtracting keeps the result between -1
            // and 1 for any long values.
            return appSize2 > appSize1 ? 1 : (appSize2 == appSize1 ? 0 : -1);
        }

    };

    public static Comparator<PInfo> appDateComparator = new Comparator<PInfo>() {

        @Override
        public int compare(PInfo app1, PInfo app2) {
            long appDate1 = app1.getDate();
            long appDate2 = app2.getDate();
            // Same descending order as size, so the later (larger) date comes first.
            return appDate2 > appDate1 ? 1 : (appDate2 == appDate1 ? 0 : -1);
        }

    };

    public static Comparator<PInfo> appLastUsedComparator = new Comparator<PInfo>() {

        @Override
        public int compare(PInfo app1, PInfo app2) {
            long appDate1 = app1.getLastUsed();
            long appDate2 = app2.getLastUsed();
            // Ascending order, the reverse of the other comparators: with lastUsed values 5 and 3,
            // appDate2 < appDate1 gives 1, so the record with 3 comes first.
            return appDate2 < appDate1 ? 1 : (appDate2 == appDate1 ? 0 : -1);
        }

    };

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the package name contributes, and a null name gives 31 * 1 + 0 = 31.
        result = prime * result + ((pname == null) ? 0 : pname.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        // Once identity and class have been checked, equality depends only on the package name,
        // compared without regard to case.
        PInfo other = (PInfo) obj;
        if (this == null) {
            if (other != null)
                return false;
        } else if (!this.pname.equalsIgnoreCase(other.pname))
            return false;
        return true;
    }

}
