/*
 * Checks the services the engine reaches through BridgeDelegate and the engine's I/O classes:
 * email, the rate dialog, the legal and privacy screens, data files and HTTP. Robolectric only
 * records an activity that the game starts. webViewOf therefore builds that activity from the
 * recorded intent and returns the WebView in its content. launch and webViewOf add every
 * controller to m_controllers, so tearDown can end them all. The data-file and HTTP tests use the
 * files directory and a local JDK HTTP server, without the game activity.
 */
package com.eltanix.android.ninjumpdeluxe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.eltanix.android.email.BFSEmailActivityAddon;
import com.eltanix.android.engine.io.BFSDataFile;
import com.eltanix.android.http.BFSHTTPConnection;
import com.eltanix.android.http.BFSHTTPConnectionFactory;
import com.eltanix.android.legal.BFSBackflipLegalActivity;
import com.eltanix.android.util.BFSStringUtilities;
import com.eltanix.android.web.BFSWebViewActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** J15 to J20: email, rating, legal screen, privacy policy, data files and HTTP for the engine. */
@RunWith(RobolectricTestRunner.class)
public class PlatformJobsTest
{
    /**
     * The store page link that takes the place of {URL} in shared texts.
     */
    private static final String GOOGLE_URL = "https://play.google.com/store/apps/details?id=com.eltanix.android.ninjumpdeluxe";

    /**
     * Every controller a test creates, in creation order, for tearDown to end.
     */
    private List<ActivityController<? extends Activity>> m_controllers = new ArrayList<ActivityController<? extends Activity>>();

    @After
    public void tearDown()
    {
        for (ActivityController<? extends Activity> controller : m_controllers)
        {
            controller.pause().stop().destroy();
        }
    }

    private NinJumpActivity launch()
    {
        ActivityController<NinJumpActivity> controller = AndroidHost.launch();
        m_controllers.add(controller);
        return controller.get();
    }

    private <T extends Activity> WebView webViewOf(Class<T> type, Intent intent)
    {
        // setup runs create, start and resume. The WebView must be the first child of the
        // activity's content view.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        m_controllers.add(controller);
        return (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void emailOpensAChooserWithTheHtmlMailAndPlaceholdersReplaced()
    {
        NinJumpActivity activity = launch();
        // Subject and body cross the bridge as UTF-32LE bytes, and {PRODUCT}, {PLATFORM} and {URL}
        // are replaced before the mail is built.
        BridgeDelegate.sendEmail(BFSStringUtilities.getUTF32LEBytes("Play {PRODUCT} on {PLATFORM}"),
                BFSStringUtilities.getUTF32LEBytes("<b>Get it</b> at {URL}"));
        // The mail comes wrapped in a chooser. The HTML body's tags do not appear in its text
        // extra, which is trimmed before comparing.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/html", mail.getType());
        assertEquals("Play NinJump Deluxe on Android", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Get it at " + GOOGLE_URL, mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());

        // a plain-text body goes out as written
        BFSEmailActivityAddon.Email plain = new BFSEmailActivityAddon.Email();
        // Newlines and angle brackets stay as written, and the mail's type becomes text/plain.
        plain.setPlainTextBody("Line 1\nLine <2>");
        ((BFSEmailActivityAddon) activity.getAddonByName(BFSEmailActivityAddon.NAME)).sendEmail(plain);
        mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", mail.getType());
        assertEquals("Line 1\nLine <2>", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
    }

    /** Clicks the rate dialog's yes (1) or no (2) button. */
    private static void answer(Dialog dialog, int button)
    {
        // The dialog's own layout is the first child of its content view, and its children hold
        // the buttons.
        ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        content.getChildAt(button).performClick();
    }

    @Test
    public void rateDialogShowsOnEveryTwentiethRequestAtMostThreeTimes()
    {
        launch();
        List<Integer> shownAt = new ArrayList<Integer>();
        // 81 requests from a fresh count, each answered no. A showing is detected when the latest
        // dialog changes.
        for (int request = 1; request <= 81; request++)
        {
            Dialog before = ShadowDialog.getLatestDialog();
            BridgeDelegate.showRatingsDialog();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != before)
            {
                shownAt.add(request);
                answer(latest, 2);
            }
        }
        // Showings at 21, 41 and 61 mean a request shows the dialog when 20, 40 or 60 requests
        // came before it, and 81 gets nothing after the third showing.
        assertEquals(List.of(21, 41, 61), shownAt);
    }

    @Test
    public void rateYesOpensTheStorePageAndIsNeverAskedAgain()
    {
        NinJumpActivity activity = launch();
        NinJumpApplication app = (NinJumpApplication) RuntimeEnvironment.getApplication();
        // With 20 requests already counted, the next request shows the dialog.
        app.getApplicationPreferences().edit().putInt("prefs_ratings_request_count", 20).commit();
        BridgeDelegate.showRatingsDialog();
        answer(ShadowDialog.getLatestDialog(), 1);
        // Yes starts a market: URI for this package.
        assertEquals("market://details?id=com.eltanix.android.ninjumpdeluxe", shadowOf(activity).getNextStartedActivity().getDataString());

        // 40 counted requests would otherwise bring a showing, so the unchanged latest dialog
        // proves that yes stops later asks.
        app.getApplicationPreferences().edit().putInt("prefs_ratings_request_count", 40).commit();
        Dialog before = ShadowDialog.getLatestDialog();
        BridgeDelegate.showRatingsDialog();
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void legalScreenShowsEachAttributionSection() throws Exception
    {
        NinJumpActivity activity = launch();
        BridgeDelegate.showLegalInformation();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BFSBackflipLegalActivity.class.getName(), intent.getComponent().getClassName());

        // Each attribution section is in the HTML but hidden with display:none until the page's
        // script runs.
        WebView webView = webViewOf(BFSBackflipLegalActivity.class, intent);
        String html = shadowOf(webView).getLastLoadData().data;
        List<String> shown = new ArrayList<String>();
        for (String id : intent.getStringArrayListExtra(BFSBackflipLegalActivity.EXTRA_PRODUCT_LIST))
        {
            assertTrue(id, html.contains("id=\"" + id + "\" style=\"display:none\""));
            shown.add(id);
        }
        // The sections come in the list order the intent carries.
        assertEquals(List.of("apache_httpclient", "twitter4j", "fmod"), shown);
        // the page's script shows each section when the page has loaded
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "about:blank");
        // Finishing the load makes the client load script as a URL. Only the last load is kept,
        // and it shows the last section, fmod.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("getElementById('fmod')"));
    }

    @Test
    public void privacyPolicyOpensTheWebScreenOnItsUrl()
    {
        NinJumpActivity activity = launch();
        BridgeDelegate.showPrivacyPolicy();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(BFSWebViewActivity.class.getName(), intent.getComponent().getClassName());
        // The web screen's last load is the policy URL itself.
        assertEquals("https://www.example.com/privacy", shadowOf(webViewOf(BFSWebViewActivity.class, intent)).getLastLoadedUrl());
    }

    @Test
    public void dataFilesReadWriteSeekAndListUnderTheFilesDir()
    {
        // the files dir is kept from the first use in this process
        new File(BFSDataFile.getAbsolutePathInDataDirectory("/")).mkdirs();
        // Removes a file left by an earlier test, so the sizes below start from nothing.
        BFSDataFile.deletFileAtPath("/save.dat");
        BFSDataFile file = new BFSDataFile();
        file.open("/save.dat", "rw");
        file.setData("hello there".getBytes());
        // setData replaces the whole content, so only "hello" remains. appendData then writes at
        // the end despite seek(0), giving "hello world" of 11 bytes.
        file.setData("hello".getBytes());
        file.seek(0);
        file.appendData(" world".getBytes());
        assertEquals(11, file.getSize());
        assertTrue(file.seek(6));
        // Reading 32 bytes from offset 6 returns only the 5 that remain.
        assertArrayEquals("world".getBytes(), file.read(32));
        // truncate empties the file, although the read left the position at its end.
        file.truncate();
        assertEquals(0, file.getSize());
        file.close();
        // An empty file reads as an empty array, a missing one as null.
        assertArrayEquals(new byte[0], BFSDataFile.readContentsOfFile("/save.dat"));
        assertNull(BFSDataFile.readContentsOfFile("/missing.dat"));

        // Intermediate directories are created, but a directory cannot be made where a file
        // already stands.
        assertTrue(BFSDataFile.createDirectoryAtPath("/saves/slot1"));
        assertFalse(BFSDataFile.createDirectoryAtPath("/save.dat"));
        file.open("/saves/slot1/a.dat", "rw");
        file.setData(new byte[] { 1, 2 });
        file.close();
        assertTrue(BFSDataFile.directoryExistsAtPath("/saves"));
        // The listing reaches into slot1 and gives full paths, so the one file under /saves is
        // found.
        String[] files = BFSDataFile.getFilesInDirectoryAtPath("/saves");
        assertEquals(1, files.length);
        assertTrue(files[0].endsWith("/saves/slot1/a.dat"));
        // A non-empty directory is not deleted, and deleting a file that is already gone still
        // answers true.
        assertFalse(BFSDataFile.deletFileAtPath("/saves"));
        assertTrue(BFSDataFile.deletFileAtPath("/saves/slot1/a.dat"));
        assertTrue(BFSDataFile.deletFileAtPath("/saves/slot1/a.dat"));
        // With no files left under /saves, the listing is null, even though the empty slot1
        // directory remains.
        assertNull(BFSDataFile.getFilesInDirectoryAtPath("/saves"));
    }

    @Test
    public void httpConnectionsSendMethodHeadersAndBodyAndReadTheAnswer() throws Exception
    {
        // Port 0 lets the system choose a free port on the loopback address; the URL below reads
        // it back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            exchange.getResponseHeaders().add("X-Echo", exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Test"));
            // Answers 201. A length of -1 tells the server no body follows, which happens when the
            // request had none.
            exchange.sendResponseHeaders(201, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
        try
        {
            // Each method sends the same header and body. The handler echoes the method and the
            // header value in X-Echo, and the body in the answer.
            for (String method : new String[] { "GET", "POST", "PUT" })
            {
                BFSHTTPConnection connection = BFSHTTPConnectionFactory.newConnection(method);
                connection.setURL(url);
                connection.addHeader("X-Test", "v1");
                connection.setBody("data".getBytes());
                connection.execute();
                assertEquals(201, connection.getResponseCode());
                // Header names are lowercased before searching, since their case may differ from
                // what the handler set.
                assertTrue(String.join(",", connection.getResponseHeaderNames()).toLowerCase().contains("x-echo"));
                assertEquals(method + " v1", connection.getResponseHeader("X-Echo"));
                // a GET carries no body
                byte[] expected = "GET".equals(method) ? new byte[0] : "data".getBytes();
                assertArrayEquals(expected, connection.getResponseData());
                // the answer is read once
                assertEquals(503, connection.getResponseCode());
            }
        }
        finally
        {
            server.stop(0);
        }

        // With the server stopped, the request fails, and this shows as code 503 with no data.
        BFSHTTPConnection failed = BFSHTTPConnectionFactory.newConnection("GET");
        failed.setURL(url);
        failed.execute();
        assertEquals(503, failed.getResponseCode());
        assertNull(failed.getResponseData());
    }
}
