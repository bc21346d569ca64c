// Stand-in for ExoPlayer 2's DataSpec: the Uri of the data to open, read from its start.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

public final class DataSpec {
    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}
