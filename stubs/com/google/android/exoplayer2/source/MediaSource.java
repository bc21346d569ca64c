// Stand-in for ExoPlayer 2's MediaSource: the media a SimpleExoPlayer stand-in is prepared with.
package com.google.android.exoplayer2.source;

public interface MediaSource {
    void releaseSource();
}
