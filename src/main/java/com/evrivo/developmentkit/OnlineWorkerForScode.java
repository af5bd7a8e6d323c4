/*
 * Sends a GET request and hands the response text to the OnlineVerificationForScode given to the
 * constructor. The URL is joined in the order basePath, siteCode, verifyPath or statusPath, then
 * the caller's payload. All state is static, so the constructor must run before either start
 * method. Otherwise the verifier, context and siteCode read by the request are unset, and a later
 * instance replaces them for every request. Each task records a command tag in lastCommand, so
 * retryTask can rerun the matching start method with the stored payload.
 */
package com.evrivo.developmentkit;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import java.net.URL;

public class OnlineWorkerForScode {

    /**
     * Shared by both start methods, which pass it into each new VerifyTask.
     */
    private static OnlineVerificationForScode verifier;
    private static Context context;
    /**
     * Kept after the request starts so retryTask can resend the same payload.
     */
    private static String payload;
    /**
     * Holds "1" for a verification request or "2" for a status request. doInBackground writes it
     * on the background thread from the task's second argument.
     */
    private static String lastCommand;

    /**
     * Built once during class initialization. Each builder maps a list of computed indices onto
     * HttpHelper.alphabet().
     */
    private static final String verifyPath = buildVerifyPath();
    private static final String statusPath = buildStatusPath();
    private static final String basePath = buildBasePath();
    private static String siteCode = null;
    /**
     * Counts null results across all tasks, since it is static. It returns to 0 on any non-null
     * result or when the limit is reached.
     */
    private static int failureCount = 0;

    // define onlineVerification class object
    OnlineWorkerForScode(OnlineVerificationForScode verifierForScode, Context paramContext, String paramSiteCode, String paramLicense){
        // Writes static fields, so the most recent construction decides the verifier, context and
        // site code for every later request and retry.
        verifier = verifierForScode;
        context = paramContext;
        siteCode = paramSiteCode;
    }

    // start server verification
    static void startVerification(String payload)
    {
        // set payload
        OnlineWorkerForScode.payload = payload;

        // select URL
        String sURL = basePath + siteCode + verifyPath + OnlineWorkerForScode.payload;

        // create new server request task
        new OnlineWorkerForScode.VerifyTask(verifier).execute(sURL, "1");
    }

    // start server status
    static void startStatusCheck(String payload)
    {
        // set payload
        OnlineWorkerForScode.payload = payload;

        // select URL
        String sURL = basePath + siteCode + statusPath + OnlineWorkerForScode.payload;

        // create new server request task
        new OnlineWorkerForScode.VerifyTask(verifier).execute(sURL, "2");
    }

    // async server request class
    private static class VerifyTask extends AsyncTask<String, Integer, String> {

        /**
         * new Handler() binds to the Looper of the thread that creates the task, so a scheduled
         * retry runs on that thread.
         */
        private Handler handler = new Handler();

        // repeats the last request
        private Runnable retryTask = new Runnable () {
            @Override
            public void run() {
                // Each retry calls a start method, which builds a fresh VerifyTask. A tag other
                // than "1" or "2" does nothing.
                switch (lastCommand) {
                    case "1":
                        startVerification(payload);
                        break;

                    case "2":
                        startStatusCheck(payload);
                        break;
                }
            }
        };

        private OnlineVerificationForScode verifier;

        private VerifyTask(OnlineVerificationForScode verifier){
            this.verifier =verifier;
        }

        protected void onPreExecute() {
        }

        protected String doInBackground(String... urlString) {
            // When the task is cancelled or given no arguments, it skips the request and returns
            // the empty string below.
            if (!isCancelled() && (urlString != null)&& urlString.length > 0) {

                String urlToProcess = urlString[0];
                OnlineWorkerForScode.lastCommand = urlString[1];
                try {
                    URL url = new URL(urlToProcess);
                    // Any exception from building the URL or from the request is swallowed, and
                    // control falls through to return "".
                    return HttpHelper.request(url, "https", "GET", "UTF-8", 30000, 15000);
                } catch (Exception e) {
                }

            }
            // Reached when cancelled, when no arguments were given, or after an exception.
            return "";
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        /**
         * Runs after doInBackground finishes. Any non-null result, including the empty string,
         * goes to the verifier and clears the failure count.
         */
        protected void onPostExecute(String result) {
            super.onPostExecute(null);
            if (result != null) {
                verifier.onServerResponseReceived(result);
                failureCount = 0;
            } else {
                // Counts a null result. Failures one to four each post retryTask after 3000 ms.
                // The fifth reports 11 through ErrorReporter and resets the count to 0, with no
                // retry.
                failureCount++;
                if (failureCount >= 5)
                {
                    failureCount = 0;
                    ErrorReporter.report(context, 11);
                }
                else
                {
                    handler.postDelayed(retryTask, 3000);
                }
            }
        }

        protected void onCancelled() {
        }
    }

    /**
     * Each entry is a computed index into HttpHelper.alphabet(). Characters are appended in array
     * order, so reordering entries changes the path.
     */
    private static String buildVerifyPath() {
        final int[] segments = new int[] {
                HttpHelper.decode(31) * 18 + 4,
                HttpHelper.decode(99) * 6 + 2,
                HttpHelper.decode(14) * 10 + 1,
                HttpHelper.decode(94) * 8 + 2,
                HttpHelper.decode(31) * 18 + 4,
                HttpHelper.decode(42) * 4 + 2,
                HttpHelper.decode(30) * 1 - 1,
                HttpHelper.decode(60) * 2 + 2,
                HttpHelper.decode(45) * 5 + 1,
                HttpHelper.decode(36) * 1 - 2,
                HttpHelper.decode(99) * 6 + 2,
                HttpHelper.decode(109) * 11 - 1,
                HttpHelper.decode(100) * 7 + 1,
                HttpHelper.decode(31) * 18 + 4,
                HttpHelper.decode(52) + 2,
                HttpHelper.decode(140) * 7 + 2,
                HttpHelper.decode(24) * 11 + 1,
                HttpHelper.decode(42) * 4 + 2,
                HttpHelper.decode(100) * 7 + 1,
                HttpHelper.decode(18) * 9,
                HttpHelper.decode(42) * 4 + 2,
                HttpHelper.decode(140) * 7 + 2,
                HttpHelper.decode(100) * 7,
                HttpHelper.decode(48) * 12 - 2,
                HttpHelper.decode(109) * 11 - 1,
                HttpHelper.decode(94) * 8 + 2,
                HttpHelper.decode(24) * 11 + 1,
                HttpHelper.decode(48) * 12 + 2,
                HttpHelper.decode(60) * 2 + 2,
                HttpHelper.decode(140) * 7 + 2,
                HttpHelper.decode(48) * 12 + 2,
                HttpHelper.decode(102) * 11,
                HttpHelper.decode(31) * 18 + 4,
                HttpHelper.decode(30) * 14 + 1,
                HttpHelper.decode(18) * 9,
                HttpHelper.decode(140) * 7 + 2,
                HttpHelper.decode(48) * 12 + 2,
                HttpHelper.decode(102) * 11,
                HttpHelper.decode(54) * 18 + 2
        };
        // An index outside the alphabet's range throws ArrayIndexOutOfBoundsException during class
        // initialization.
        final char[] characters = HttpHelper.alphabet();
        final StringBuilder builder = new StringBuilder(100);
        for (int index : segments) {
            builder.append(characters[index]);
        }
        return (builder.toString());
    }

    /**
     * Built the same way as buildVerifyPath, from its own index list.
     */
    private static String buildStatusPath() {
        final int[] segments = new int[] {
                HttpHelper.decode(31) * 18 + 4,
                HttpHelper.decode(99) * 6 + 2,
                HttpHelper.decode(14) * 10 + 1,
                HttpHelper.decode(94) * 8 + 2,
                HttpHelper.decode(31) * 18 + 4,
                HttpHelper.decode(42) * 4 + 2,
                HttpHelper.decode(30) * 1 - 1,
                HttpHelper.decode(60) * 2 + 2,
                HttpHelper.decode(45) * 5 + 1,
                HttpHelper.decode(36) * 1 - 2,
                HttpHelper.decode(99) * 6 + 2,
                HttpHelper.decode(109) * 11 - 1,
                HttpHelper.decode(100) * 7 + 1,
                HttpHelper.decode(31) * 18 + 4,
                HttpHelper.decode(45) * 5 + 1,
                HttpHelper.decode(140) * 7 + 2,
                HttpHelper.decode(109) * 11 - 1,
                HttpHelper.decode(94) * 8 + 2,
                HttpHelper.decode(26) * 8 - 1,
                HttpHelper.decode(48) * 12 + 2,
                HttpHelper.decode(42) * 4 + 2,
                HttpHelper.decode(100) * 7 + 1,
                HttpHelper.decode(18) * 9,
                HttpHelper.decode(42) * 4 + 2,
                HttpHelper.decode(140) * 7 + 2,
                HttpHelper.decode(100) * 7,
                HttpHelper.decode(48) * 12 - 2,
                HttpHelper.decode(109) * 11 - 1,
                HttpHelper.decode(94) * 8 + 2,
                HttpHelper.decode(24) * 11 + 1,
                HttpHelper.decode(48) * 12 + 2,
                HttpHelper.decode(36) * 1 - 2,
                HttpHelper.decode(42) * 10,
                HttpHelper.decode(100) * 7 + 1,
                HttpHelper.decode(140) * 7 + 2,
                HttpHelper.decode(31) * 18 + 4,
                HttpHelper.decode(30) * 14 + 1,
                HttpHelper.decode(87) * 12 - 1,
                HttpHelper.decode(140) * 7 + 2,
                HttpHelper.decode(109) * 11 - 1,
                HttpHelper.decode(94) * 8 + 2,
                HttpHelper.decode(26) * 8 - 1,
                HttpHelper.decode(48) * 12 + 2,
                HttpHelper.decode(54) * 18 + 2
        };
        final char[] characters = HttpHelper.alphabet();
        final StringBuilder builder = new StringBuilder(100);
        for (int index : segments) {
            builder.append(characters[index]);
        }
        return (builder.toString());
    }

    /**
     * Built the same way as the other two paths. basePath goes first in every request URL, ahead
     * of siteCode.
     */
    private static String buildBasePath() {
        final int[] segments = new int[] {
                HttpHelper.decode(60) * 8 + 1,
                HttpHelper.decode(24) * 11 + 1,
                HttpHelper.decode(24) * 11 + 1,
                HttpHelper.decode(14) * 10 + 1,
                HttpHelper.decode(102) * 11,
                HttpHelper.decode(20) * 17 + 3,
                HttpHelper.decode(31) * 18 + 4,
                HttpHelper.decode(31) * 18 + 4
        };
        final char[] characters = HttpHelper.alphabet();
        final StringBuilder builder = new StringBuilder(100);
        for (int index : segments) {
            builder.append(characters[index]);
        }
        return (builder.toString());
    }

}
