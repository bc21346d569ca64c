/*
 * Reads the cached list of installed app IDs for the reward SDK.
 */
package jp.valdelix.sdk.reward;

import java.util.ArrayList;
import java.util.List;

import jp.valdelix.sdk.common.ValdelixCache;

/**
 * リワード SDK。
 */
public class RewardNetworkCore {
    /**
     * インストール済アプリの appli_id のキャッシュキー。
     */
    private static final String INSTALLED_APPLI_ID_CACHE_KEY = "packageInstalled_reward";

    /**
     * インストール済アプリの appli_id。キャッシュが無いか期限切れなら空のリスト (null は返しません)。
     */
    @SuppressWarnings("unchecked")
    public static List<String> getInstalledAppliIdList() {
        List<String> list = (List<String>) ValdelixCache.getCache(INSTALLED_APPLI_ID_CACHE_KEY);
        // The fallback is a new list on each call, so adding to it does not change the cache.
        return list != null ? list : new ArrayList<>();
    }
}
