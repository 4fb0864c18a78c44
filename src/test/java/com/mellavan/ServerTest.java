/*
 * Robolectric tests that run a Server over the "www" asset folder and fetch from it over HTTP on
 * localhost. Each test gets a fresh server in setUp and stops it in tearDown; get opens a
 * connection on the server's port, and body reads a successful response as text.
 */
package com.mellavan;

import static org.junit.Assert.*;

import android.content.res.AssetManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.*;
import java.net.*;

@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    private Server mServer;

    @Before
    public void setUp() throws IOException {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        // The test assets come from target/test-assets.zip, which is added to the application's
        // AssetManager before that manager is handed to the server.
        assets.addAssetPath(new File("target/test-assets.zip").getAbsolutePath());
        mServer = new Server("www", assets);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private HttpURLConnection get(String path) throws IOException {
        return (HttpURLConnection) new URL("http://localhost:" + mServer.getListeningPort() + path).openConnection();
    }

    private String body(String path) throws IOException {
        // getInputStream throws on an error status, so body suits only successful paths; error
        // bodies are read through getErrorStream instead.
        return new String(get(path).getInputStream().readAllBytes());
    }

    @Test(expected = ConnectException.class)
    public void stopEndsListening() throws IOException {
        mServer.stop();
        get("/").getResponseCode();
    }

    @Test
    public void servesFilesWithContentType() throws IOException {
        HttpURLConnection c = get("/b.png");
        assertEquals(200, c.getResponseCode());
        assertEquals("image/png", c.getContentType());
        // ISO-8859-1 maps each char to one byte, so the expected array holds exactly these eight
        // bytes.
        assertArrayEquals("\u0089PNG\0\r\n\u00ff".getBytes("ISO-8859-1"), c.getInputStream().readAllBytes());
        assertEquals("application/javascript", get("/a/c.js").getContentType());
        assertNull(get("/a/d.xyz").getContentType());
    }

    @Test
    public void servesIndexAtRoot() throws IOException {
        assertEquals("<p>home</p>\n", body("/"));
    }

    @Test
    public void foldsPath() throws IOException {
        // Empty and "." segments drop out and "b/.." cancels, leaving "/a/c.js".
        assertEquals("var c;\n", body("//a/./b/../c.js"));
    }

    @Test
    public void answersLoadErrorAndGoesOn() throws IOException {
        // A path that climbs above the root gets 404.
        assertEquals(404, get("/a/../../index.html").getResponseCode());
        HttpURLConnection c = get("/missing.js");
        assertEquals("text/html", c.getContentType());
        assertEquals("load error", new String(c.getErrorStream().readAllBytes()));
        // The root still answers after both errors.
        assertEquals("<p>home</p>\n", body("/"));
    }
}
