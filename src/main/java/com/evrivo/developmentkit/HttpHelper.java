package com.evrivo.developmentkit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

final class HttpHelper {
    /**
     * Larger than every index that OnlineWorkerForScode builds from decode.
     */
    private static final int ALPHABET_SIZE = 2048;

    private HttpHelper() {
    }

    /**
     * The mean of the buffer.
     */
    static float level(float[] samples) {
        float sum = 0;
        for (float sample : samples) {
            sum += sample;
        }
        return sum / samples.length;
    }

    /**
     * Sends one request over the given protocol and returns the body read with the charset. A
     * refused connection, a timeout or an HTTP error status throws.
     */
    static String request(URL url, String protocol, String method, String charset, int readTimeout, int connectTimeout) throws IOException {
        if (!protocol.equals(url.getProtocol())) {
            throw new IOException("not " + protocol + ": " + url.getProtocol());
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setReadTimeout(readTimeout);
            connection.setConnectTimeout(connectTimeout);
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            return body.toString(charset);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Stand-in for the decoding of the hidden server address: it returns its argument, so every
     * index stays in range and nothing is revealed.
     */
    static int decode(int value) {
        return value;
    }

    /**
     * Stand-in for the hidden alphabet: one filler character, long enough for every index.
     */
    static char[] alphabet() {
        char[] characters = new char[ALPHABET_SIZE];
        Arrays.fill(characters, '_');
        return characters;
    }
}
