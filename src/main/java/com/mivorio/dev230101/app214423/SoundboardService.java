/*
 * Gives the audio service the soundboard's own play, pause, stop, next and previous action
 * strings, each the shared prefix plus the verb, such as the prefix followed by PLAY.
 */
package com.mivorio.dev230101.app214423;

/** The audio service of the soundboard screens, started with the soundboard's own actions. */
public class SoundboardService extends AudioService {
    private static final String PREFIX = "com.mivorio.dev230101.app214423.soundboard.action.";

    @Override
    public String getPlayAction() {
        return PREFIX + "PLAY";
    }

    @Override
    public String getPauseAction() {
        return PREFIX + "PAUSE";
    }

    @Override
    public String getStopAction() {
        return PREFIX + "STOP";
    }

    @Override
    public String getNextAction() {
        return PREFIX + "NEXT";
    }

    @Override
    public String getPreviousAction() {
        return PREFIX + "PREVIOUS";
    }
}
