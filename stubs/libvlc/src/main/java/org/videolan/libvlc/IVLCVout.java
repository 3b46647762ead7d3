// Stand-in for libVLC: the video output; attaching reports the surfaces as created on the main looper.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class IVLCVout {
    public interface Callback {
        void onSurfacesCreated(IVLCVout vout);

        void onSurfacesDestroyed(IVLCVout vout);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Callback> callbacks = new ArrayList<>();
    private SurfaceView view;
    private boolean attached;

    public void setVideoView(SurfaceView view) {
        this.view = view;
    }

    public void addCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void attachViews() {
        attached = view != null;
        handler.post(() -> {
            if (attached) for (Callback c : new ArrayList<>(callbacks)) c.onSurfacesCreated(this);
        });
    }

    public void detachViews() {
        if (!attached) return;
        attached = false;
        for (Callback c : new ArrayList<>(callbacks)) c.onSurfacesDestroyed(this);
    }

    public void setWindowSize(int width, int height) {
    }
}
