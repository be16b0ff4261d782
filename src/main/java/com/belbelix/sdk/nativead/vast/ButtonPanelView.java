/*
 * Builds the video player's control row and keeps its buttons' text and images in step with the
 * state the player reports. A builder supplies the three listeners; show, showEnd and updateSound
 * set what the buttons display, and a tap only asks the matching listener for the opposite state,
 * so the row changes once the player calls back into it.
 */
package com.belbelix.sdk.nativead.vast;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.belbelix.sdk.nativead.R;

/**
 * The player's controls in a row at the bottom: sound on/off, fullscreen on/off, and replay,
 * which shows only at the end.
 */
class ButtonPanelView extends LinearLayout {

    private final Button soundButton;
    private final Button fullscreenButton;
    private final Button replayButton;
    /**
     * soundOn and fullscreen hold what the buttons currently show, set only by show and
     * updateSound; the click handlers read them to pick which listener method to call.
     */
    private boolean soundOn;
    private boolean fullscreen;

    /**
     * Reached only through ButtonPanelBuilder; each listener has to be set there before its button
     * is tapped.
     */
    private ButtonPanelView(final Context context,
                            final SoundListener soundListener,
                            final FullscreenListener fullscreenListener,
                            final ReplayListener replayListener) {
        super(context);
        setGravity(Gravity.BOTTOM);

        // Buttons are added in this order, so the row reads sound, fullscreen, replay.
        soundButton = addButton(new OnClickListener() {
            @Override public void onClick(final View v) {
                // The button does not flip soundOn itself; for example, with sound on a tap calls
                // onSoundOffClicked, and the icon changes only when updateSound(false) follows.
                if (soundOn) {
                    soundListener.onSoundOffClicked();
                } else {
                    soundListener.onSoundOnClicked();
                }
            }
        });
        fullscreenButton = addButton(new OnClickListener() {
            @Override public void onClick(final View v) {
                if (fullscreen) {
                    fullscreenListener.onFullscreenOffClicked();
                } else {
                    fullscreenListener.onFullscreenOnClicked();
                }
            }
        });
        replayButton = addButton(new OnClickListener() {
            @Override public void onClick(final View v) {
                replayListener.onReplayClicked();
            }
        });
        // Replay has a fixed look, unlike the two toggles whose text and image come from show and
        // updateSound.
        replayButton.setText(R.string.avo_nativead_vast_replay);
        replayButton.setBackgroundResource(R.drawable.avo_nativead_vast_replay);
    }

    private Button addButton(final OnClickListener listener) {
        final Button button = new Button(getContext());
        button.setTextColor(Color.WHITE);
        button.setOnClickListener(listener);
        addView(button);
        return button;
    }

    void hide() {
        // INVISIBLE keeps the row's space in the layout, and onPanelClicked can bring it back.
        setVisibility(INVISIBLE);
    }

    /**
     * Shows the controls for playing: sound and fullscreen in their current state.
     */
    void show(final boolean soundOn, final boolean fullscreen) {
        this.fullscreen = fullscreen;
        fullscreenButton.setText(fullscreen
                ? R.string.avo_nativead_vast_fullscreen_off
                : R.string.avo_nativead_vast_fullscreen_on);
        fullscreenButton.setBackgroundResource(fullscreen
                ? R.drawable.avo_nativead_vast_fullscreen_off
                : R.drawable.avo_nativead_vast_fullscreen_on);
        updateSound(soundOn);
        // Replay is GONE during play, so it takes no space in the row.
        replayButton.setVisibility(GONE);
        setVisibility(VISIBLE);
    }

    /**
     * Shows the controls for the end of the video: sound and replay.
     */
    void showEnd(final boolean soundOn) {
        // The fullscreen button is left as show last set it.
        updateSound(soundOn);
        replayButton.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }

    void updateSound(final boolean soundOn) {
        this.soundOn = soundOn;
        soundButton.setText(soundOn
                ? R.string.avo_nativead_vast_sound_on
                : R.string.avo_nativead_vast_sound_off);
        soundButton.setBackgroundResource(soundOn
                ? R.drawable.avo_nativead_vast_sound_on
                : R.drawable.avo_nativead_vast_sound_off);
    }

    /**
     * A tap on the video shows the controls, or hides them when they show.
     */
    void onPanelClicked() {
        // Toggles between VISIBLE and INVISIBLE, also after hide or showEnd.
        setVisibility(getVisibility() == VISIBLE ? INVISIBLE : VISIBLE);
    }

    interface SoundListener {
        void onSoundOnClicked();

        void onSoundOffClicked();
    }

    interface FullscreenListener {
        void onFullscreenOnClicked();

        void onFullscreenOffClicked();
    }

    interface ReplayListener {
        void onReplayClicked();
    }

    /**
     * Collects the listeners; any not set reach the panel as null.
     */
    static class ButtonPanelBuilder {

        private SoundListener soundListener;
        private FullscreenListener fullscreenListener;
        private ReplayListener replayListener;

        ButtonPanelBuilder setSoundListener(final SoundListener soundListener) {
            this.soundListener = soundListener;
            return this;
        }

        ButtonPanelBuilder setFullscreenListener(final FullscreenListener fullscreenListener) {
            this.fullscreenListener = fullscreenListener;
            return this;
        }

        ButtonPanelBuilder setReplayListener(final ReplayListener replayListener) {
            this.replayListener = replayListener;
            return this;
        }

        ButtonPanelView build(final Context context) {
            return new ButtonPanelView(context, soundListener, fullscreenListener, replayListener);
        }
    }
}
