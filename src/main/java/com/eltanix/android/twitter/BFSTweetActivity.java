/*
 * Posts a status update to Twitter through Twitter4J, and has the user authorize in a web page
 * first when no valid session exists. onCreate looks up the addon registered on the main activity
 * and takes its Twitter instance. If that session is already valid it shows the tweet sheet;
 * otherwise a WebView loads the request token's authorization page. Script injected after each
 * page load passes any PIN it finds to checkForPIN, which exchanges it for an access token on a
 * worker thread and then shows the tweet sheet. doTweet posts on a worker thread and goes back to
 * the UI thread through the main handler.
 */
package com.eltanix.android.twitter;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.app.BFSEngineActivity;
import com.eltanix.android.engine.app.BFSRuntimeStore;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class BFSTweetActivity extends Activity {
    /**
     * Key of the intent extra read in onCreate; BFSTwitterAddon.tweet sets it.
     */
    public static final String EXTRA_TWEET_TEXT = "__bfs_tweet_activity_tweet_text";

    /**
     * The same object the addon caches, so the session restored or saved here is shared with it;
     * doTweet and authenticate use it from worker threads.
     */
    private Twitter  m_twitterInstance  = null;

    // intent parameters
    private String   m_tweetText        = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        BFSDebug.i("bfs_twitter", "BFSTweetActivity.onCreate()");
        super.onCreate(savedInstanceState);

        // get twitter instance
        BFSTwitterAddon twitterAddon = (BFSTwitterAddon) ((BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance()).getAddonByName("BFSTwitterAddon");
        // Without the addon there is no client to use, so the activity closes before any layout is
        // set.
        if (null == twitterAddon) {
            finish();
            return;
        }
        // getTwitter builds the client on its first call and restores any saved session into it.
        m_twitterInstance = twitterAddon.getTwitter();

        // get intent parameters
        m_tweetText = getIntent().getStringExtra(EXTRA_TWEET_TEXT);

        // set layout
        setContentView(R.layout.twitter);

        // show UI
        if (BFSTwitterSession.isValid(m_twitterInstance)) {
            // if already valid session, show tweet UI
            if (!showTweetUI()) {
                finish();
            }
        } else {
            // if not valid session, show auth UI
            if (!showAuthUI()) {
                // showAuthUI fails when the addon is missing or no request token could be fetched,
                // and an empty WebView would be of no use.
                finish();
            }
        }
    }

    private void setActivitySpinnerEnabled(boolean enabled) {
        // set visibility of spinner
        ProgressBar spinner = (ProgressBar) findViewById(R.id.twitter_spinner);
        if (enabled) {
            spinner.setVisibility(View.VISIBLE);
        } else {
            spinner.setVisibility(View.INVISIBLE);
        }
    }

    private boolean showAuthUI() {
        // get twitter addon
        BFSTwitterAddon twitterAddon = (BFSTwitterAddon) 
                ((BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance()).getAddonByName("BFSTwitterAddon");
        if (null == twitterAddon) {
            return false;
        }

        // get request token
        RequestToken requestToken = twitterAddon.getRequestToken();
        if (null == requestToken) {
            return false;
        }        

        // get web view reference
        WebView twitterWebView = (WebView) findViewById(R.id.twitter_webview);
        twitterWebView.setVisibility(View.VISIBLE);

        // set up web view
        twitterWebView.setWebViewClient(new Client(Uri.parse(requestToken.getAuthorizationURL()).getHost()));
        // Registers the object under the name "bfstweet", which the script injected in
        // onPageFinished calls.
        twitterWebView.addJavascriptInterface(new JavascriptInterface(), "bfstweet");
        twitterWebView.getSettings().setJavaScriptEnabled(true);
        twitterWebView.loadUrl(requestToken.getAuthorizationURL());

        return true;
    }

    private boolean showTweetUI() {
        // show tweet sheet
        WebView twitterWebView = (WebView) findViewById(R.id.twitter_webview);
        // Hidden with GONE so that, after authorization, the web page gives up its space to the
        // tweet sheet.
        twitterWebView.setVisibility(View.GONE);
        RelativeLayout tweetSheet = (RelativeLayout) findViewById(R.id.twitter_tweetsheet);
        tweetSheet.setVisibility(View.VISIBLE);

        // prepopulate tweet text
        TextView textView = (TextView) findViewById(R.id.twitter_text);
        // If the extra is missing or empty, the text field keeps whatever the layout gives it.
        if ((null != m_tweetText) && (m_tweetText.length() > 0)) {
            textView.setText(m_tweetText);
        }

        return true;
    }

    public void doTweet(View view) {
        // get text content and post to twitter, finishing activity on success
        TextView textView = (TextView) findViewById(R.id.twitter_text);
        final String tweetText = textView.getText().toString();
        // The limits are checked before any network call; for example, 141 characters only shows a
        // toast, while 140 characters go on to be posted.
        if ((null == tweetText) || (0 == tweetText.length())) {
            Toast.makeText(this, "Unable to post empty tweet.", Toast.LENGTH_SHORT).show();
        } else if (tweetText.length() > 140) {
            Toast.makeText(this, "Tweet cannot exceed 140 characters.", Toast.LENGTH_SHORT).show();
        } else {
            // The spinner stays on until one of the runnables posted by the worker thread turns it
            // off.
            setActivitySpinnerEnabled(true);
            new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // updateStatus makes a blocking network call, which is why it runs on
                            // this thread and not the UI thread.
                            m_twitterInstance.updateStatus(tweetText);
                            Handler mainHandler = BFSRuntimeStore.getMainHandlerInstance();
                            mainHandler.post(new Runnable() { 
                                @Override
                                public void run() {
                                    setActivitySpinnerEnabled(false);
                                    Toast.makeText(BFSTweetActivity.this, "Tweet posted.", Toast.LENGTH_SHORT).show();
                                    // The activity closes only on success; on failure it stays
                                    // open with the text, so the user can try again.
                                    finish();
                                }
                            });
                        } catch (TwitterException e) {
                            BFSDebug.e("bfs_twitter", "BFSTweetActivity.doTweet()", e);
                            Handler mainHandler = BFSRuntimeStore.getMainHandlerInstance();
                            mainHandler.post(new Runnable() { 
                                @Override
                                public void run() {
                                    setActivitySpinnerEnabled(false);
                                    Toast.makeText(BFSTweetActivity.this, "Unable to post new tweet.", Toast.LENGTH_SHORT).show();
                                }
                            });      
                        }
                    }
                }
            ).start();
        }
    }

    /**
     * Exchanges the PIN for an access token and saves the session if one is returned. The tweet
     * sheet is shown either way, and a TwitterException closes the activity. Runs off the UI
     * thread, so both outcomes are posted to the main handler.
     */
    private void authenticate(String pin) {
        try {
            // get twitter addon
            BFSTwitterAddon twitterAddon = (BFSTwitterAddon) 
                    ((BFSEngineActivity) BFSRuntimeStore.getMainActivityInstance()).getAddonByName("BFSTwitterAddon");
            if (null != twitterAddon) {
                // get request token
                RequestToken requestToken = twitterAddon.getRequestToken();
                if (null != requestToken) {
                    // get access token
                    AccessToken accessToken = m_twitterInstance.getOAuthAccessToken(requestToken, pin);
                    if (null != accessToken) {
                        BFSTwitterSession.save(this, m_twitterInstance);
                    }

                    // show tweet UI
                    BFSRuntimeStore.getMainHandlerInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            showTweetUI();
                        }
                    });
                }
            }
        } catch (TwitterException e) {
            BFSDebug.e("bfs_twitter", "BFSTweetActivity.authenticate()", e);
            BFSRuntimeStore.getMainHandlerInstance().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(BFSTweetActivity.this, "Unable to authenticate.", Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        }
    }

    /**
     * The spinner turns on for every resource load and off when a page finishes. Every page can
     * call "bfstweet", so only pages on the authorization host load.
     */
    private class Client extends WebViewClient {
        /**
         * Host taken from the authorization URL; it is compared against every URL the page tries
         * to open.
         */
        private final String m_host;

        public Client(String host) {
            m_host = host;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the URL. A link on the same host gives
            // false and loads, while any other host gives true and does not.
            return !m_host.equals(Uri.parse(url).getHost());
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            setActivitySpinnerEnabled(true);
        }

        @Override
        public void onPageFinished(WebView webview, String url) {
            setActivitySpinnerEnabled(false);

            // Runs after every page. Only a page that has an element with id oauth_pin calls back,
            // and it passes the inner HTML of the first code element inside it.
            webview.loadUrl("javascript:(function() { " +
                            "var element = document.getElementById('oauth_pin'); " +
                            "if (element) { " +
                                "bfstweet.checkForPIN(element.getElementsByTagName('code')[0].innerHTML); " +
                            "} " +
                            "})()");
        }
    }

    /**
     * The methods are called by page JavaScript through the "bfstweet" name, on a WebView thread
     * and not on the UI thread.
     */
    private class JavascriptInterface {
        @SuppressWarnings("unused") // invoked by webview
        public void checkForPIN(String value) {
            
            // validate parameter
            if ((null == value) || (0 == value.length())) {
                return;
            }
            // Any character that is not a digit rejects the value, so "4821907" goes on to
            // authentication while "48 21" returns here.
            for (int i = 0, length = value.length(); i < length; i++) {
                if (!Character.isDigit(value.charAt(i))) {
                    return;
                }
            }
            // A final copy so the anonymous Runnable below can capture it.
            final String pin = value;
            
            // authenticate() makes network calls, so it runs on its own thread
            new Thread(new Runnable() { 
                @Override
                public void run() {
                    authenticate(pin);
                }
            }).start();
        }
    }
}
