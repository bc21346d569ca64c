// Stand-in for ExoPlayer 2's DefaultTrackSelector: the SimpleExoPlayer stand-in plays the one
// track it is given, so there is nothing to select.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
}
