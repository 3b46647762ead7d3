// Stand-in for libVLC: "plays" a media by advancing its time on the main looper at the set rate
// (every 250 ms of clock, 250 ms times the rate), firing Playing, TimeChanged and EndReached,
// or EncounteredError for a missing file. Nothing is decoded or drawn.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;

public class MediaPlayer {
    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Event {
        public static final int Buffering = 0x103, Playing = 0x104, EndReached = 0x109, EncounteredError = 0x10a,
                TimeChanged = 0x10b;
        public final int type;

        Event(int type) {
            this.type = type;
        }

        /** A local file is always fully buffered. */
        public float getBuffering() {
            return 100;
        }
    }

    private static final int TICK = 250;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final IVLCVout vout = new IVLCVout();
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            time = Math.min(length, time + Math.round(TICK * rate));
            fire(Event.TimeChanged);
            if (time >= length) {
                playing = false;
                fire(Event.EndReached);
            } else if (playing) {
                handler.postDelayed(this, TICK);
            }
        }
    };
    private EventListener listener;
    private Media media;
    private long time, length;
    private float rate = 1;
    private boolean playing;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    private void fire(int type) {
        if (listener != null) listener.onEvent(new Event(type));
    }

    public void setMedia(Media media) {
        pause();
        this.media = media;
        time = 0;
    }

    public void play() {
        if (playing || media == null) return;
        length = media.getLength();
        if (length < 0) {
            fire(Event.EncounteredError);
            return;
        }
        playing = true;
        fire(Event.Playing);
        handler.postDelayed(tick, TICK);
    }

    public void pause() {
        playing = false;
        handler.removeCallbacks(tick);
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getTime() {
        return time;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }

    public float getRate() {
        return rate;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setAspectRatio(String aspect) {
    }

    public void setScale(int scale) {
    }

    public void release() {
        pause();
        listener = null;
    }
}
