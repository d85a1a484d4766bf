/*
 * Packages a session as an XML document inside a zip file in the app's private files directory,
 * and reads such files back. exportSession builds a timestamped base name, gets the XML from
 * createSessionXml, writes it as one zip entry and returns the base name. importSession and
 * readSessionXml take that base name: the first walks the zip's entries, and the second
 * pull-parses a file opened under the base name, logging tags and collecting text. Every stage
 * catches and logs its own failures instead of throwing. The external storage state is sampled
 * once, in the constructor.
 */
package edu.zalnefen.cnse.cogi.android.mobile.share;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Xml;

import edu.zalnefen.cnse.android.util.Log;
import edu.zalnefen.cnse.cogi.android.mobile.data.Session;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class ShareManager {
    private static final String LOG_TAG = "ShareManager";

    /**
     * Snapshot taken at construction; later mounts or unmounts are not reflected by isMounted.
     */
    private boolean externalStorageMounted = false;
    private String externalStorageState;

    public ShareManager() {
        this.externalStorageState = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(this.externalStorageState)) {
            Log.e(LOG_TAG, "External storage is unavailable");
        } else {
            this.externalStorageMounted = true;
        }
    }

    public boolean isMounted() {
        return externalStorageMounted;
    }

    public void testExportImport(Context context, Session session) {
        String exportedSession = exportSession(context, session);
        Session importedSession = importSession(context, exportedSession);
    }

    public String exportSession(Context context, Session session) {
        // Example: title "Meeting", start time 1000 and current time 2000 give
        // "Meeting-1000-2000", the zip file "Meeting-1000-2000zip" and the entry
        // "Meeting-1000-2000.xml". The millisecond suffix keeps repeated exports of one session
        // apart.
        String filename = session.getTitle(context) + "-" + session.getStartTime() + "-" + System.currentTimeMillis();
        try {
            ZipOutputStream exportFile;
            // The platform throws a SecurityException for MODE_WORLD_READABLE from API 24 on, so
            // newer devices get a private file.
            if (Build.VERSION.SDK_INT >= 24) {
                exportFile = new ZipOutputStream(context.openFileOutput(filename + "zip", Context.MODE_PRIVATE));
            } else {
                exportFile = new ZipOutputStream(context.openFileOutput(filename + "zip", Context.MODE_WORLD_READABLE));
            }
            String exportXml = createSessionXml(session);
            ZipEntry xmlFile = new ZipEntry(filename + ".xml");
            exportFile.putNextEntry(xmlFile);
            // getBytes() uses the platform default charset, even though the XML declaration says
            // UTF-8.
            exportFile.write(exportXml.getBytes());
            exportFile.closeEntry();
            exportFile.close();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to export Session", ex);
        }
        // The name is returned even when the export failed, so a caller cannot tell success from
        // the result.
        return filename;
    }

    private Session importSession(Context context, String filename) {
        try {
            ZipInputStream exportFile = new ZipInputStream(context.openFileInput(filename + "zip"));
            while (exportFile.getNextEntry() != null) {

            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to open zip file for session import", e);
        }
        // Runs even when opening the zip failed, because that failure is only logged.
        readSessionXml(context, filename);

        return null;
    }

    /**
     * @param session - The current session
     * @return - A String containing the session data in Xml format.
     */
    public String createSessionXml(final Session session) {
        String sessionXml = null;
        try {
            XmlSerializer serializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();
            serializer.setOutput(writer);
            // The second argument writes standalone="yes" into the XML declaration.
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "session");
            serializer.text("test");
            serializer.endTag(null, "session");
            serializer.endDocument();
            serializer.flush();
            sessionXml = writer.toString();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Failed to create export xml for session: " + session.getId() + " / " + session.getId(), ex);
        }

        // Null when serialization threw.
        return sessionXml;
    }

    private void readSessionXml(Context context, String filename) {
        List<String> elements = new ArrayList<>();
        String xml = "";
        try {
            FileInputStream fis = context.openFileInput(filename);
            InputStreamReader is = new InputStreamReader(fis);
            // The buffer is sized by available() and filled by a single read, so the text is only
            // as long as that estimate and that one read.
            char[] inputBuffer = new char[fis.available()];
            is.read(inputBuffer);
            xml = new String(inputBuffer);
            is.close();
            fis.close();
        } catch (Exception ex) {
            // On failure xml stays empty, and the parser below then meets empty input.
            Log.v(LOG_TAG, "failed to read session xml file", ex);
        }

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(xml));

            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_DOCUMENT) {
                    Log.v(LOG_TAG, "Start document");
                } else if (eventType == XmlPullParser.START_TAG) {
                    Log.v(LOG_TAG, "Start tag " + xpp.getName());
                } else if (eventType == XmlPullParser.END_TAG) {
                    Log.v(LOG_TAG, "End tag " + xpp.getName());
                } else if (eventType == XmlPullParser.TEXT) {
                    // Only text nodes are collected; tag names are just logged.
                    elements.add(xpp.getText());
                }

                try {
                    eventType = xpp.next();
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "failed to get next xml event for the session xml", ex);
                    // Leaves the loop on a malformed event instead of retrying next() forever.
                    break;
                }
            }
            Log.v(LOG_TAG, "successfully read the session xml: " + elements);
        } catch (XmlPullParserException e) {
            Log.e(LOG_TAG, "failed to parse session xml file", e);
        }
    }

    public void shareSession(Context context, Session session) {
        String exportedSessionFilename = exportSession(context, session);

    }
}
