/*
 * Creates XML pull parsers for the update feed that are non-validating and namespace-unaware, skip
 * DOCDECL processing and run in relaxed mode. AutoUpdater creates one factory per feed download
 * and calls newParser once. Setup failures arrive as XmlPullParserException and are rethrown as
 * IOException.
 */
package com.evernote.common.util;

import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class ParserFactory {
    
    private XmlPullParserFactory factory;
	final AutoUpdater autoUpdater;

	public ParserFactory(AutoUpdater autoUpdater) throws IOException 
    {
        try {
        	this.autoUpdater = autoUpdater;
            this.factory = XmlPullParserFactory.newInstance();
            this.factory.setValidating(false);
            this.factory.setNamespaceAware(false);
            this.factory.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
            // The xmlpull relaxed feature lets the parser accept loosely formed XML instead of
            // failing on it.
            this.factory.setFeature("http://xmlpull.org/v1/doc/features.html#relaxed", true);
        } catch (final XmlPullParserException e) {
            Log.w("AutoUpdate", "Failed to construct parser.", e);
            throw new IOException(e.toString());
        }
    }
    
    public final XmlPullParser newParser() throws XmlPullParserException {
        return this.factory.newPullParser();
    }
}
