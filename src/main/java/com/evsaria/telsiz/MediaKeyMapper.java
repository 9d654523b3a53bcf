/*
 * Maps Android media key codes to string event names, with null meaning the key has no event. None
 * of its methods keep any state.
 */
package com.evsaria.telsiz;

import android.view.KeyEvent;

abstract class MediaKeyMapper {
    /**
     * The headset hook and play/pause toggle PTT, play starts it, and pause or stop ends it. Next
     * or fast forward, and previous or rewind, switch channel.
     */
    static String mapMediaKeyToEvent(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                return "ptt-toggle";
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                return "ptt-start";
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                return "ptt-stop";
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                return "channel-next";
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                return "channel-previous";
            default:
                return null;
        }
    }

    /**
     * A press gives ptt-start only when isApplicable is true, otherwise null; a release always
     * gives ptt-stop. Example: (true, false) gives null, and (false, false) gives ptt-stop.
     */
    static String pttEventForState(boolean pressed, boolean isApplicable) {
        return pressed ? (isApplicable ? "ptt-start" : null) : "ptt-stop";
    }

    /**
     * In radio mode each media key has its own radio event, and fast forward and rewind give null.
     * Outside radio mode only the headset hook toggles PTT, the three play and pause keys toggle
     * channel audio, and stop gives null, unlike mapMediaKeyToEvent.
     */
    static String mapRadioKeyToEvent(int code, boolean radioMode) {
        if (radioMode) {
            switch (code) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    return "radio-toggle";
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    return "radio-play";
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    return "radio-pause";
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    return "radio-stop";
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    return "radio-next";
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    return "radio-previous";
                default:
                    return null;
            }
        }
        switch (code) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
                return "ptt-toggle";
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                return "channel-audio-toggle";
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                return "channel-next";
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                return "channel-previous";
            default:
                return null;
        }
    }
}
