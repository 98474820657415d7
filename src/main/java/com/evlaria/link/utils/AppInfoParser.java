package com.evlaria.link.utils;

import android.util.Xml;

import com.evlaria.link.models.AppInfo;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the supported apps from assets/apps.xml:
 * {@code <apps><app><name>Google Map</name><package>com.google.android.apps.maps</package></app></apps>}.
 */
public class AppInfoParser {

    public List<AppInfo> parse(InputStream in) throws IOException, XmlPullParserException {
        List<AppInfo> apps = new ArrayList<>();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            String name = null;
            String pkg = null;
            String tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("app".equals(tag)) {
                        name = null;
                        pkg = null;
                    }
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    if ("name".equals(tag)) {
                        name = parser.getText().trim();
                    } else if ("package".equals(tag)) {
                        pkg = parser.getText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("app".equals(parser.getName())) {
                        apps.add(new AppInfo(name, pkg));
                    }
                    tag = null;
                }
            }
        } finally {
            in.close();
        }
        return apps;
    }
}
