package com.briridor.virtuososdk.interfaces.toolkit;

import android.os.AsyncTask;

import com.briridor.virtuososdk.hssmanifest.impl.Manifest;
import com.briridor.virtuososdk.hssmanifest.impl.StreamIndex;
import com.briridor.virtuososdk.internal.interfaces.hss.HssManifestParser;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * The HSSManifestParser is an optional component of the toolkit that can be
 * used to load and parse a manifest file associated with a Smooth Streaming
 * (HSS) asset.
 */
public class HSSManifestParser {

    /**
     * The single outer instance exists only so the non-static inner task and thread classes can be
     * created. It holds no state of its own.
     */
    private final static HSSManifestParser INSTANCE = new HSSManifestParser();

    private HSSManifestParser() {}

    /**
     * Parse the specified manifest URL asynchronously using an AsyncTask.
     * @param aUrl The URL of the manifest to parse.
     * @param aObserver The observer object to use to report success or failure.
     * @{link com.briridor.virtuososdk.internal.interfaces.hss.HssManifestParser.HSSManifestParserObserver}.
     */
    public static void parseTask(URL aUrl, HssManifestParser.HSSManifestParserObserver aObserver) {
        if(null == aObserver) throw new NullPointerException("observer");
        if(null == aUrl) throw new NullPointerException("url");

        // AsyncTask.execute must be called from the main thread. The observer is then called back
        // on the main thread, from onPostExecute or onCancelled.
        INSTANCE.new ManifestParseTask(aObserver).execute(aUrl);

    }

    /**
     * Parse the specified manifest URL on a separate Thread.
     * @param aUrl The URL of the manifest to parse.
     * @param aObserver The observer object to use to report success or failure.
     * @{link com.briridor.virtuososdk.internal.interfaces.hss.HssManifestParser.HSSManifestParserObserver}.
     */
    public static void parseThreaded(URL aUrl, HssManifestParser.HSSManifestParserObserver aObserver) {
        if(null == aObserver) throw new NullPointerException("observer");
        if(null == aUrl) throw new NullPointerException("url");

        // The observer is called back on this new thread, not on the caller's thread.
        INSTANCE.new ManifestParseThread(aUrl, aObserver).start();

    }

    /**
     * Fetches and parses the manifest at the URL, closing the connection afterwards. The base URI
     * is the text before the first "/manifest", case-insensitive; the URL must contain that segment.
     */
    private static Manifest fetchManifest(URL url) throws IOException {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            connection = CommonUtil.Parser.getConnection(url);
            String uri = url.toString();
            int end = (uri.toLowerCase(Locale.getDefault())).indexOf("/manifest");
            if (end < 0) throw new MalformedURLException("manifest URL has no /manifest segment");
            uri = uri.substring(0, end);
            in = connection.getInputStream();
            return Manifest.parse(in, uri);
        } finally {
            if (in != null) try { in.close(); } catch (IOException ignored) {}
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Internal AsyncTask to manage a workerThread to download &amp; parse
     * a HSS manifest file.
     */

    private class ManifestParseTask extends AsyncTask<URL, Void, Manifest> {

        /**
         * Error status code
         */
        private int errorCode = 0;
        // Error messages.
        private String errorMessage;

        /**
         * The observer object to use to report success or failure.
         * @{link com.briridor.virtuososdk.internal.interfaces.hss.HssManifestParser.HSSManifestParserObserver}.
         */
        private HssManifestParser.HSSManifestParserObserver observer;

        /**
         * Uri of the index file.
         */
        private URL url;

        /**
         * Create a task to perform the parse on a worker thread.
         * @param aManifestObserver The observer object to use to report success or failure.
         */
        ManifestParseTask(HssManifestParser.HSSManifestParserObserver aManifestObserver) {
            super();
            observer = aManifestObserver;
        }

        /**
         * Report a cancelled manifest load/parse request to the observer.
         * @param playlist unused
         */
        protected void reportCancelled(Manifest playlist) {
            // Code 1 means cancellation. After a cancel, AsyncTask calls onCancelled instead of
            // onPostExecute, so this is the only callback the observer gets.
            if(observer != null) observer.onError(1, "parse was cancelled");
        }

        /**
         * Deliver the result.  If any error codes were set throughout the course of the asynchronous
         * operation deliver the error using the observer.
         * If no error was reported then deliver the index to observer.
         *
         * @param result The resulting {@link Manifest}, null if not set.
         */
        protected void deliverResult(Manifest result) {
            if(observer != null) {
                // An error code set in the background step takes priority, even if a manifest was
                // also returned.
                if(errorCode != 0) observer.onError(errorCode, errorMessage);
                else {
                    if (null != result) {
                        List<StreamIndex> streams = result.streamIndices();
                        // A manifest with a null or empty stream list is treated the same as no
                        // manifest, and is reported as error 6.
                        if (null != streams && !streams.isEmpty()) {
                            observer.onManifestParseComplete(new HssManifestAdapter(result, url));
                            return;
                        }
                    }
                    observer.onError(6, "no playlist retrieved");

                }
            }
        }

        @Override
        /**
         * Parse the index file specified by the Uri parameter.
         * @param aUri The Uri of the index file to be downloaded and parsed.
         */
        protected Manifest doInBackground(URL... aUri) {

            Manifest result = null;
            try {
                // Kept in a field so deliverResult can pass the manifest URL to
                // HssManifestAdapter.
                url = aUri[0];
                result = fetchManifest(url);
            } catch (IOException e) {
                // Code 2 means a connection or read failure. The message may be null.
                errorCode = 2;
                errorMessage = e.getMessage();
            }
            return result;
        }

        @Override
        protected void onCancelled(Manifest result) {
            // report the cancellation to the observer.
            reportCancelled(result);
        }

        @Override
        protected void onPostExecute(Manifest result) {
            deliverResult(result);
        }
    }

    private class ManifestParseThread extends Thread {

        /**
         * Error status code
         */
        private int errorCode = 0;

        // Error message.
        private String errorMessage;

        /**
         * The observer object to use to report success or failure.
         * @{link com.briridor.virtuososdk.internal.interfaces.hss.HssManifestParser.HSSManifestParserObserver}.
         */
        private HssManifestParser.HSSManifestParserObserver observer;

        /**
         * Uri of the index file.
         */
        private URL url;

        /**
         * Create a thread to perform the parse.
         * @param aManifestObserver The observer object to use to report success or failure.
         */
        ManifestParseThread(URL aUrl, HssManifestParser.HSSManifestParserObserver aManifestObserver) {
            // The URL is put in the thread name so the thread can be identified while it runs.
            super("ParserThreadTask-" + aUrl);
            url = aUrl;
            observer = aManifestObserver;
        }

        /**
         * Execute the load/parse request which involves the following:
         * Use {@link CommonUtil.Parser} object to fetch the file from the given Url.
         * Parse the result using the {@link Manifest#parse} method.
         */
        @Override
        public void run() {

            Manifest result = null;
            try {
                // The base URI rule is the same as in ManifestParseTask.
                result = fetchManifest(url);
            } catch (IOException e) {
                errorCode = 2;
                errorMessage = e.getMessage();
            }
            // There is no null check on the observer here, because parseThreaded rejects a null
            // observer before the thread is created.
            if(errorCode != 0) observer.onError(errorCode, errorMessage);
            else {
                if (null != result) {
                    List<StreamIndex> streams = result.streamIndices();
                    if (null != streams && !streams.isEmpty()) {
                        observer.onManifestParseComplete(new HssManifestAdapter(result, url));
                        return;
                    }
                }
                observer.onError(6, "no playlist retrieved");

            }
        }
    }
}
