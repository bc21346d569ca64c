// Stand-in for ExoPlayer 2's ByteArrayDataSource: a DataSource over bytes in memory; each open
// starts again at the first byte.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public class ByteArrayDataSource implements DataSource {
    private final byte[] data;
    private int readPosition;

    public ByteArrayDataSource(byte[] data) {
        this.data = data;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        readPosition = 0;
        return data.length;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) {
        if (readPosition == data.length) {
            return -1;
        }
        int length = Math.min(readLength, data.length - readPosition);
        System.arraycopy(data, readPosition, buffer, offset, length);
        readPosition += length;
        return length;
    }

    @Override
    public void close() {
    }
}
