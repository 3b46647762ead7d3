// Stand-in for libVLC (native renderer): the library instance; its options have nothing to set up here.
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    public LibVLC(Context context, List<String> options) {
    }

    public void release() {
    }
}
