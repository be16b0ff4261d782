/*
 * Unlike the library's parser, which follows Wrapper ads to further VAST documents and picks a
 * media file by type, this stub reads only InLine ads, so a Wrapper ends as ERROR_NO_MEDIA_FILE.
 * It takes the first non-empty MediaFile unchecked and ignores the context it is given.
 */
package net.pubnative.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import net.pubnative.player.model.VASTModel;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * Stand-in for the outside VAST player library's parser (no registry here serves it), with the
 * members VastVideoActivity calls: parses a VAST document with the platform's XML pull parser,
 * takes the first media file of its InLine ad, and answers the listener on the main thread.
 */
public class VASTParser {

    public static final int ERROR_NO_DOCUMENT = 1;
    public static final int ERROR_XML_PARSE = 2;
    public static final int ERROR_NO_MEDIA_FILE = 3;

    public interface Listener {
        void onVASTParserError(int error);

        void onVASTParserFinished(VASTModel model);
    }

    private final Handler handler;
    private Listener listener;

    public VASTParser(Context context) {
        handler = new Handler(Looper.getMainLooper());
    }

    public VASTParser setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public void execute(String xml) {
        int error = 0;
        String mediaFile = null;
        if (xml == null) {
            error = ERROR_NO_DOCUMENT;
        } else {
            try {
                mediaFile = findInLineMediaFile(xml);
                if (mediaFile == null) {
                    error = ERROR_NO_MEDIA_FILE;
                }
            } catch (Exception e) {
                error = ERROR_XML_PARSE;
            }
        }
        final int code = error;
        final String url = mediaFile;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (code != 0) {
                    listener.onVASTParserError(code);
                } else {
                    listener.onVASTParserFinished(new VASTModel(url));
                }
            }
        });
    }

    /** The first non-empty MediaFile inside an InLine element of a VAST root, or null. */
    private static String findInLineMediaFile(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        int inLineDepth = -1;
        boolean vast = false;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (parser.getDepth() == 1) {
                    vast = "VAST".equals(name);
                } else if (vast && "InLine".equals(name) && inLineDepth < 0) {
                    inLineDepth = parser.getDepth();
                } else if (inLineDepth > 0 && "MediaFile".equals(name)) {
                    String url = parser.nextText().trim();
                    if (!url.isEmpty()) {
                        return url;
                    }
                }
            } else if (event == XmlPullParser.END_TAG && parser.getDepth() == inLineDepth) {
                inLineDepth = -1;
            }
        }
        return null;
    }
}
