/*
 * Shows a full-screen VAST video ad. onCreate sets up the layout and registers this activity as
 * the player's listener. onStart then fetches the ad XML on a background thread, hands it to a
 * VASTParser and loads the parsed model into the player. The player callbacks drive the rest: a
 * finished load starts playback, while a parse error, player failure or finished playback closes
 * the activity.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.izmo.onlinekafatopu.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import net.pubnative.player.VASTParser;
import net.pubnative.player.VASTPlayer;
import net.pubnative.player.model.VASTModel;

public class VastVideoActivity extends Activity implements VASTPlayer.Listener{

    private VASTPlayer player;

    /**
     * The VAST ad server's address (scheme, host and port); a run points it at this machine with
     * -Dvast.server=http://127.0.0.1:PORT.
     */
    static String vastServer = System.getProperty("vast.server", "https://bs.serving-sys.com");

    /**
     * Left empty, so the back button does not close the activity while the ad is showing.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.vast_video);
        player = findViewById(R.id.pubnative_vast_player);
        player.setListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        final Activity activity = this;
        // The HTTP request blocks, and Android does not allow network access on the main thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                // Seconds since the epoch, sent as ord, so requests made in different seconds get
                // different URLs; for example, 1234567 ms gives ord=1234.
                Long tsLong = System.currentTimeMillis()/1000;

                String VASTurlForVideo = vastServer + "/Serving?cn=display&c=23&pl=VAST&pli=YOUR_PLACEMENT_ID&PluID=0&pos=4705&ord=" + tsLong.toString() + "&cim=1" ;
                String xml = getData(VASTurlForVideo);

                new VASTParser(activity).setListener(new VASTParser.Listener() {
                    @Override
                    public void onVASTParserError(int error) {

                        finish();
                    }

                    @Override
                    public void onVASTParserFinished(VASTModel vastModel) {
                        player.load(vastModel);
                    }
                }).execute(xml);

            }
        });

        t.start();

    }

    /**
     * Reads the whole response as UTF-8 and joins the lines without their line breaks. Prints the
     * stack trace and returns null if opening or reading fails.
     */
    public String getData(String urltext){
        try {
            URLConnection theConnection = new URL(urltext).openConnection();
            // The try-with-resources block closes the stream even when reading throws.
            try (InputStream in = theConnection.getInputStream()) {
                BufferedReader rd = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                StringBuilder sb = new StringBuilder();
                while ((line = rd.readLine()) != null) sb.append(line);


                return sb.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onVASTPlayerLoadFinish() {
        player.play();
    }

    @Override
    public void onVASTPlayerFail(Exception e) {

        finish();
    }

    @Override
    public void onVASTPlayerPlaybackStart() {

    }

    @Override
    public void onVASTPlayerPlaybackFinish() {

        finish();
        // Still runs, because finish() only schedules the activity to close.
        AppActivity.gilletteVideoWatched();
    }

    @Override
    public void onVASTPlayerOpenOffer() {

    }
}
