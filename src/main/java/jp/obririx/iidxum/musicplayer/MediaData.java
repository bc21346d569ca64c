/*
 * Wraps a decrypted audio buffer as an ExoPlayer MediaSource. CreateMediaSourceFromByteArray opens
 * a ByteArrayDataSource over the bytes, builds a URI through a custom URL handler, and gives
 * ExtractorMediaSource a factory that returns that one data source. m_filePath records which file
 * the source came from; Release clears it to "" and frees the source.
 */
package jp.obririx.iidxum.musicplayer;

import android.net.Uri;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.ByteArrayDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class MediaData {
    MediaSource m_mediaSource;
    String m_filePath;

    public MediaData(){
        // Release sets m_filePath to "", so it is never null when Load calls equals on it.
        Release();
    }
    public void Release(){
        m_filePath = "";

        if (m_mediaSource != null) {
            m_mediaSource.releaseSource();
            m_mediaSource = null;
        }
    }
    public void CreateMediaSourceFromByteArray(byte[] data) throws IOException {
        // A single data source is opened here, and the factory below returns this same instance on
        // each call.
        final ByteArrayDataSource byteArrayDataSource = new ByteArrayDataSource(data);
        Uri uri = getUri(data);
        DataSpec dataSpec = new DataSpec(uri);

        try {
            // Opening early surfaces bad data here. The exception is rethrown after printing, so
            // Load returns false.
            byteArrayDataSource.open(dataSpec);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        DataSource.Factory factory = new DataSource.Factory() {
            @Override
            public DataSource createDataSource() {
                return byteArrayDataSource;
            }
        };

        // The extractor works out the audio format from the bytes; the URI only names the source.
        m_mediaSource = new ExtractorMediaSource.Factory(factory).
                createMediaSource(uri);
    }

    /**
     * The Android Uri keeps only the text of the URL, so playback reads through the
     * ByteArrayDataSource rather than this handler.
     */
    Uri getUri(byte[] data) {
        try {
            return Uri.parse(
                    new URL(null, "bytes:///audio",
                            new BytesHandler(data)).toURI().toString());
        } catch (MalformedURLException e) {
            // Checked exceptions are wrapped as unchecked ones; Load's catch of Exception still
            // turns them into false.
            throw new RuntimeException(e);
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    class BytesHandler extends URLStreamHandler {
        byte[] mData;

        public BytesHandler(byte[] data) {
            mData = data;
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            // Each connection serves the same array.
            return new ByteUrlConnection(u, mData);
        }
    }

    class ByteUrlConnection extends URLConnection {
        byte[] mData;

        public ByteUrlConnection(URL url, byte[] data) {
            super(url);
            mData = data;
        }

        @Override
        public void connect() throws IOException {
        }

        @Override
        public InputStream getInputStream() throws IOException {
            // A new stream is made on each call, so every reader starts at byte 0.
            return new ByteArrayInputStream(mData);
        }
    }
}
