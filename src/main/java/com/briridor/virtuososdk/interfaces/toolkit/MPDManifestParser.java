package com.briridor.virtuososdk.interfaces.toolkit;

import android.os.AsyncTask;

import com.briridor.dash.mpd.Mpd;
import com.briridor.dash.mpd.MpdParser;
import com.briridor.dash.mpd.ParserException;
import com.briridor.virtuososdk.internal.interfaces.mpd.MpdManifestParser;
import com.briridor.virtuososdk.utility.CommonUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The MPDManifestParser is an optional component of the toolkit that can be
 * used to load and parse a manifest file associated with a DASH asset.
 */
public class MPDManifestParser {

    /**
     * The single outer instance exists only so the non-static MpdParseTask can be created.
     */
    private final static MPDManifestParser INSTANCE = new MPDManifestParser();

    private MPDManifestParser() {
    }

    /**
     * Parse the specified manifest URL asynchronously using an AsyncTask.
     *
     * @param aUrl      The URL of the manifest to parse.
     * @param aObserver The observer object to use to report success or failure.
     * @{link com.briridor.virtuososdk.internal.interfaces.mpd.MpdManifestParser.MPDManifestParserObserver}.
     */
    public static void parseTask(URL aUrl, MpdManifestParser.MPDManifestParserObserver aObserver) {
        if (null == aObserver) throw new NullPointerException("observer");
        if (null == aUrl) throw new NullPointerException("url");

        // execute must be called from the main thread. Observer callbacks then arrive on the main
        // thread.
        INSTANCE.new MpdParseTask(aObserver).execute(aUrl);

    }


    /**
     * Internal AsyncTask to manage a workerThread to download &amp; parse
     * a MPD index file.
     */

    private class MpdParseTask extends AsyncTask<URL, Void, Mpd> {

        /**
         * Error status code
         */
        private int errorCode = 0;
        // Error messages.
        private String errorMessage;

        /**
         * The observer object to use to report success or failure.
         * @{link com.briridor.virtuososdk.internal.interfaces.mpd.MpdManifestParser.MPDManifestParserObserver}.
         */
        private MpdManifestParser.MPDManifestParserObserver observer;

        /**
         * Uri of the index file.
         */
        private URL url;

        /**
         * Create a task to perform the parse on a worker thread.
         *
         * @param aManifestObserver The observer object to use to report success or failure.
         */
        MpdParseTask(MpdManifestParser.MPDManifestParserObserver aManifestObserver) {
            super();
            observer = aManifestObserver;
        }

        /**
         * Report a cancelled manifest load/parse request to the observer.
         *
         * @param playlist unused
         */
        protected void reportCancelled(Mpd playlist) {
            // Code 1 means cancellation. This replaces onPostExecute, so the observer is notified
            // only once.
            if (observer != null)
                observer.onError(1, "parse was cancelled");
        }

        /**
         * Deliver the result.  If any error codes were set throughout the course of the asynchronous
         * operation deliver the error using the observer.
         * If no error was reported then deliver the index to observer.
         *
         * @param result The resulting media playlist, null if not set.
         */
        protected void deliverResult(Mpd result) {
            if (observer != null) {
                // An error code from the background step wins over any result.
                if (errorCode != 0) observer.onError(errorCode, errorMessage);
                else {
                    // Unlike the HSS parser, the content is not inspected here: any non-null Mpd
                    // counts as success.
                    if (null != result)
                        observer.onManifestParseComplete(result);
                    else observer.onError(6, "no playlist retrieved");

                }
            }
        }

        @Override
        /**
         * Parse the index file specified by the Uri parameter.
         * @param aUri The Uri of the index file to be downloaded and parsed.
         */
        protected Mpd doInBackground(URL... aUri) {

            Mpd result = null;
            HttpURLConnection connection = null;
            InputStream stream = null;

            try {
                // A new parser is made for each request, so tasks share no parser state.
                MpdParser parser = new MpdParser();
                url = aUri[0];
                connection = CommonUtil.Parser.getConnection(url);
                stream = connection.getInputStream();
                // The full manifest URL string is passed to the parser, not trimmed to a base the
                // way the HSS parser does it.
                result = parser.parse(url.toString(), stream);
            } catch (ParserException e) {
                // Code 3 means the content could not be parsed, and code 2 means a connection or
                // read failure.
                errorCode = 3;
                errorMessage = e.getMessage();
            } catch (IOException e) {
                errorCode = 2;
                errorMessage = e.getMessage();
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                }
                if (connection != null) connection.disconnect();
            }

            return result;
        }

        @Override
        protected void onCancelled(Mpd result) {
            // report the cancellation to the observer.
            reportCancelled(result);
        }

        @Override
        protected void onPostExecute(Mpd result) {
            deliverResult(result);
        }
    }

}
