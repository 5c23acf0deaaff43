/*
 * Holds the SocialProvider enum, which ties each supported network to its OAuth callback and
 * cancel URIs, its display name and icon resource ids, and whether login is offered for it.
 */
package ru.calririo.social.common;

import ru.calririo.R;

public class SocialNetworkConstants {

    public static enum SocialProvider {

        // callback URI, cancel URI, name, image, auth availability
        FACEBOOK("fbconnect://success", "fbconnect://success?error_reason", R.string.sm_fb, R.drawable.sm_fb, true),
        VKONTAKTE("https://oauth.vk.com/blank.html", "https://oauth.vk.com/blank.html#error", R.string.sm_vk, R.drawable.sm_vk, true),
        MAILRU("http://connect.mail.ru/oauth/success.html", "http://connect.mail.ru/oauth/success.html?error", R.string.sm_mailru, R.drawable.sm_mailru, true),
        ODNOKLASSNIKI("odnoklassnikiconnect://success", "odnoklassnikiconnect://success?error", R.string.sm_od, R.drawable.sm_od, true),
        TWITTER("twitterconnect://success", "twitterconnect://success?error", R.string.sm_twitter, R.drawable.sm_twitter, true),
        /**
         * LINE_IT is the only provider with isAuthAvailable false; it still carries a name and an
         * icon so it can be listed.
         */
        LINE_IT("", "", R.string.sm_line_it, R.drawable.sm_lineit, false);

        private String cancelUri;
        private String callbackUri;
        private int nameRes;
        private int imageRes;
        public boolean isAuthAvailable;

        /**
         * The callback URI has to be a prefix of the cancel URI, because SocialAuthDialog only
         * tests for cancel after a URL has matched the callback.
         */
        private SocialProvider(String callbackUri, String cancelUri, int nameRes, int imageRes, boolean isAuthAvailable) {
            this.cancelUri = cancelUri;
            this.callbackUri = callbackUri;
            this.nameRes = nameRes;
            this.imageRes = imageRes;
            this.isAuthAvailable = isAuthAvailable;
        }

        public String getCancelUri() {
            return cancelUri;
        }

        public String getCallbackUri() {
            return callbackUri;
        }

        public int getNameRes() {
            return nameRes;
        }

        public int getImageRes() {
            return imageRes;
        }

        public boolean isAuthAvailable() {
            return isAuthAvailable;
        }
    }

}
