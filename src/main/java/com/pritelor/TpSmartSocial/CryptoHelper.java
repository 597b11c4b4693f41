package com.pritelor.TpSmartSocial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the rate server how many seconds a minute to the number costs.
 */
public class CryptoHelper {

    /**
     * Setting: the rate server's URL, to which the number is appended.
     */
    public static final String PREF_RATE_URL = "pref_key_rate_url";

    public interface RateCallback {
        void onRateResponse(boolean hasError, String response);
    }

    /**
     * Requests off the UI thread and hands the body back on it; any failure is hasError true.
     */
    public static void requestRate(Context context, final RateCallback callback, final String number) {
        final String url = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_RATE_URL, context.getString(R.string.rate_url));
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean hasError = true;
                String body = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url + URLEncoder.encode(number, "UTF-8")).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    try (InputStream in = connection.getInputStream()) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                        body = out.toString("UTF-8");
                        hasError = false;
                    }
                } catch (Exception e) {
                    body = e.toString();
                }
                final boolean error = hasError;
                final String response = body;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onRateResponse(error, response);
                    }
                });
            }
        }).start();
    }
}
