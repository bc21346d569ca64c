package jp.obririx.android.common.iab;

import com.unity3d.player.UnityPlayerActivity;

/**
 * {@link UnityPlayerActivity} that the game's main activity extends.
 */
public class KonamiIabUnityPlayerActivity extends UnityPlayerActivity {
}
