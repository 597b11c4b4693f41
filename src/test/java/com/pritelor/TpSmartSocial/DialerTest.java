/*
 * Exercises the dialer screens of MainActivity under Robolectric. It covers dial-pad keys and
 * their tones, calls written to the call_logs table, and recall of the last number. It also covers
 * rate lookups against a local RateServer, the rotating server footer, contact search over a test
 * contacts provider with runtime permission prompts, and which action-bar items each screen shows.
 * setUp starts the rate server and stores its URL in default preferences before any activity
 * exists, and tearDown stops it. Every test calls start or builds MainActivity itself, since the
 * helpers all read from activity.
 */
package com.pritelor.TpSmartSocial;

import android.Manifest;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.SettingsTunnel;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import app.provision.ProvisionManager;
import standin.ContactsStandIn;
import standin.RateServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DialerTest {

    private RateServer rates;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back with getPort to build the URL.
        rates = new RateServer(0, "stubs/standin/rates.txt");
        // Static flag kept between tests; it is reset so ringing state from an earlier call cannot
        // carry over.
        MainActivity.ringingNotified = false;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(CryptoHelper.PREF_RATE_URL, "http://127.0.0.1:" + rates.getPort() + "/rate?number=").commit();
    }

    @After
    public void tearDown() {
        rates.stop();
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private EditText digits() {
        return activity.findViewById(R.id.digits);
    }

    /**
     * Maps each digit to its key id by c - '0' and clicks that key; a character other than 0 to 9
     * indexes outside the array and throws.
     */
    private void type(String number) {
        int[] keys = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine};
        for (char c : number.toCharArray()) {
            activity.findViewById(keys[c - '0']).performClick();
        }
    }

    private long ratePerMinute() {
        // -1 is the default while no rate has been stored.
        return PreferenceManager.getDefaultSharedPreferences(activity).getLong("pref_key_ratepermin", -1);
    }

    private Cursor callLog() {
        // Rows are ordered by _id, so the first row is the oldest call and the last row the
        // newest.
        SQLiteDatabase db = new CallLogDatabaseHelper(activity).getReadableDatabase();
        return db.query("call_logs", new String[]{"number", "call_type", "date_time"}, null, null, null, null, "_id");
    }

    private List<Integer> dtmfTones() {
        // The ringback tone is filtered out, so only key tones are counted.
        return ShadowToneGenerator.getPlayedTones().stream().map(ShadowToneGenerator.Tone::type)
                .filter(type -> type != ToneGenerator.TONE_SUP_RINGTONE).collect(Collectors.toList());
    }

    @Test
    public void keysTypeWithTonesDeleteRemovesOneAndLongPressClears() {
        start();
        // "12" then star gives "12*" and the tones DTMF_1, DTMF_2 and DTMF_S.
        type("12");
        activity.findViewById(R.id.star).performClick();
        assertEquals("12*", digits().getText().toString());
        assertEquals(Arrays.asList(ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2, ToneGenerator.TONE_DTMF_S), dtmfTones());

        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // In silent mode the key still types but plays no tone, so the count stays at 3.
        type("3");
        assertEquals(3, dtmfTones().size());

        // The field now holds "12*3", so one delete leaves "12*". A long press empties it, and the
        // delete button is disabled once the field is empty.
        activity.findViewById(R.id.deleteButton).performClick();
        assertEquals("12*", digits().getText().toString());
        activity.findViewById(R.id.deleteButton).performLongClick();
        assertEquals("", digits().getText().toString());
        assertFalse(activity.findViewById(R.id.deleteButton).isEnabled());
    }

    @Test
    public void addContactOpensTheInsertScreenWithTheDigits() {
        start();
        type("4455");
        activity.findViewById(R.id.dialpad_add_contact).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, intent.getAction());
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, intent.getType());
        // The typed digits go into the insert intent's PHONE extra for a new raw contact.
        assertEquals("4455", intent.getCharSequenceExtra(ContactsContract.Intents.Insert.PHONE).toString());
    }

    @Test
    public void callButtonLogsTheCallAndPlaysRingbackWhileItRings() {
        start();
        type("44123");
        // Tapping call writes the number with call_type 0 straight away.
        activity.findViewById(R.id.dialpad_floating_action_button).performClick();

        try (Cursor log = callLog()) {
            assertTrue(log.moveToFirst());
            assertEquals("44123", log.getString(0));
            assertEquals(0, log.getInt(1));
        }
        // playRBT reports 1 while the call rings, and the ringback tone plays later, so the test
        // waits for it.
        assertEquals(1, SettingsTunnel.playRBT());
        TestHost.waitFor(() -> ShadowToneGenerator.getPlayedTones().stream()
                .anyMatch(tone -> tone.type() == ToneGenerator.TONE_SUP_RINGTONE));
    }

    @Test
    public void emptyFieldRecallsTheLastDialedNumberThenCallsIt() throws Exception {
        start();
        type("111");
        activity.findViewById(R.id.dialpad_floating_action_button).performClick();
        // Lets time pass between the two calls so their logged times differ.
        Thread.sleep(5);
        activity.findViewById(R.id.deleteButton).performLongClick();
        type("222");
        activity.findViewById(R.id.dialpad_floating_action_button).performClick();
        activity.findViewById(R.id.deleteButton).performLongClick();

        // With the field empty, the call button only refills it with the most recent number, 222,
        // without logging. The next press dials it, making three rows with 222 last.
        activity.findViewById(R.id.dialpad_floating_action_button).performClick();
        assertEquals("222", digits().getText().toString());
        activity.findViewById(R.id.dialpad_floating_action_button).performClick();
        try (Cursor log = callLog()) {
            assertEquals(3, log.getCount());
            log.moveToLast();
            assertEquals("222", log.getString(0));
        }
    }

    @Test
    public void enterInTheFieldDialsOncePerPressAndAnEmptyFieldOnlyRecalls() {
        start();
        type("333");
        // Each pass sends one key down and up, then clears the field. The first pass dials 333;
        // the second, with an empty field, only recalls it, so one row is logged.
        for (int i = 0; i < 2; i++) {
            digits().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            digits().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
            activity.findViewById(R.id.deleteButton).performLongClick();
        }
        try (Cursor log = callLog()) {
            assertEquals(1, log.getCount());
        }
    }

    @Test
    public void longPressOnZeroCallsTheIvrNumberAndRefusesAnEmptyOne() {
        start();
        // With no pref_key_ivr saved, the long press shows the empty-number toast and logs
        // nothing.
        activity.findViewById(R.id.zero).performLongClick();
        assertEquals(activity.getString(R.string.empty_number), ShadowToast.getTextOfLatestToast());
        try (Cursor log = callLog()) {
            assertEquals(0, log.getCount());
        }

        // Once the IVR number is saved in appPrefs, the same long press dials and logs it.
        MainActivity.appPrefs.edit().putString("pref_key_ivr", "1800").commit();
        activity.findViewById(R.id.zero).performLongClick();
        try (Cursor log = callLog()) {
            assertTrue(log.moveToFirst());
            assertEquals("1800", log.getString(0));
        }
    }

    @Test
    public void fiveTypedDigitsStoreTheRateOfTheNumber() {
        start();
        // Typing the fifth digit leads to a rate lookup on the rate server, and its answer for
        // this number is stored as 1500; the value arrives later, so the test waits for it.
        type("91987");
        TestHost.waitFor(() -> ratePerMinute() == 1500);
    }

    @Test
    public void rateResponsesFallBackAsTheRulesSay() {
        start();
        DialpadFragment dialpad = (DialpadFragment) shown();
        // Called directly with each kind of reply. An error flag leaves the stored rate untouched,
        // still the default -1, and a failure JSON and a non-number both store 1000. A plain
        // number is stored in converted form, "7" giving 116.
        dialpad.onRateResponse(true, "java.net.ConnectException");
        assertEquals(-1, ratePerMinute());
        dialpad.onRateResponse(false, "{\"statusCode\":1004,\"status\":\"failure\"}");
        assertEquals(1000, ratePerMinute());
        dialpad.onRateResponse(false, "7");
        assertEquals(116, ratePerMinute());
        dialpad.onRateResponse(false, "not a number");
        assertEquals(1000, ratePerMinute());
    }

    @Test
    public void footerShowsTheNextServerLineEveryThreeSeconds() {
        // Saves two servers before the activity starts, so the footer has two lines to cycle
        // through.
        ProvisionManager.saveServerConfig(RuntimeEnvironment.getApplication(), "{\"KeepAliveTimer\":\"30\",\"MaxRetryAttempts\":\"3\","
                + "\"ValidityInfo\":0,\"serverdetails\":[{\"servername\":\"A\",\"serverip\":\"192.0.2.1\",\"serverport\":1,"
                + "\"serverprotocol\":0,\"snilist\":\"a\"},{\"servername\":\"B\",\"serverip\":\"192.0.2.2\",\"serverport\":1,"
                + "\"serverprotocol\":0,\"snilist\":\"b\"}]}");
        start();
        TextView footer = activity.findViewById(R.id.dialpad_footer);
        String first = footer.getText().toString();
        // idleFor moves the main looper's clock forward three seconds, which runs the footer's
        // update; three more seconds wrap it back to the first server.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(3));
        String second = footer.getText().toString();
        assertTrue(!first.equals(second) && "AB".contains(first) && "AB".contains(second));
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(first, footer.getText().toString());
    }

    private void addPhones() {
        ContentValues row = new ContentValues();
        // Registers a test provider under the contacts authority, so the inserts below and the
        // fragment's queries both use it.
        Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        // Five rows: the first two are identical, and the last row shares their number, so
        // collapsing adjacent repeats leaves four.
        String[][] phones = {{"Anna", "111"}, {"Anna", "111"}, {"Bob", "222"}, {"Hannah", "333"}, {"Hannah", "111"}};
        for (String[] phone : phones) {
            row.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, phone[0]);
            row.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone[1]);
            RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, row);
        }
    }

    private ContactSearchFragment showContacts() {
        start();
        activity.findViewById(R.id.show_contacts).performClick();
        // Runs the pending fragment transaction, so shown() returns the contact fragment.
        shadowOf(activity.getMainLooper()).idle();
        return (ContactSearchFragment) shown();
    }

    private ListView contactList() {
        return activity.findViewById(R.id.contact_list);
    }

    @Test
    public void contactSearchListsMatchingPhonesWithoutAdjacentRepeatsAndATapDials() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        addPhones();
        ContactSearchFragment contacts = showContacts();
        // The five inserted phones show as four after the identical pair collapses. The query "an"
        // leaves three rows, the last with its name in column 2 and number 111.
        TestHost.waitFor(() -> contactList().getAdapter().getCount() == 4);
        contacts.searchView.setQuery("an", false);
        TestHost.waitFor(() -> contactList().getAdapter().getCount() == 3);
        assertEquals("Hannah", ((Cursor) contactList().getAdapter().getItem(2)).getString(2));

        // Tapping that row puts its number into the dial pad.
        contactList().performItemClick(null, 2, 0);
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("111", digits().getText().toString());
    }

    @Test
    public void aSearchIntentsQueryFiltersTheContactsInAnExpandedField() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        addPhones();
        // The query arrives in the launching ACTION_SEARCH intent; opening contacts filters by it
        // to the two matching rows and shows the search field expanded.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "han");
        activity = Robolectric.buildActivity(MainActivity.class, search).setup().get();
        activity.findViewById(R.id.show_contacts).performClick();
        shadowOf(activity.getMainLooper()).idle();
        ContactSearchFragment contacts = (ContactSearchFragment) shown();
        TestHost.waitFor(() -> contactList().getAdapter().getCount() > 0);
        assertEquals(2, contactList().getAdapter().getCount());
        assertFalse(contacts.searchView.isIconified());
    }

    private void answerPrompt(int result) {
        // Feeds the chosen result back to the activity for the last permission request, as the
        // system prompt would.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    @Test
    public void grantingAtThePromptLoadsTheListAndRefusingHidesIt() {
        // No permission is granted in this test, so showing contacts asks for it. A refusal hides
        // the list, and a grant on the next visit loads all four rows.
        addPhones();
        showContacts();
        answerPrompt(PackageManager.PERMISSION_DENIED);
        assertEquals(View.GONE, contactList().getVisibility());

        showContacts();
        answerPrompt(PackageManager.PERMISSION_GRANTED);
        TestHost.waitFor(() -> contactList().getAdapter().getCount() == 4);
    }

    /** The menu of the action bar, as the app last created it. */
    private Menu actionBarMenu() {
        // Idles first so a pending menu rebuild has run, then searches the view tree breadth-first
        // from the decor view for the first Toolbar. If there is none, the deque empties and pop
        // throws.
        shadowOf(activity.getMainLooper()).idle();
        ArrayDeque<View> views = new ArrayDeque<>(Collections.singleton(activity.getWindow().getDecorView()));
        while (!(views.peek() instanceof Toolbar)) {
            View view = views.pop();
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                views.add(((ViewGroup) view).getChildAt(i));
            }
        }
        return ((Toolbar) views.peek()).getMenu();
    }

    @Test
    public void dialPadShowsTheRegisterItemAndContactsShowSearch() {
        start();
        // The register item shows only on the dial pad, and the search item only on the contacts
        // screen.
        assertTrue(actionBarMenu().findItem(R.id.action_register).isVisible());
        assertFalse(actionBarMenu().findItem(R.id.action_search).isVisible());

        activity.findViewById(R.id.show_contacts).performClick();
        assertFalse(actionBarMenu().findItem(R.id.action_register).isVisible());
        assertTrue(actionBarMenu().findItem(R.id.action_search).isVisible());
    }
}
