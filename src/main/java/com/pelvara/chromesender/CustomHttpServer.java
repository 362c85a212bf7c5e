package com.pelvara.chromesender;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * HTTP server that streams the content URI set through setStreamingUrl for every request. The
 * request path is only logged, and a 404 is returned while no URI is set.
 */
public class CustomHttpServer extends NanoHTTPD {
    private static final String TAG = "CustomHttpServer";

    private String streamingUrl;
    private Context mContext;

    public CustomHttpServer(Context context, int port) {
        super(port);
        mContext = context;
    }

    public void setStreamingUrl(String url) {
        streamingUrl = url;
    }

    @Override
    public Response serve(IHTTPSession session){
        String provider;
        String path;
        Log.d(TAG, "serve");

        Log.d(TAG, "remote ip: " + session.getRemoteIpAddress());
        Log.d(TAG, "uri: " + session.getUri());
        Log.d(TAG, "method: " + session.getMethod());

        // Split for logging only: "/abc/video.mp4" gives provider "abc" and path "video.mp4".
        path = session.getUri().replaceFirst("/", "");
        // A path of one segment or none has no provider.
        provider = path.substring(0, Math.max(0, path.indexOf("/")));
        path = path.replace(provider+"/", "");
        Log.d(TAG, "Provider: " + provider);
        Log.d(TAG, "Path: " + path);

        if(streamingUrl != null && !streamingUrl.isEmpty()) { // user has chosen a file
            String contentUri = streamingUrl.trim().replace(File.separatorChar, '/');
            String mimeType;
            File localFile;

            int pos = contentUri.indexOf('?');
            if(pos >= 0)
                contentUri = contentUri.substring(0, pos);
            Map<String, String> headers = session.getHeaders();
            for (String headerName : headers.keySet())
                Log.d(TAG, "  HDR: '" + headerName + "' = '" + headers.get(headerName) + "'");

            mimeType = getMimeTypeForFile(contentUri);
            Log.d(TAG, "fileMimeType = " + mimeType);
            Log.d(TAG, "contentUri: " + contentUri);
            // This File is used only to build the ETag. The bytes are read through the
            // ContentResolver.
            localFile = new File(contentUri);
            return serveFile(contentUri, headers, localFile, mimeType);
        }
        else {
            return getNotFoundResponse();
        }
    }

    /**
     * Serves the content URI, honouring the range, if-range and if-none-match headers.
     */
    private Response serveFile(String uriStr, Map<String, String> header, File file, String mime) {
        Response res;
        Log.d(TAG, "serveFile");
        // The ETag is the hex hashCode of path + lastModified + length, so it changes when any of
        // the three changes.
        String etag = Integer.toHexString((file.getAbsolutePath() +
                file.lastModified() + "" + file.length()).hashCode());
        long startFrom = 0;
        long endAt = -1;
        // Header names are looked up in lowercase, the form NanoHTTPD stores them in.
        String range = header.get("range");
        if (range != null) {
            if (range.startsWith("bytes=")) {
                range = range.substring("bytes=".length());
                int minus = range.indexOf('-');
                try {
                    // "bytes=100-199" gives 100 and 199. "bytes=100-" sets startFrom to 100, then
                    // fails on the end, leaving endAt at -1. "bytes=-500" leaves 0 and -1.
                    if (minus > 0) {
                        startFrom = Long.parseLong(range.substring(0, minus));
                        endAt = Long.parseLong(range.substring(minus + 1));
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // get if-range header. If present, it must match etag or else we
        // should ignore the range request
        String ifRange = header.get("if-range");
        boolean headerIfRangeMissingOrMatching = (ifRange == null || etag.equals(ifRange));
        String ifNoneMatch = header.get("if-none-match");
        boolean headerIfNoneMatchPresentAndMatching = ifNoneMatch != null && ("*".equals(ifNoneMatch) || ifNoneMatch.equals(etag));
        Uri uri = Uri.parse(uriStr);
        // get the content resolver
        AssetFileDescriptor fileDescriptor;
        try {
            fileDescriptor = mContext.getContentResolver().openAssetFileDescriptor(uri , "r");
        }
        catch (FileNotFoundException fileNotFoundException){
            Log.e(TAG, "filedDescriptor is null: file Not found Exception");
            fileNotFoundException.printStackTrace();
            return getNotFoundResponse();
        }
        // get the file length in bytes
        long fileLen = fileDescriptor.getLength();
        Log.d(TAG, "file len = " + fileLen);
        try {
            fileDescriptor.close();
        } catch (IOException ignored) {
        }

        InputStream fileInputStream;
        try {
            fileInputStream = mContext.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException fileNotFoundException) {
            Log.e(TAG, "fileInputStream is null: File Not Found Exception");
            fileNotFoundException.printStackTrace();
            return getNotFoundResponse();
        }

        // Branch order matters: a satisfiable range is handled first, then an unsatisfiable range
        // (416), then the if-none-match cases, and a full body otherwise.
        if (headerIfRangeMissingOrMatching && range != null && startFrom >= 0 && startFrom < fileLen) {
            // range request that matches current etag
            // and the startFrom of the range is satisfiable
            if (headerIfNoneMatchPresentAndMatching) {
                // range request that matches current etag
                // and the startFrom of the range is satisfiable
                // would return range from file
                // respond with not-modified
                res = newFixedLengthResponse(Response.Status.NOT_MODIFIED, mime, "");
                res.addHeader("ETag", etag);
            } else {
                // An open-ended range, or one that ends past the file, runs to the last byte: with
                // fileLen 1000 and startFrom 100, endAt is 999 and newLen is 900.
                if (endAt < 0 || endAt >= fileLen) {
                    endAt = fileLen - 1;
                }
                long newLen = endAt - startFrom + 1;
                if (newLen < 0) {
                    newLen = 0;
                }
                try {
                    Log.d(TAG, "Partial Download");
                    // Skipping moves the stream to startFrom. newLen caps how many bytes are sent
                    // after that.
                    fileInputStream.skip(startFrom);
                    res = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, fileInputStream, newLen);
                    res.addHeader("Accept-Ranges", "bytes");
                    res.addHeader("Content-Length", "" + newLen);
                    res.addHeader("Content-Range", "bytes " + startFrom + "-" +
                            endAt + "/" + fileLen);
                    res.addHeader("ETag", etag);
                } catch (IOException e) {
                    Log.e(TAG, "Partial Content I/O exception");
                    e.printStackTrace();
                    res = getForbiddenResponse("Reading file failed.");
                }
            }
        } else if (headerIfRangeMissingOrMatching && range != null && startFrom >= fileLen) {
            // return the size of the file
            // 4xx responses are not trumped by if-none-match
            res = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
            res.addHeader("Content-Range", "bytes */" + fileLen);
            res.addHeader("ETag", etag);
        } else if (range == null && headerIfNoneMatchPresentAndMatching) {
            // full-file-fetch request
            // would return entire file
            // respond with not-modified
            res = newFixedLengthResponse(Response.Status.NOT_MODIFIED, mime, "");
            res.addHeader("ETag", etag);
        } else if (!headerIfRangeMissingOrMatching && headerIfNoneMatchPresentAndMatching) {
            // range request that doesn't match current etag
            // would return entire (different) file
            // respond with not-modified

            res = newFixedLengthResponse(Response.Status.NOT_MODIFIED, mime, "");
            res.addHeader("ETag", etag);
        } else {
            // supply the file
            Log.d(TAG, "Full Download");
            // Reached with no range, with a non-matching if-range, or with a range but no matching
            // if-none-match.
            res = newFixedLengthResponse(Response.Status.OK, mime, fileInputStream, fileLen);
            res.addHeader("Content-Length", "" + fileLen);
            res.addHeader("ETag", etag);
        }
        // Only the 200 and 206 responses send the stream, and they close it; the others leave it.
        if (res.getStatus() != Response.Status.OK && res.getStatus() != Response.Status.PARTIAL_CONTENT) {
            try {
                fileInputStream.close();
            } catch (IOException ignored) {
            }
        }
        return res;
    }

    protected Response getForbiddenResponse(String s) {
        Log.e(TAG, "getForbiddenResponse");
        return newFixedLengthResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "FORBIDDEN: " + s);
    }

    protected Response getInternalErrorResponse(String s) {
        Log.e(TAG, "getInternalErrorResponse");
        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "INTERNAL ERROR: " + s);
    }

    protected Response getNotFoundResponse() {
        Log.e(TAG, "getNotFoundResponse");
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT,
                "Error 404, file not found.");
    }
}
