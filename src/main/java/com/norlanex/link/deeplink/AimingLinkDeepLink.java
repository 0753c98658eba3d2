package com.norlanex.link.deeplink;

/**
 * Deep Link の URL を受け取り、登録されたコールバックへ渡します.
 *
 * <p>コールバックが未登録の間に受け取った URL は保存され、コールバック登録時に渡されます。</p>
 */
public class AimingLinkDeepLink {


    private static AcceptUrlCallback acceptUrlCallback;
    /**
     * Holds only the latest URL received while no callback is registered. It is cleared once it
     * has been delivered.
     */
    private static String lastUrl;

    /**
     * Deep Link の URL を受け取るためのコールバックを登録、解除する
     * @param enabled コールバックを登録する場合は true, 解除する場合は false.
     * @param callback URL を受け取るコールバック
     */
    public static void acceptUrl(boolean enabled,
                                 AcceptUrlCallback callback) {
        if (enabled)	{
            // 取りこぼしを防ぐため、保存済みの URL があれば登録直後に即座に渡します。
            AimingLinkDeepLink.acceptUrlCallback = callback;

            if (AimingLinkDeepLink.lastUrl != null) {
                pushUrl(AimingLinkDeepLink.lastUrl);
            }
        } else {
            // Unregistering leaves any stored URL in place. From here on, new URLs are stored
            // again.
            AimingLinkDeepLink.acceptUrlCallback = null;
        }
    }

    /**
     * Deep Link の URL を受け取った際に呼び出されます。
     * @param url 受け取った URL
     */
    public static void onAcceptUrl(String url) {
        // While no callback is registered, a newer URL overwrites the stored one, so only the last
        // URL is delivered on registration.
        if (acceptUrlCallback == null) {
            AimingLinkDeepLink.lastUrl = url;
        } else {
            pushUrl(url);
        }
    }

    private static void pushUrl(String url) {
        acceptUrlCallback.onUrl(url);
        AimingLinkDeepLink.lastUrl = null;  //  取りこぼし防止のためにデータを保存しているので、最後に保存している url を破棄します.
    }

    /**
     * Deep Link の URL を受け取るコールバックです。
     */
    public interface AcceptUrlCallback {
        /**
         * Deep Link の URL を受け取った際に呼び出されます。
         *
         * @param URL 受け取った URL が格納されています。
         */
        void onUrl(String URL);
    }
}
