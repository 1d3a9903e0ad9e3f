/*
 * Effect callback: start and progress hooks are optional, finish is required.
 */
package com.velsadex.slib.widget;

public abstract class SOnEffectPlaying {
    public void started() {

    }

    public void playingAt(int curTime) {

    }

    public abstract void finished();
}
