/*
 * Single entry point for the app's social logins. The constructor opens the private
 * social_preferences file, builds one network object per SocialProvider around that shared
 * preferences instance, and fixes the order in which providers are listed. Authorization,
 * sign-out, status checks and publishing each look up the provider's network and delegate to it.
 * When the map has no entry, for example for a null provider, they throw IllegalArgumentException.
 */
package ru.calririo.social.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

import ru.calririo.social.common.SocialNetworkConstants.SocialProvider;
import ru.calririo.social.facebook.FacebookSocialNetwork;
import ru.calririo.social.lineit.LineItSocialNetwork;
import ru.calririo.social.mailru.MailRuSocialNetwork;
import ru.calririo.social.odnoklassniki.OdnoklassnikiSocialNetwork;
import ru.calririo.social.twitter.TwitterSocialNetwork;
import ru.calririo.social.vkontakte.VkontakteSocialNetwork;

public class SocialNetworkManager {

    public static final String PREFERENCES_FILE = "social_preferences";

    private HashMap<SocialProvider, BaseSocialNetwork> mNetworks;
    private SocialProvider[] mProviders;

    public SocialNetworkManager(Context context) {
        // Every network reads and writes its token through this one shared preferences instance.
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        mNetworks = new HashMap<SocialNetworkConstants.SocialProvider, BaseSocialNetwork>();
        mNetworks.put(SocialProvider.FACEBOOK, new FacebookSocialNetwork(context, prefs));
        mNetworks.put(SocialProvider.VKONTAKTE, new VkontakteSocialNetwork(context, prefs));
        mNetworks.put(SocialProvider.MAILRU, new MailRuSocialNetwork(context, prefs));
        mNetworks.put(SocialProvider.ODNOKLASSNIKI, new OdnoklassnikiSocialNetwork(context, prefs));
        mNetworks.put(SocialProvider.TWITTER, new TwitterSocialNetwork(context, prefs));
        mNetworks.put(SocialProvider.LINE_IT, new LineItSocialNetwork(context, prefs));

        // Kept apart from the map because HashMap iteration has no fixed order; this array gives
        // callers a stable listing order.
        mProviders = new SocialProvider[] {
                SocialProvider.FACEBOOK,
                SocialProvider.VKONTAKTE,
                SocialProvider.MAILRU,
                SocialProvider.ODNOKLASSNIKI,
                SocialProvider.TWITTER,
                SocialProvider.LINE_IT
        };
    }

    /**
     * Returns the internal array itself, so a caller writing into it changes the order that later
     * callers see.
     */
    public SocialNetworkConstants.SocialProvider[] getProviders() {
        return mProviders;
    }

    public int getProvidersCount() {
        return mProviders.length;
    }

    public boolean isAuthorized(SocialProvider provider) {
        BaseSocialNetwork network = mNetworks.get(provider);
        if (network == null)
            throw new IllegalArgumentException("provider not implemented");

        return network.isAuthorized();
    }

    public void authorize(SocialProvider provider) {
        authorize(provider, null);
    }

    /**
     * A null listener is allowed, in which case the network runs the dialog and handles the token
     * without reporting back.
     */
    public void authorize(SocialProvider provider, SocialAuthListener listener) {
        BaseSocialNetwork network = mNetworks.get(provider);
        if (network == null)
            throw new IllegalArgumentException("provider not implemented");

        network.authorize(listener);
    }

    /**
     * Delegates to logout, which clears the provider's token and then its cookies.
     */
    public void signOut(SocialProvider provider) {
        BaseSocialNetwork network = mNetworks.get(provider);
        if (network == null)
            throw new IllegalArgumentException("provider not implemented");
        network.logout();
    }

    /**
     * The two-argument form passes a null message and discards the boolean result.
     */
    public void publishMessage(SocialProvider provider, String link) {
        publishMessage(provider, link, null);
    }

    public boolean publishMessage(SocialProvider provider, String link, String message) {
        BaseSocialNetwork network = mNetworks.get(provider);
        if (network == null) {
            throw new IllegalArgumentException("provider not implemented");
        }
        // The arguments are swapped here: the network takes the message first and the link second.
        return network.publishMessage(message, link);
    }

}
