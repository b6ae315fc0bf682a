/*
 * Serves as a named addon of the host activity and holds the one Twitter client and request token
 * that BFSTweetActivity uses. tweet starts that activity with the text as an extra. The activity
 * then finds this addon by name and calls getTwitter and getRequestToken, which both create their
 * object on first use and cache it in a field. The lifecycle and key callbacks do no work.
 */
package com.eltanix.android.twitter;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.app.BFSActivityAddon;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;

public class BFSTwitterAddon extends BFSActivityAddon {
    // addon name
    public static final String NAME = "BFSTwitterAddon";

    // activity parameters
    private Twitter      m_twitterInstance = null;
    /**
     * Once fetched, it is kept for the life of the addon. Nothing in this class clears it, so
     * later authorizations reuse it.
     */
    private RequestToken m_requestToken    = null;
    private String       m_consumerKey     = "";
    private String       m_consumerSecret  = "";

    public BFSTwitterAddon(Activity activity, String consumerKey, String consumerSecret) {
        super(activity);
        m_consumerKey     = consumerKey;
        m_consumerSecret  = consumerSecret;
    }

    public void tweet(String tweetText) {
        Intent intent = new Intent(m_activity, BFSTweetActivity.class);
        intent.putExtra(BFSTweetActivity.EXTRA_TWEET_TEXT, tweetText);
        m_activity.startActivity(intent);
    }

    protected Twitter getTwitter() {
        if (null == m_twitterInstance) {
            // Built only on the first call; later calls return the same object.
            m_twitterInstance = new TwitterFactory().getInstance();
            m_twitterInstance.setOAuthConsumer(m_consumerKey, m_consumerSecret);
            // The restore runs once per instance, before BFSTweetActivity checks whether the
            // session is valid.
            BFSTwitterSession.restore(m_activity, m_twitterInstance); // if session exists, restores from it
        }
        return m_twitterInstance;
    }

    protected RequestToken getRequestToken() {
        if (null == m_requestToken) {
            try {
                // This needs getTwitter to have run first. Otherwise the call throws a
                // NullPointerException, which is caught below. On any failure the field stays
                // null, so the next call tries again.
                m_requestToken = m_twitterInstance.getOAuthRequestToken();
            } catch (Exception e) {
                BFSDebug.e("bfs_twitter", "BFSTwitterAddon.getRequestToken()", e);
            }
        }
        return m_requestToken;
    }

    @Override
    public String getName() {
        // BFSTweetActivity looks the addon up with this same string, so the two must match.
        return NAME;
    }

    @Override
    public AddonType getType() {
        return AddonType.Other;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
