/*
 * Robolectric tests that three screens inflate their layouts, that a ParcelableRecord survives a
 * parcel round trip apart from its certificate, that the call-log helper empties its table on
 * upgrade, and that a YesNoDialog shows the four texts it is given. Each test builds what it needs
 * itself. The one ordering is inside the first test, where TestHost.bindEngine is called after
 * MainActivity and before ConnectActivity and AppListActivity are built.
 */
package com.pritelor.TpSmartSocial;

import android.app.Activity;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.widget.Button;
import android.widget.TextView;

import app.TestHost;
import app.list.AppListActivity;
import app.parcel.ParcelableRecord;

import com.fenmeza.NewDashboard.ConnectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    @Test
    public void screensOpenWithTheirLayouts() {
        // setup() drives the activity through create, start and resume, so its layout is inflated
        // before the lookup; a missing view id gives null and fails the assertion.
        assertNotNull(Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.digits));
        TestHost.bindEngine();
        assertNotNull(Robolectric.buildActivity(ConnectActivity.class).setup().get().findViewById(R.id.list_view_server_list));
        assertNotNull(Robolectric.buildActivity(AppListActivity.class).setup().get().findViewById(R.id.selectAllcheckBox));
    }

    @Test
    public void parcelableRecordComesBackWithoutItsCertificate() {
        ParcelableRecord record = new ParcelableRecord("192.0.2.1", 443, 6, new ArrayList<>(Arrays.asList("a.test", "b.test")), "CERT");
        Parcel parcel = Parcel.obtain();
        record.writeToParcel(parcel, 0);
        // Reading must start from the rewound position; otherwise createFromParcel would begin
        // after the written data.
        parcel.setDataPosition(0);
        ParcelableRecord back = ParcelableRecord.CREATOR.createFromParcel(parcel);
        assertEquals("192.0.2.1", back.host);
        assertEquals(443, back.port);
        assertEquals(6, back.protocol);
        assertEquals(Arrays.asList("a.test", "b.test"), back.snis);
        // The "CERT" passed in is not carried through the parcel: the certificate comes back as an
        // empty string.
        assertEquals("", back.certificate);
    }

    @Test
    public void callLogUpgradeDropsTheRows() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        CallLogDatabaseHelper helper = new CallLogDatabaseHelper(activity);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("number", "12345");
        db.insert("call_logs", null, row);
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "call_logs"));
        // onUpgrade is called directly, from version 1 to 2, on the open database. queryNumEntries
        // throws on a missing table, so the count of 0 shows the table exists again but holds no
        // rows.
        helper.onUpgrade(db, 1, 2);
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "call_logs"));
    }

    @Test
    public void yesNoDialogShowsItsFourTexts() {
        YesNoDialog dialog = new YesNoDialog(Robolectric.buildActivity(Activity.class).setup().get(), "Title", "Message", "Yes", "No");
        dialog.show();
        assertEquals("Title", ((TextView) dialog.findViewById(R.id.textTitleContent)).getText().toString());
        assertEquals("Message", ((TextView) dialog.findViewById(R.id.textMessageContent)).getText().toString());
        assertEquals("Yes", ((Button) dialog.findViewById(R.id.buttonYes)).getText().toString());
        assertEquals("No", ((Button) dialog.findViewById(R.id.buttonNo)).getText().toString());
    }
}
