/*
 * Runs one static, ExoPlayer-based music player for a Unity activity. Init builds the decryptor,
 * the audio focus listener, the player, the media holder, the playlist and a 32 ms timer. Each
 * timer tick is posted to a Handler and runs UpdateSubThread, a state machine over STATUS. Play
 * requests, pauses and track changes are stored in m_playRequest or as a playlist change target,
 * and the next tick acts on them; seeking and volume go straight to the player. Files are read
 * whole, decrypted and wrapped by MediaData before ExoPlayer prepares them. All state is static,
 * so Init must run before any other call, and Term releases everything.
 */
package jp.obririx.iidxum.musicplayer;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MainController {
    /**
     * States of the tick state machine. UNINITIALIZED holds before Init succeeds and after Term.
     * IDLE waits for m_playRequest. LOAD reads the current track, and LOADING waits for ExoPlayer
     * to be ready. PLAYING and PAUSE follow m_playRequest. CHANGE stops playback before switching
     * to the requested track.
     */
    enum STATUS
    {
        UNINITIALIZED,
        IDLE,
        LOAD,
        LOADING,
        PLAYING,
        PAUSE,
        CHANGE,
    }

    // PlayerStatus
    static STATUS m_status = STATUS.UNINITIALIZED;

    /**
     * Kept so Term can abandon focus with the same listener object that Init and Play registered.
     */
    static AudioManager m_audioManager = null;
    static AudioManager.OnAudioFocusChangeListener m_afChangeListener = null;

    static SimpleExoPlayer m_exoPlayer = null;

    /**
     * Holds the context passed to Init, which is also the context the player is created with.
     */
    static Context m_context = null;
    /**
     * Holds the prepared source and the path it was decoded from; Load compares that path to avoid
     * decoding the same file again.
     */
    static MediaData m_mediaData = null;

    /**
     * The timer fires on its own thread; its ticks are only forwarded to m_handler.
     */
    static Timer m_timer = null;
    /**
     * Created in Init with the no-argument constructor, so it binds to the Looper of the thread
     * that calls Init, and every tick runs on that thread.
     */
    static Handler m_handler = null;

    /**
     * The one flag the state machine reads to start, resume or pause. PlayRequest sets it; Pause
     * and the tick's failure and end-of-list paths clear it.
     */
    static boolean m_playRequest = false;

    static PlayList m_playList = null;

    /**
     * Set up from the key and IV given to Init. ReadAudioFile decrypts with it and
     * EncriptAudioFile encrypts with it.
     */
    static Crypter m_cripter = null;

    // 初期化
    public static boolean Init( Context context,
            byte[] cryptKey, byte[] cryptIv ){
        // Tears down any earlier session first, so calling Init again does not leave a second
        // timer, player or focus request behind.
        Term();
        try {
            // The activity is used only to get the audio service; the player is built from the
            // context argument.
            Activity activity = UnityPlayer.currentActivity;

            m_cripter = new Crypter();
            m_cripter.Init( cryptKey, cryptIv );

            // アクティビティのオーディオフォーカス変化通知設定
            m_afChangeListener =
                    new AudioManager.OnAudioFocusChangeListener() {
                        public void onAudioFocusChange(int focusChange) {
                        ChangedAudioFocus( focusChange ); }};

            m_audioManager = (AudioManager) activity.
                    getSystemService( Context.AUDIO_SERVICE );
            // The result is not checked here, because Play asks for focus again before each start.
            m_audioManager.requestAudioFocus(
                    m_afChangeListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN );

            // ExoPlayer初期化
            m_exoPlayer = ExoPlayerFactory.newSimpleInstance(
                    context, new DefaultTrackSelector() );

            m_context = context;
            m_mediaData = new MediaData();

            // メインループタイマー(32ms)開始
            m_timer = new Timer();
            m_handler = new Handler();

            // プレイリスト
            m_playList = new PlayList();
            m_playList.Init();

            m_playRequest = false;

            // Starts immediately and repeats with a 32 ms delay. Posting to the handler moves
            // UpdateSubThread off the timer thread, so the player and the static state are touched
            // from the handler's thread.
            m_timer.schedule( new TimerTask() {
                @Override
                public void run() {
                    // cancel does not wait for a running tick, so Term may clear m_handler
                    // meanwhile; it is read once here.
                    Handler handler = m_handler;
                    if( handler != null ){
                        handler.post( new Runnable() {
                            public void run() {
                                UpdateSubThread(); }}); }}} , 0, 32);

            // IDLE is reached only when every step above has succeeded. Any exception jumps to the
            // catch, where Term resets the status to UNINITIALIZED, and the check below then
            // returns false.
            m_status = STATUS.IDLE;

        } catch (Exception exception) {
            Term();
        }

        // TODO 多分すべてのExceptionは捕捉できてると思うけど
        //      なんか問題あったらExceptionが漏れてる可能性大
        if( m_status != STATUS.IDLE ){
            return false;
        }

        return true;
    }

    // 後始末
    public static void Term(){
        // A tick that was already posted before cancel can still run. It finds m_timer null and
        // returns without touching the objects released below.
        m_status = STATUS.UNINITIALIZED;

        if( m_timer != null ){
            m_timer.cancel();
            m_timer = null;
        }

        m_handler = null;

        if( m_exoPlayer != null ){
            // The field is nulled after release, so IsPlaying and the getters return their
            // defaults instead of using a released player.
            m_exoPlayer.stop();
            m_exoPlayer.release();
            m_exoPlayer = null;
        }

        if( m_mediaData != null ){
            m_mediaData.Release();
            m_mediaData = null;
        }

        if( m_audioManager != null ){
            // Focus is abandoned before the listener is cleared, because the listener identifies
            // the request.
            m_audioManager.abandonAudioFocus( m_afChangeListener );
            m_audioManager = null;
        }

        if( m_afChangeListener != null ){
            m_afChangeListener = null;
        }

        if( m_playList != null ) {
            m_playList.Term();
            m_playList = null;
        }
    }

    // 強制終了時のリセット処理 楽曲停止まで実行、成功し直ぐ利用しても問題発生しない
    public static void ResetStatus(){
        // Before Init the playlist and player do not exist, so there is nothing to reset.
        if( m_status == STATUS.UNINITIALIZED ){
            return;
        }

        m_status = STATUS.IDLE;
        m_playRequest = false;

        m_playList.ResetIndex();
        // The player is paused directly here. The status has just been forced to IDLE, and the
        // IDLE tick never stops the player.
        if( IsPlaying() ) {
            m_exoPlayer.setPlayWhenReady( false );
        }
    }

    // オーディオフォーカス変更通知
    static void ChangedAudioFocus( int focusChange ) {
        // All three kinds of focus loss are handled the same way. Pause only clears m_playRequest,
        // so the player actually stops on the next PLAYING tick. Regaining focus does not resume
        // playback.
        switch (focusChange) {
            // フォーカスを失った場合
            case AudioManager.AUDIOFOCUS_LOSS:
                if (IsPlaying()) {
                    Pause();
                }
                break;
            // 他のアプリの通知などによって一時的に失った場合
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (IsPlaying()) {
                    Pause();
                }
                break;
            // 通知などの一時的なフォーカス損失
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (IsPlaying()) {
                    Pause();
                }
                break;

            case AudioManager.AUDIOFOCUS_GAIN:
                // 何もしない
                break;
        }
    }

    // メインループ(タイマーからハンドラ経由で32ms毎に呼ばれる)
    static void UpdateSubThread() {
        // This catches ticks that run after Term: the status is forced back to UNINITIALIZED and
        // nothing else is touched.
        if( m_timer == null ){
            m_status = STATUS.UNINITIALIZED;
            return;
        }

        // Example of a start: PlayRequest sets the flag; tick 1 moves IDLE to LOAD; tick 2 loads
        // and moves to LOADING; tick 3 calls Play once ExoPlayer reports READY. Starting therefore
        // takes at least three ticks, about 96 ms.
        switch( m_status ) {
            case IDLE:
                // プレイヤー停止中
                if( m_playRequest ){
                    m_status = STATUS.LOAD;
                }
                break;

            case LOAD:
                // 再生する音楽ファイルの読み込み(既にデータロード済みの可能性あり)
                if( m_playList.IsCurrentIndexEnable() ) {
                    String currentMusicPath = m_playList.GetCurrentMusicPath();
                    if( Load( currentMusicPath ) ) {
                        m_status = STATUS.LOADING;
                    } else {
                        // On a failed load the player is rewound and held, and the request is
                        // dropped, so the same broken file is not retried on every tick.
                        m_exoPlayer.seekTo( 0 );
                        m_exoPlayer.setPlayWhenReady( false );
                        m_playRequest = false;

                        m_playList.ResetIndex();
                        m_status = STATUS.IDLE;
                    }
                } else {
                    m_playRequest = false;
                    m_playList.ResetIndex();
                    m_status = STATUS.IDLE;
                }
                break;

            case LOADING:
                // シンクのロード待ち
                switch( m_exoPlayer.getPlaybackState() ){
                    // BUFFERING and IDLE fall through without a case, so the machine keeps polling
                    // until READY.
                    case com.google.android.exoplayer2.Player.STATE_READY:
                        // 再生準備完了
                        if( Play() ) {
                            m_status = STATUS.PLAYING;
                        } else {
                            m_playRequest = false;
                            m_playList.ResetIndex();
                            m_status = STATUS.IDLE;
                        }
                        break;

                    case com.google.android.exoplayer2.Player.STATE_ENDED:
                        // An ended player is rewound so it can reach READY again; the status stays
                        // LOADING until that happens.
                        m_exoPlayer.seekTo( 0 );
                        break;
                }
                break;

            case PLAYING:
                if( m_playRequest ) {
                    // A pending track change takes priority over end-of-track handling.
                    if( m_playList.HasChangeRequest() ){
                        m_status = STATUS.CHANGE;
                        break;
                    }

                    // 再生が終われば次の楽曲へ
                    if( m_exoPlayer.getPlaybackState() ==
                            com.google.android.exoplayer2.Player.STATE_ENDED ){
                        int index = m_playList.ForwardEnableIndex();
                        // An index past the end means nothing is left to play: the request ends
                        // and the machine goes to IDLE.
                        if( index < m_playList.GetMusicCount() ){
                            m_playList.SetCurrentIndex( index );
                            m_status = STATUS.LOAD;
                        } else {
                            m_playRequest = false;
                            m_status = STATUS.IDLE;
                        }
                    }
                } else {
                    // The real pause happens here, one tick after Pause cleared the flag. The
                    // current index is kept so PAUSE can resume the same track.
                    m_exoPlayer.setPlayWhenReady( false );
                    m_status = STATUS.PAUSE;
                }
                break;

            case PAUSE:
                // 一時停止
                if( m_playList.HasChangeRequest() ){
                    m_status = STATUS.CHANGE;
                    break;
                }

                if( m_playRequest ){
                    // Play fails when audio focus is refused; the request is then dropped instead
                    // of retried.
                    if( Play() ) {
                        m_status = STATUS.PLAYING;
                    } else {
                        m_playRequest = false;
                        m_playList.ResetIndex();
                        m_status = STATUS.IDLE;
                    }
                }
                break;

            case CHANGE:
                // 選曲変更
                m_playList.ChangeRequest();

                if( IsPlaying() ) {
                    // 終了時処理待ち中
                    m_exoPlayer.setPlayWhenReady( false );
                } else {
                    if( m_playRequest ){
                        m_status = STATUS.LOAD;
                    } else {
                        m_status = STATUS.IDLE;
                        // 次の演奏に向けて位置リセット
                        SetCurrentPosition( 0 );
                    }
                }
                break;
        }
    }

    /**
     * Returns false for a missing file or for any exception. True means the source was prepared,
     * or the same file was rewound; it does not mean playback is ready, which LOADING polls for.
     */
    static boolean Load( String filePath ){
        try {
            if( new File( filePath ).exists() ){
                // 既にロード済みかチェック
                String currentPath = m_mediaData.m_filePath;
                // m_filePath is "" after Release, so it never matches a real path and the first
                // load always decodes.
                if( currentPath.equals( filePath ) ) {
                    // ロード済みの楽曲からの再生なので頭の位置まで戻す
                    SetCurrentPosition( 0 );
                } else {
                    // The old source is released before decoding. If decoding then throws,
                    // m_filePath stays "" and the next Load reads the file again.
                    m_mediaData.Release();

                    // 暗号化された音楽ファイルの読み込み
                    byte[] mediaByteArray = ReadAudioFile( filePath );

                    m_mediaData.CreateMediaSourceFromByteArray( mediaByteArray );
                    m_exoPlayer.prepare( m_mediaData.m_mediaSource );
                    // The path is recorded only after prepare was called, so a failed decode is
                    // never mistaken for a loaded file.
                    m_mediaData.m_filePath = filePath;
                }
            } else {
                return false;
            }
        }
        catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Reads the whole file into memory in 1024-byte chunks, then decrypts the full buffer in one
     * call. Memory use is about the file size plus the decrypted copy.
     */
    static byte[] ReadAudioFile( String filePath )
            throws IOException, GeneralSecurityException {
        byte[] audioFileData;
        ByteArrayOutputStream baos = null;
        FileInputStream fin = null;
        BufferedInputStream bis = null;
        try {
            fin = new FileInputStream( filePath );
            bis = new BufferedInputStream( fin );
            baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            int size = bis.read( buffer );

            while( size != -1 ){
                baos.write( buffer, 0, size );
                size = bis.read( buffer );
            }

            byte readData[] = baos.toByteArray();
            audioFileData = m_cripter.Decrypt( readData );
        }
        finally {
            // Runs even when reading or decryption throws; those exceptions still reach Load,
            // which returns false.
            if( fin != null ){
                fin.close();
            }

            if( bis != null ){
                bis.close();
            }

            if( baos != null ){
                baos.close();
            }
        }

        return audioFileData;
    }


    // プレイリスト設定 : カンマ区切りのローカルパス
    public static void SetPlayList( String localPaths ){
        // A null list means clear: the play request is dropped first, then the playlist is reset.
        if( localPaths == null ){
            // リスト解除と後に予約された楽曲をキャンセル 演奏中であれば停止
            Pause();
            m_playList.ResetPlayList();
        } else {
            // The split neither trims nor skips empty entries, except trailing ones. For example,
            // "a,,b" yields three paths, the middle one empty, and "a,b," yields two.
            String[] pathArray = localPaths.split(",");
            m_playList.SetPlayList( pathArray );
        }
    }
    // プレイリストの楽曲数
    public static int GetMusicListLength(){
        return m_playList.GetMusicCount();
    }

    // 再生順の楽曲パス取得 : カンマ区切り
    public static String GetPlayOrder(){
        // Joins the paths in index order with commas. Two entries give "p0,p1", and an empty list
        // gives "".
        StringBuffer playOrder = new StringBuffer();
        int playListLength = m_playList.GetMusicCount();
        for( int i = 0; i < playListLength; i++ ){
            if( i > 0 ){
                playOrder.append( "," );
            }
            playOrder.append( m_playList.GetMusicPath( i ) );
        }
        return playOrder.toString();
    }

    // 楽曲変更予約(再生順番号が楽曲選択を意味)
    public static boolean PlayRequest( String localPath ){
        int genericTrackNo;

        // Any earlier pending change is cleared first, so a request that fails below leaves no
        // stale target.
        m_playList.SetChangeRequest( -1 );

        // リストに設定されていない楽曲の場合はエラー
        int playListLength = m_playList.GetMusicCount();
        if( playListLength <= 0 ){
            return false;
        }

        if( localPath == null ){
            // A null path means play from the current position. If there is no valid current
            // index, a starting track is picked: a random one in shuffle mode, otherwise the
            // first.
            if( m_playList.IsCurrentIndexEnable() == false ){
                if( m_playList.m_shuffleMode ){
                    // シャッフルの元となるトラック番号
                    Random rnd = new Random();
                    // nextInt(n) gives 0 to n-1; with 5 tracks, 0 to 4. The shuffle is built
                    // around that track, and the current index becomes its place in the play
                    // order.
                    genericTrackNo = rnd.nextInt( playListLength );
                    m_playList.Shuffle( genericTrackNo );
                    m_playList.SetCurrentIndex(
                            m_playList.GetPlayOrder( genericTrackNo ) );
                } else {
                    m_playList.SetCurrentIndex( 0 );
                }
            }

            // m_currentIndexが有効な値なのは予約情報のみ
            if( IsMusicFileExist( m_playList.m_currentIndex ) == false ) {
                // 存在しない楽曲なのでリストの次の曲へ
                int index = m_playList.ForwardEnableIndex();
                // ForwardEnableIndex must give an index inside the list; otherwise no playable
                // track remains and the request fails.
                if( (0 <= index) && (index < playListLength)) {
                    m_playList.SetCurrentIndex( index );
                } else {
                    return false;
                }
            }

            // While a track is loaded or playing, a change is scheduled only when the target
            // differs from the loaded file. The same file simply resumes through m_playRequest.
            if( m_status != STATUS.IDLE ){
                int targetIndex = m_playList.m_currentIndex;
                String targetMusic = m_playList.GetMusicPath( targetIndex );
                String currentMusic = m_mediaData.m_filePath;
                if( currentMusic.equals( targetMusic ) == false ) {
                    m_playList.SetChangeRequest(targetIndex);
                }
            }
        } else {
            // ランダムモード時に元元トラック番号を設定
            if( m_playList.m_shuffleMode ){
                // The track number is looked up by path so the shuffle is built around the chosen
                // track.
                genericTrackNo = m_playList.GetTrackNo( localPath );
                m_playList.Shuffle( genericTrackNo );
            }

            // TrackNoではなく再生順なので注意
            int index = m_playList.GetPlayOrder( localPath );
            // A negative play-order index means the path is not in the list.
            if( index < 0 ) {
                return false;
            }

            // In IDLE the index can be set at once, because the LOAD tick reads it. Otherwise
            // CHANGE must first stop the current track.
            if( m_status == STATUS.IDLE ){
                m_playList.SetCurrentIndex( index );
            } else {
                m_playList.SetChangeRequest(index);
            }
        }

        if( m_playList.IsCurrentIndexEnable() == false ){
            m_playList.SetCurrentIndex( 0 );
        }

        // The flag is set last, after every failure exit; the next tick starts or resumes
        // playback.
        m_playRequest = true;
        return true;
    }

    // 楽曲の再生
    // 再生を続けるときはポーズ解除を意味
    static boolean Play(){
        // Focus is requested on every start or resume. Only AUDIOFOCUS_REQUEST_GRANTED starts the
        // player; otherwise false is returned and the tick drops the request.
        if( m_audioManager.requestAudioFocus( m_afChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN )
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ) {
            m_exoPlayer.setPlayWhenReady( true );
            return true;
        }
        return false;
    }

    // 楽曲の一時停止
    public static void Pause(){
        // 再生中の場合はポーズ要求のみなので再生が終わるまで再生中が返る
        m_playRequest = false;
    }

    //  次楽曲の予約
    public static String ForwardMusic(){
        // Clears any earlier pending change, so only the target chosen below can be scheduled.
        m_playList.SetChangeRequest( -1 );

        try {
            int playListLength = m_playList.GetMusicCount();
            if( playListLength <= 0 ){
                return "";
            }

            // Scans forward past entries whose files are missing. With current index 2 and 5
            // tracks, where track 3 is missing and track 4 exists, the target becomes 4.
            int targetIndex = m_playList.m_currentIndex + 1;
            while(
                    (targetIndex < playListLength) &&
                    (IsMusicFileExist(targetIndex) == false) ) {
                targetIndex++;
            }

            if( playListLength <= targetIndex ) {
                // Past the end, modes 0 and 1 share one branch and keep the current track. Mode 2
                // wraps through ForwardEnableIndex and keeps the current track if the result is
                // out of range. An unknown mode is reset to 0 and the current path is returned
                // with no change.
                switch( m_playList.GetRepeatMode() ){
                    case 0:
                        // 0:リピートOFF(最終楽曲の場合次に進まない)
                    case 1:
                        // 1:トラックリピート
                        targetIndex = m_playList.m_currentIndex;
                        break;

                    case 2:
                        // 2:プレイリストリピート(先頭にもどる)
                        targetIndex = m_playList.ForwardEnableIndex();
                        if( (targetIndex < 0) ||
                                (playListLength <= targetIndex) ){
                            targetIndex = m_playList.m_currentIndex;
                        }
                        break;

                    default:
                        m_playList.SetRepeatMode( 0 );
                        return m_playList.GetCurrentMusicPath();
                }
            }

            // 現状の楽曲と次の楽曲が同一なら演奏再生位置を戻す
            // アイドル状態なら即時選曲、それ以外なら変更予約
            if( m_playList.m_currentIndex == targetIndex ) {
                Pause(); // サウンドパス系リソース、アプリでの扱いに注意
                SetCurrentPosition( 0 );
            } else {
                if( m_status == STATUS.IDLE ){
                    m_playList.SetCurrentIndex( targetIndex );
                } else {
                    m_playList.SetChangeRequest(targetIndex);
                }
            }
            // Returns the target path even when the change is only scheduled.
            return m_playList.GetMusicPath( targetIndex );

        } catch( Exception exception ){
            // Any exception clears the pending change and returns "".
            m_playList.SetChangeRequest( -1 );
            return "";
        }
    }

    //  前楽曲の予約
    public static String BackMusic(){
        m_playList.SetChangeRequest( -1 );

        try {
            int playListLength = m_playList.GetMusicCount();
            if( playListLength <= 0 ){
                return "";
            }

            // プレイリストが循環するわけではないので現在位置が先頭なら楽曲の変化なし
            // また再生位置が2秒以下かによって動作が変わる
            int targetIndex = m_playList.m_currentIndex - 1;
            while(
                    (targetIndex >= 0) &&
                    (IsMusicFileExist( targetIndex ) == false) ){
                targetIndex--;
            }

            // Rewinds the current track instead of going back when no earlier track exists or more
            // than 2000 ms have played. For example, at 3500 ms the track restarts; at 1500 ms
            // with an earlier track, that track is selected.
            if( (targetIndex < 0) || (2000 < GetCurrentPosition()) ) {
                SetCurrentPosition( 0 ); // サウンドパス系リソース、アプリでの扱いに注意
                return m_playList.GetCurrentMusicPath();
            } else {
                if( m_status == STATUS.IDLE ){
                    m_playList.SetCurrentIndex( targetIndex );
                } else {
                    m_playList.SetChangeRequest(targetIndex);
                }

                return m_playList.GetMusicPath( targetIndex );
            }

        } catch( Exception exception ){
            m_playList.SetChangeRequest( -1 );
            return "";
        }
    }

    // 楽曲の再生状態
    public static boolean IsPlaying() {
        // Counts only READY with playWhenReady, so buffering reads as not playing. Right after
        // Pause this still returns true until the PLAYING tick turns playWhenReady off.
        if ((m_exoPlayer != null) &&
                (m_exoPlayer.getPlaybackState() ==
                        com.google.android.exoplayer2.Player.STATE_READY) &&
                (m_exoPlayer.getPlayWhenReady())) {
            return true;
        }
        return false;
    }

    // 楽曲再生中かリクエスト状態取得
    public static boolean IsPlayRequested(){
        return m_playRequest;
    }

    // 楽曲の再生時間(ミリ秒)
    public static int GetDuration() {
        if( m_exoPlayer == null ){
            return 0;
        }

        // ExoPlayer reports milliseconds as a long; the cast keeps the int range used by the
        // callers.
        return (int)m_exoPlayer.getDuration();
    }
    // 楽曲の再生位置(ミリ秒)
    public static int GetCurrentPosition() {
        if( m_exoPlayer == null ){
            return 0;
        }

        return (int)m_exoPlayer.getCurrentPosition();
    }
    public static void SetCurrentPosition( int currentPosition ) {
        if( m_exoPlayer == null ){
            return;
        }

        m_exoPlayer.seekTo( currentPosition );
    }

    // 楽曲再生ボリューム設定
    public static void SetVolume( float localVolume ) {
        if( m_exoPlayer == null ){
            return;
        }

        m_exoPlayer.setVolume( localVolume );
    }

    // 楽曲再生ボリューム取得
    public static float GetVolume() {
        if( m_exoPlayer == null ){
            // Without a player, full volume is reported.
            return 1.0f;
        }

        return m_exoPlayer.getVolume();
    }

    // 連続再生設定
    // 0:リピートOFF、1:トラックリピート、2:プレイリストリピート
    public static void SetRepeatMode( int localMode ) {
        if( m_exoPlayer == null ){
            return;
        }

        int playerMode;

        // Mode 1 maps to ExoPlayer's single-track loop. Mode 2 leaves the player's repeat off,
        // because the PLAYING tick and ForwardMusic wrap the playlist. Any other value is stored
        // as 0 in both places.
        switch( localMode ){
            case 0:
                playerMode = com.google.android.exoplayer2.Player.REPEAT_MODE_OFF;
                break;

            case 1:
                playerMode = com.google.android.exoplayer2.Player.REPEAT_MODE_ONE;
                break;

            case 2:
                // プレイリストリピートは独自実装
                playerMode = com.google.android.exoplayer2.Player.REPEAT_MODE_OFF;
                break;

            default:
                playerMode = com.google.android.exoplayer2.Player.REPEAT_MODE_OFF;
                localMode = 0;
                break;
        }

        m_exoPlayer.setRepeatMode( playerMode );
        m_playList.SetRepeatMode( localMode );
    }

    // シャッフルモード設定 : true 有効、false 無効
    public static void SetShuffleMode(boolean shuffleMode ) {
        // -1 is passed to Shuffle when no current track is valid.
        int genericTrackNo = -1;
        // ランダムモード時に元元トラック番号を設定
        if( m_playList.IsCurrentIndexEnable() ) {
            // The current track number is taken before the mode changes, so the new order can be
            // built around the track being played.
            genericTrackNo = m_playList.GetCurrentTrackNo();
        }

        m_playList.SetShuffleMode( shuffleMode );
        m_playList.Shuffle( genericTrackNo );
    }

    // 現在の楽曲パス取得
    public static String GetCurrentMusic(){
        return m_playList.GetCurrentMusicPath();
    }

    // 指定されたファイルパスに暗号化された音楽ファイルを作成する
    public static boolean EncriptAudioFile(
            byte[] wavData, String encFilePath ){
        // Creates the parent folders, encrypts the whole buffer in one call and writes it. On a
        // crypto or IO error it prints the stack trace and returns false.
        try {
            // フォルダ作成
            File encFile = new File(encFilePath);
            File encFolder = new File(encFile.getParent());
            if (!encFolder.exists()) {
                encFolder.mkdirs();
            }

            byte[] encriptedData = m_cripter.Encrypt( wavData );

            FileOutputStream fos = new FileOutputStream(encFilePath);
            try {
                fos.write(encriptedData);
            } finally {
                // The stream is closed even if the write throws; the exception then reaches the
                // catches below.
                fos.close();
            }

            return true;
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    // 指定されたインデックスの音楽ファイルが存在するかどうか
    static boolean IsMusicFileExist( int index ){
        // Checks the file system, so a path stays in the list even after its file is deleted; the
        // forward and back scans skip such entries.
        String filePath = m_playList.GetMusicPath( index );
        return (new File( filePath )).exists();
    }



    // デバッグ用コマンド

    public static String GetMusicPlayerStatus() { return m_status.name(); }

    /**
     * Returns the pending change target as stored in the playlist.
     */
    public static int GetChangeTargetIndex() {
        return m_playList.m_changeTargetIndex; }

    public static int GetCurrentIndex() { return m_playList.m_currentIndex; }

    public static String GetExoPlayerStatus(){
        String result;
        // Maps ExoPlayer's numeric playback state to its constant name, for debugging.
        switch( m_exoPlayer.getPlaybackState() ){
            case com.google.android.exoplayer2.Player.STATE_IDLE:
                result = "STATE_IDLE";
                break;

            case com.google.android.exoplayer2.Player.STATE_BUFFERING:
                result = "STATE_BUFFERING";
                break;

            case com.google.android.exoplayer2.Player.STATE_READY:
                result = "STATE_READY";
                break;

            case com.google.android.exoplayer2.Player.STATE_ENDED:
                result = "STATE_ENDED";
                break;

            default:
                result = "UNKNOWN";
                break;
        }
        return result;
    }

    public static String GetMusicPaths(){
        String result = "";
        for(int i = 0; i < m_playList.GetMusicCount(); i++) {
            // Each path is followed by a newline, including the last one.
            result +=  m_playList.GetMusicPath( i ) + "\n";
        }
        return result;
    }

    public static String Hello(){
        return "Hello ExoPlayer.";
    }
}
