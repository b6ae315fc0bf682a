/*
 * Tests posting to Twitter and Facebook from the game; Twitter sign-in runs against a local
 * TwitterServer started once for the run. setUp resets the server to answer normally and launches
 * the game, whose controller comes first in m_controllers. Each tweet screen opened later is added
 * after it, and tearDown ends them in reverse order. To sign in, a test reads the PIN from the
 * page the server serves and hands it to the page's bfstweet interface. It then waits for the
 * tweet sheet or a toast, because the results arrive off the main thread.
 */
package com.eltanix.android.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.eltanix.android.engine.bridge.BFSThirdPartyRegistry;
import com.eltanix.android.ninjumpdeluxe.AndroidHost;
import com.eltanix.android.ninjumpdeluxe.BridgeDelegate;
import com.eltanix.android.ninjumpdeluxe.NinJumpActivity;

import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.TwitterServer;
import twitter4j.Twitter;

/** J13 tweet and J14 Facebook post; then the sign-in rules, against the stand-in Twitter server. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest
{
    private static final String GOOGLE_URL = "https://play.google.com/store/apps/details?id=com.eltanix.android.ninjumpdeluxe";
    private static final String TEXT = "I play {PRODUCT} on {PLATFORM} {URL}";
    /**
     * What TEXT becomes once its placeholders are replaced.
     */
    private static final String TWEET = "I play NinJump Deluxe on Android " + GOOGLE_URL;
    // twitter4j reads its settings once per class loader: one server for the whole run
    private static TwitterServer s_server = null;
    private final List<ActivityController<?>> m_controllers = new ArrayList<ActivityController<?>>();
    private NinJumpActivity m_game = null;

    @Before
    public void setUp() throws Exception
    {
        if (s_server == null)
        {
            s_server = TwitterServer.start();
            s_server.configure();
        }
        // An earlier test may leave the server failing, so each test starts with it answering
        // normally.
        s_server.setFailing(false);
        m_controllers.add(AndroidHost.launch());
        // The game is always the first controller.
        m_game = (NinJumpActivity) m_controllers.get(0).get();
    }

    @After
    public void tearDown()
    {
        // Ends the newest screens first and the game last.
        for (int i = m_controllers.size() - 1; i >= 0; i--)
        {
            m_controllers.get(i).pause().stop().destroy();
        }
    }

    private static byte[] utf32(String text)
    {
        // The bridge takes text as UTF-32LE bytes.
        return text.getBytes(Charset.forName("UTF-32LE"));
    }

    /** The engine asks for a tweet; the screen it starts is created as Android would. */
    private BFSTweetActivity openTweetScreen(String text)
    {
        BridgeDelegate.postToTwitter(utf32(text));
        // Robolectric only records the started intent, so the tweet screen is built from it here.
        ActivityController<BFSTweetActivity> controller =
                Robolectric.buildActivity(BFSTweetActivity.class, shadowOf(m_game).getNextStartedActivity()).setup();
        m_controllers.add(controller);
        return controller.get();
    }

    private static ViewGroup sheet(BFSTweetActivity tweet)
    {
        return (ViewGroup) tweet.findViewById(R.id.twitter_tweetsheet);
    }

    private static TextView text(BFSTweetActivity tweet)
    {
        return (TextView) tweet.findViewById(R.id.twitter_text);
    }

    /** The PIN on the sign-in page the screen loaded (the host's web view loads no page). */
    private static String pagePin(BFSTweetActivity tweet) throws Exception
    {
        // Fetches the loaded page directly and takes the digits from its oauth_pin element; the
        // test fails if there are none.
        String url = shadowOf((WebView) tweet.findViewById(R.id.twitter_webview)).getLastLoadedUrl();
        Matcher pin = Pattern.compile("<div id=\"oauth_pin\"><code>(\\d+)</code>")
                .matcher(new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(pin.find());
        return pin.group(1);
    }

    /** Hands a value to the page's bfstweet interface, as the page's script does. */
    private static void enterPin(BFSTweetActivity tweet, String pin) throws Exception
    {
        Object page = shadowOf((WebView) tweet.findViewById(R.id.twitter_webview)).getJavascriptInterface("bfstweet");
        // checkForPIN is looked up on the interface object's own class and made accessible before
        // it is called.
        Method check = page.getClass().getDeclaredMethod("checkForPIN", String.class);
        check.setAccessible(true);
        check.invoke(page, pin);
        // Runs the work the call posted to the main thread before returning.
        AndroidHost.idle();
    }

    /** Hands over the page's PIN and waits for the token exchange, which runs off the main thread. */
    private static void signInOn(BFSTweetActivity tweet) throws Exception
    {
        enterPin(tweet, pagePin(tweet));
        // The sheet becomes visible only after the exchange succeeds.
        AndroidHost.waitFor(() -> sheet(tweet).getVisibility() == View.VISIBLE, "the tweet sheet");
    }

    private BFSTweetActivity signIn() throws Exception
    {
        BFSTweetActivity tweet = openTweetScreen(TEXT);
        signInOn(tweet);
        return tweet;
    }

    private static void tweet(BFSTweetActivity tweet, String toast)
    {
        // Clicks the sheet's second child, then waits until the expected text is the latest toast.
        sheet(tweet).getChildAt(1).performClick();
        AndroidHost.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()), toast);
    }

    @Test
    public void tweetSignsInWithThePagePinPostsAndThenGoesStraightToTheSheet() throws Exception
    {
        BFSTweetActivity tweet = openTweetScreen(TEXT);
        WebView web = (WebView) tweet.findViewById(R.id.twitter_webview);
        // The screen first loads the server's authorize page with a request token, and the sheet
        // stays hidden.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(s_server.getBaseURL() + "/oauth/authorize?oauth_token="));
        assertEquals(View.GONE, sheet(tweet).getVisibility());
        // the sign-in page can reach the app, so no other site loads in it
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Only the authorize URL may load in the view. Any other URL is overridden, which keeps
        // other sites from reaching the page's app interface.
        assertFalse(client.shouldOverrideUrlLoading(web, shadowOf(web).getLastLoadedUrl()));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.example.com/"));

        signInOn(tweet);
        // After sign-in, the web view is hidden and the text field holds TWEET.
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(TWEET, text(tweet).getText().toString());
        tweet(tweet, "Tweet posted.");
        // A successful post closes the screen, and the server receives the text exactly.
        assertTrue(tweet.isFinishing());
        assertEquals(TWEET, s_server.getLastStatus());

        // The kept session lets the next screen skip sign-in and show the sheet at once, with the
        // new text as given.
        BFSTweetActivity next = openTweetScreen("again");
        assertEquals(View.VISIBLE, sheet(next).getVisibility());
        assertEquals("again", text(next).getText().toString());
    }

    @Test
    public void sheetRefusesEmptyAndOverlongTextsAndReportsAFailingServer() throws Exception
    {
        BFSTweetActivity tweet = signIn();
        text(tweet).setText("");
        tweet(tweet, "Unable to post empty tweet.");
        // 141 characters are refused before any request, while 140 pass that check and reach the
        // server.
        text(tweet).setText("x".repeat(141));
        tweet(tweet, "Tweet cannot exceed 140 characters.");
        // 140 characters go to the server, which fails
        s_server.setFailing(true);
        text(tweet).setText("x".repeat(140));
        tweet(tweet, "Unable to post new tweet.");
        // A failed post leaves the screen open.
        assertFalse(tweet.isFinishing());
    }

    @Test
    public void signInClosesWithoutRequestTokenRefusesNonDigitsAndClosesOnAWrongPin() throws Exception
    {
        s_server.setFailing(true);
        // Without a request token, the screen closes straight away.
        assertTrue(openTweetScreen(TEXT).isFinishing());
        s_server.setFailing(false);
        // the next screen asks for a request token again
        BFSTweetActivity tweet = openTweetScreen(TEXT);
        String pin = pagePin(tweet);
        // An empty value, one with a space and one ending in a non-digit are ignored: the screen
        // neither signs in nor closes.
        for (String refused : new String[] { "", "12 34", pin + "x" })
        {
            enterPin(tweet, refused);
        }
        assertEquals(View.GONE, sheet(tweet).getVisibility());
        assertFalse(tweet.isFinishing());
        // A 9 in front makes an all-digit but wrong PIN, which the server rejects, so the screen
        // closes with an error toast.
        enterPin(tweet, "9" + pin);
        AndroidHost.waitFor(tweet::isFinishing, "the screen to close");
        assertEquals("Unable to authenticate.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sessionIsKeptForTheNextAddon() throws Exception
    {
        signIn();
        Twitter signedIn = ((BFSTwitterAddon) m_game.getAddonByName(BFSTwitterAddon.NAME)).getTwitter();
        // A new addon built with these keys gets a Twitter whose access token and secret match the
        // signed-in one.
        Twitter kept = new BFSTwitterAddon(m_game, "TWITTERPLACEHOLDERKEY", "TWITTERPLACEHOLDERSECRET").getTwitter();
        assertTrue(BFSTwitterSession.isValid(kept));
        assertEquals(signedIn.getOAuthAccessToken().getToken(), kept.getOAuthAccessToken().getToken());
        assertEquals(signedIn.getOAuthAccessToken().getTokenSecret(), kept.getOAuthAccessToken().getTokenSecret());
    }

    @Test
    public void facebookPostOpensTheFeedDialogAndNeedsTheNetwork()
    {
        // The post starts an activity whose data is the feed dialog URI. The caption holds the
        // replaced text, and no message parameter is set.
        BridgeDelegate.postToFacebook(utf32("Beat me at {PRODUCT}! {URL}"));
        Uri feed = shadowOf(m_game).getNextStartedActivity().getData();
        assertEquals("https://www.facebook.com/dialog/feed", feed.buildUpon().clearQuery().build().toString());
        assertEquals("000000000000000", feed.getQueryParameter("app_id"));
        assertEquals("Beat me at NinJump Deluxe! " + GOOGLE_URL, feed.getQueryParameter("caption"));
        // The name is the registry's facebook feed_name entry.
        assertEquals(BFSThirdPartyRegistry.getInstance().query("social.value", "facebook", "feed_name"), feed.getQueryParameter("name"));
        assertEquals(GOOGLE_URL, feed.getQueryParameter("link"));
        assertEquals("https://www.example.com/game/icon.png", feed.getQueryParameter("picture"));
        assertNull(feed.getQueryParameter("message"));

        // With no active network, no activity starts, and a Network Error alert shows instead.
        shadowOf((ConnectivityManager) m_game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        BridgeDelegate.postToFacebook(utf32("offline"));
        assertNull(shadowOf(m_game).getNextStartedActivity());
        assertEquals("Network Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
