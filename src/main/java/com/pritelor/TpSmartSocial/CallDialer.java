package com.pritelor.TpSmartSocial;

import android.content.ContentValues;
import android.content.Context;
import android.widget.Toast;

import org.pjsip.pjsua2.SettingsTunnel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Places a call: logs it, hands it to the call engine and plays the ringback tone while it rings.
 */
public class CallDialer {

    public static void makeCall(String number, Context context) {
        if (number == null || number.trim().isEmpty()) {
            Toast.makeText(context, R.string.empty_number, Toast.LENGTH_SHORT).show();
            return;
        }
        ContentValues row = new ContentValues();
        row.put("number", number);
        row.put("call_type", 0);
        row.put("date_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()));
        CallLogDatabaseHelper callLog = new CallLogDatabaseHelper(context);
        callLog.getWritableDatabase().insert("call_logs", null, row);
        callLog.close();
        SettingsTunnel.makeCall(number);
        MainActivity.ringingNotified = true;
        new Thread(new RingbackTonePlayer()).start();
    }
}
