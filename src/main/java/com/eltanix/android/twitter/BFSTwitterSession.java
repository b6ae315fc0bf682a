package com.eltanix.android.twitter;

import android.content.Context;
import android.content.SharedPreferences;

import com.eltanix.android.debug.BFSDebug;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

/**
 * Keeps the Twitter access token and secret in the app's private preferences.
 */
public class BFSTwitterSession {
    private static final String PREFS_NAME = "bfs_twitter_session";
    private static final String KEY_TOKEN  = "access_token";
    private static final String KEY_SECRET = "access_token_secret";

    public static void restore(Context context, Twitter twitter) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token  = prefs.getString(KEY_TOKEN, null);
        String secret = prefs.getString(KEY_SECRET, null);
        if ((null != token) && (null != secret)) {
            twitter.setOAuthAccessToken(new AccessToken(token, secret));
        }
    }

    public static void save(Context context, Twitter twitter) {
        if (!isValid(twitter)) {
            return;
        }
        try {
            // with an access token held, this returns it without a request
            AccessToken accessToken = twitter.getOAuthAccessToken();
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(KEY_TOKEN, accessToken.getToken())
                    .putString(KEY_SECRET, accessToken.getTokenSecret())
                    .commit();
        } catch (TwitterException e) {
            BFSDebug.e("bfs_twitter", "BFSTwitterSession.save()", e);
        }
    }

    /**
     * OAuth authorization is enabled only once the client holds an access token (a request token
     * alone does not count).
     */
    public static boolean isValid(Twitter twitter) {
        return twitter.getAuthorization().isEnabled();
    }
}
