package jp.obririx.android.common.iab;

/**
 * Listener of {@link KonamiIabClient#initializeIAB}: true once the billing client is connected.
 */
public interface KonamiIabInitializationFinishedListener {
    void onInitializationFinished(boolean result);
}
