/*
 * Serves app assets over HTTP: each request URI is normalized into a path under the asset root,
 * opened through the AssetManager and returned with a MIME type chosen by its extension, or a 404
 * page on any IOException.
 */
package com.mellavan;

import android.content.res.AssetManager;

import fi.iki.elonen.NanoHTTPD;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;

public class Server extends NanoHTTPD {
    private AssetManager mAssetManager;
    private String mRoot;

    /**
     * Port 0 lets the system pick a free port; in start, 5000 is the socket read timeout in
     * milliseconds.
     */
    public Server(String root, AssetManager assetManager) throws IOException {
        super(0);
        mRoot = root;
        mAssetManager = assetManager;
        start(5000, false);
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            String uri = session.getUri().equals("/") ? "/index.html" : session.getUri();
            // The extension is the text after the last dot, so "/js/app.min.js" gives "js".
            String[] els = uri.split("\\.");
            String ext = els[els.length-1];
            String mime = mimeTypes().get(ext);
            InputStream inputStream = mAssetManager.open(mRoot + resolveAssetPath(uri));
            return newFixedLengthResponse(Response.Status.OK, mime, inputStream, -1);
        } catch (IOException e) {
            e.printStackTrace();
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_HTML, "load error");
        }
    }

    /**
     * Drops empty and "." segments, and each ".." removes the previous one, so "/a/./b/../c.js"
     * becomes "/a/c.js"; a ".." with nothing to remove throws, which serve reports as 404.
     */
    private static String resolveAssetPath(String uri) throws FileNotFoundException {
        Deque<String> parts = new ArrayDeque<String>();
        for (String part : uri.split("/")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                if (parts.isEmpty()) {
                    throw new FileNotFoundException(uri);
                }
                parts.removeLast();
            } else {
                parts.addLast(part);
            }
        }
        StringBuilder path = new StringBuilder();
        for (String part : parts) {
            path.append('/').append(part);
        }
        return path.toString();
    }
}
