package com.jalvibex.library.util;

import android.content.Context;
import android.content.res.XmlResourceParser;

public class XmlUtils {

    /**
     * True when the current start tag carries the boolean attribute name (in any namespace, e.g.
     * app:jalvibex_secure="true"); def when it has none.
     */
    public static boolean matchesSecureTag(Context context, XmlResourceParser parser, String name, boolean def) {
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (name.equals(parser.getAttributeName(i))) {
                return parser.getAttributeBooleanValue(i, def);
            }
        }
        return def;
    }

    public static void closeParser(XmlResourceParser parser) {
        if (parser == null) {
            return;
        }
        try {
            parser.close();
        } catch (Exception e) {
            // Nothing left to do with it.
        }
    }
}
