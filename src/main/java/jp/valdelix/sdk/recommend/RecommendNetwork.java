/*
 * Static entry points for the recommend SDK: a chained fetch that readies native-ad data and
 * files, a holder for ad display status, and a call that opens the video screen. The fetch runs
 * L14, then L15, then several file and data preparation steps in order. It reports the outcome to
 * the caller at the end.
 */
package jp.valdelix.sdk.recommend;

import android.app.Activity;

import jp.valdelix.sdk.common.ValdelixListenerContainer;
import jp.valdelix.sdk.common.ValdelixListenerContainer.ValdelixWebViewListener2;
import jp.valdelix.sdk.common.adview.ValdelixAdViewOwn;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.StorageFileManager;

/**
 * リコメンド SDK の static な入口。
 */
public class RecommendNetwork {

    /**
     * 広告側の広告表示状態と未読件数 (L13)。値の無い項目は 0。
     */
    public static class AdDisplayStatus {
        private int bannerDisplayStatus = 0;
        private int unreadCount = 0;

        public int getBannerDisplayStatus() {
            return bannerDisplayStatus;
        }

        public void setBannerDisplayStatus(int bannerDisplayStatus) {
            this.bannerDisplayStatus = bannerDisplayStatus;
        }

        public int getUnreadCount() {
            return unreadCount;
        }

        public void setUnreadCount(int unreadCount) {
            this.unreadCount = unreadCount;
        }
    }

    /**
     * L14、L15 を取得してネイティブ広告のデータとファイルを用意し、済んだら handler.onSuccess (L15 の結果) を呼びます。
     */
    public static void makeNativeAdDataCache(final ValdelixNetworkHandler handler) {
        final RecommendNetworkCore core = new RecommendNetworkCore();
        // Prepares the cache folder before any request, so the later file steps can save into it.
        StorageFileManager.Initialize();
        core.getAdDataList_L14(new ValdelixNetworkHandler() {
            @Override
            public void onSuccess(Object response) {
                core.getAdDataTemplate_L15(new ValdelixNetworkHandler() {
                    @Override
                    public void onSuccess(Object response) {
                        try {
                            // These steps run in this order; the first one to throw skips the
                            // rest, setInitialized included.
                            ValdelixAdViewOwn.getTemplateFiles();
                            ValdelixAdViewOwn.loadLotteryData();
                            ValdelixAdViewOwn.getVideoPosterImages();
                            ValdelixAdViewOwn.getVideoParts();
                            ValdelixAdViewOwn.getMovieData();
                            ValdelixAdViewOwn.setInitialized();
                        } catch (Exception e) {
                            handler.onFailure(e);
                            // Returning here keeps onSuccess from also being called after a
                            // failure.
                            return;
                        }
                        handler.onSuccess(response);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        handler.onFailure(error);
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                handler.onFailure(error);
            }
        });
    }

    /**
     * 広告ページでタップされた動画 (videoQuery) を ValdelixVideoViewActivity で自動再生します。
     */
    public static void openVideoActivty(Activity activity, String videoQuery, ValdelixWebViewListener2 listener) {
        // The listener goes in the first slot of a new container, with the other three slots
        // empty.
        new RecommendNetworkCore().openVideoActivity(activity, videoQuery, true, new ValdelixListenerContainer(listener, null, null, null));
    }
}
