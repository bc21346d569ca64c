/*
 * Keeps music paths in load order plus a separate play order, a list of track numbers that index
 * into the path list, so shuffling reorders playback without moving any path. The current position
 * and a pending change request both index the play order, not the path list; ChangeRequest moves
 * the pending value into the current position. GetNextIndex and ForwardEnableIndex work out the
 * next position from the repeat mode, and the latter skips positions for which
 * MainController.IsMusicFileExist returns false. Init must run first, because the lists stay null
 * until it creates them.
 */
package jp.obririx.iidxum.musicplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

//
// プレイリスト、音楽の順番などを保持するクラス
//
public class PlayList {
	
    //---------------------------------------------------------------------------
    // システム関係

    public void Init() {
        // Init starts at position 0, while ResetIndex uses -1 to mean that no track is current.
        m_musicPaths = new ArrayList<String>();
        m_orderedTrackNo = new ArrayList<Integer>();
        m_currentIndex = 0;
        m_changeTargetIndex = -1;
        m_repeatMode = 0;
        m_shuffleMode = false;
    }
    public void Term() {
        m_musicPaths = null;
        m_orderedTrackNo = null;
    }

    //---------------------------------------------------------------------------
    // プレイリスト関係

    //
    // プレイリストのデータを初期化
    //	再生対象のインデックスをリセットする
    //
    public void ResetIndex() {
        // With -1, IsCurrentIndexEnable is false, so GetCurrentMusicPath returns an empty string.
        m_currentIndex = -1;
        m_changeTargetIndex = -1;
    }
    public void ResetPlayList() {
        ResetIndex();
        m_musicPaths.clear();
        m_orderedTrackNo.clear();
    }
    //
    // プレイリストを引数の順序でセットする。
    //
    public void SetPlayList( String[] sortedMusicPaths )
    {
        {
            // リセット
            ResetPlayList();
            {
                // Each track number equals the path's position when it was added, so the play
                // order starts as the identity: three paths give [0,1,2].
                for( String path : sortedMusicPaths ) {
                    m_musicPaths.add( path );
                    m_orderedTrackNo.add( m_orderedTrackNo.size() );
                }
            }
        }
    }
    public void SetCurrentIndex(int currentIndex)
    {
        m_currentIndex = currentIndex;
    }
    public boolean IsCurrentIndexEnable()
    {
        return ( m_currentIndex >= 0 && m_currentIndex < GetMusicCount() );
    }
    public String GetCurrentMusicPath()
    {
        // Maps play position to track number to path.
        return ( IsCurrentIndexEnable() ) ? m_musicPaths.get( m_orderedTrackNo.get( m_currentIndex ) ) : "";
    }
    public String GetMusicPath(int playOrder)
    {
        // No bounds check: a position outside 0..count-1 throws IndexOutOfBoundsException.
        return m_musicPaths.get( m_orderedTrackNo.get( playOrder ) );
    }
    public int GetPlayOrder( String trackMusicPath )
    {
        // パスからトラックインデックスを検索する
        int trackNo = GetTrackNo( trackMusicPath );
        // トラックインデックスから現在のORDER値を検索する
        return GetPlayOrder( trackNo );
    }
    public int GetPlayOrder( int trackNo )
    {
        for( int i = 0; i < m_orderedTrackNo.size(); i++ ) {
            // The Integer is unboxed, so values are compared rather than references; an unknown
            // track, including -1 from a path lookup that failed, yields -1.
            if( m_orderedTrackNo.get( i ) == trackNo ) {
                return i;
            }
        }
        return -1;
    }
    public int GetCurrentTrackNo()
    {
        return GetTrackNo( m_currentIndex );
    }
    public int GetTrackNo( int playOrder )
    {
        return m_orderedTrackNo.get( playOrder );
    }
    public int GetTrackNo( String trackMusicPath )
    {
        for( int i = 0; i < m_musicPaths.size(); i++ ) {
            // With duplicate paths, the first match's track number is returned.
            if( m_musicPaths.get( i ).equals( trackMusicPath ) ) {
                return i;
            }
        }
        return -1;
    }
    public int GetMusicCount()
    {
        return m_musicPaths.size();
    }
    public void SetChangeRequest(int index)
    {
        m_changeTargetIndex = index;
    }
    public boolean HasChangeRequest()
    {
        // Any negative value means no request is pending.
        return m_changeTargetIndex >= 0;
    }
    public void ChangeRequest()
    {
        // The pending request is cleared once applied, so a second call changes nothing.
        if( HasChangeRequest() ) {
            m_currentIndex = m_changeTargetIndex;
            m_changeTargetIndex = -1;
        }
    }

    //
    // 現在のインデックスから繰り返しモードを考慮して次の再生対象のインデックスを取得する。
    //
    //	すべて、どちらにも属さなかった場合は値として -1 を返す。
    //	
    public int GetNextIndex( int currentIndex )
    {
        // The result stays -1 for an empty list or for a repeat mode outside 0..2.
        int nextIndex = -1;
        int musicCount = GetMusicCount();
        if( musicCount != 0 ) {
            switch( m_repeatMode ) {
            case 0: // 順送り
                // This can run past the end: with 3 tracks, position 2 gives 3, which callers
                // treat as the end of the list.
                nextIndex = currentIndex + 1;
                break;
            case 1: // １曲リピート
                nextIndex = currentIndex;
                break;
            case 2: // 全リピート
                // This wraps around: with 3 tracks, position 2 gives (2+1)%3 = 0.
                nextIndex = ( currentIndex + 1 ) % musicCount;
                break;
            }
        }
        return ( nextIndex );
    }
    public int ForwardEnableIndex()
    {
        int musicCount = GetMusicCount();
        int index = m_currentIndex;
        // At most musicCount steps are taken, so repeat-all with every file missing still ends.
        for( int loop = 0; loop < musicCount; loop++ ) {
            // 次の再生対象のインデックスを取得する
            index = GetNextIndex( index );
            // リピートなしの際に戻り値が - 1となるので、即リターン
            if( index == -1 ) {
                return -1;
            }
            // 終了チェック
            if( musicCount <= index ) {
                // This is only reached in mode 0 past the last track, and the index is returned as
                // the end marker.
                return index;
            }
            // In mode 1 the index never moves, so the same entry is checked each time and the loop
            // falls through to musicCount if that file is missing.
            if( MainController.IsMusicFileExist( index ) == true ) {
                return index;
            }
        }
        // 次に進める音楽を得られなかった場合は musicCount を返す
        return musicCount;
    }
    
    //
    // プレイリストの繰り返しモードの取得と設定
    //
    public int	GetRepeatMode()
    {
        return ( m_repeatMode );
    }
    public void SetRepeatMode(int repeatMode)
    {
        m_repeatMode = repeatMode;
    }

    //
    // プレイリストのシャッフルモードの取得と設定
    //
    public boolean IsShuffleMode()
    {
        return ( m_shuffleMode );
    }
    public void SetShuffleMode(boolean mode)
    {
        m_shuffleMode = mode;
    }
    
    public void Shuffle( int currentTrackNo )
    {
        if( m_shuffleMode ) {
            // The random source is the default one from Collections.shuffle.
            Collections.shuffle( m_orderedTrackNo );
        } else {
            Collections.sort( m_orderedTrackNo );
        }
        // A negative track number reorders the list but leaves m_currentIndex untouched.
        if( currentTrackNo >= 0 ) {
            for( int i = 0; i < m_orderedTrackNo.size(); i++ ) {
                if( m_orderedTrackNo.get( i ) == currentTrackNo ) {
                    // When shuffled, the current track is swapped to the front so playback
                    // continues from position 0; when sorted, the position simply follows the
                    // track, so track 2 ends up at position 2.
                    if( m_shuffleMode ) {
                        int temp = m_orderedTrackNo.get( 0 );
                        m_orderedTrackNo.set( 0, currentTrackNo );
                        m_orderedTrackNo.set( i, temp );
                        m_currentIndex = 0;
                    } else {
                        m_currentIndex = i;
                    }
                }
            }
        }

    }

    
    //---------------------------------------------------------------------------
	// メンバー変数
	
	List<String> m_musicPaths;		// 音楽リスト
    /**
     * Play order: element i is the index into m_musicPaths of the track played at position i.
     */
    List<Integer> m_orderedTrackNo;
	int m_currentIndex;			// 現在の再生インデックス
	int m_changeTargetIndex;	// 変更先のインデックス値
	/**
	 * 0 plays in order and stops at the end, 1 repeats one track, and 2 repeats all, as read by
	 * GetNextIndex.
	 */
	int m_repeatMode;			// 繰り返しモード
	/**
	 * The flag only takes effect when Shuffle is next called.
	 */
	boolean m_shuffleMode;
}
