/*
 * Runs the dial pad. Twelve on-screen keys feed key events into an EditText, and each digit, star
 * or pound press plays a short DTMF tone. The call button dials the entered number through
 * CallDialer, or, when the field is empty, recalls the last call_logs number. A footer rotates
 * through MainActivity.serverInfoLines on a Handler loop that onDestroyView stops. Typing five or
 * more characters during a session in mode 2 asks CryptoHelper for a rate, and onRateResponse
 * turns the reply into a per-minute value stored in the default SharedPreferences. The
 * ToneGenerator is shared under toneLock by view setup, tone playback and onDestroy.
 */
package com.pritelor.TpSmartSocial;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import app.call.session.CallSessionState;
import util.logging.AppLog;

public class DialpadFragment extends Fragment
        implements View.OnClickListener,
        View.OnLongClickListener,
        TextWatcher,
        View.OnKeyListener,
        CryptoHelper.RateCallback {
    /**
     * Recreated on each recall of the last number and closed again after the query.
     */
    CallLogDatabaseHelper callLogDb;
    TextView footerText;
    private ToneGenerator toneGenerator;
    /**
     * Guards toneGenerator, which onCreateView creates, playDtmfTone uses and onDestroy releases.
     */
    private final Object toneLock = new Object();
    private EditText numberField;
    private ImageButton deleteButton;
    /**
     * Taken from the numberToDial argument and put into the field whenever the view is built.
     */
    private String numberToDial;

    private SharedPreferences prefs = null;
    private SharedPreferences.Editor prefsEditor = null;

    /**
     * Index i of this array, keyNumberStrings and keyLetterStrings describes the same key, so all
     * three must stay in the same order.
     */
    private final int[] keyIds = {
            R.id.zero,
            R.id.one,
            R.id.two,
            R.id.three,
            R.id.four,
            R.id.five,
            R.id.six,
            R.id.seven,
            R.id.eight,
            R.id.nine,
            R.id.star,
            R.id.pound
    };

    final int[] keyNumberStrings = {
            R.string.dialpad_0_number,
            R.string.dialpad_1_number,
            R.string.dialpad_2_number,
            R.string.dialpad_3_number,
            R.string.dialpad_4_number,
            R.string.dialpad_5_number,
            R.string.dialpad_6_number,
            R.string.dialpad_7_number,
            R.string.dialpad_8_number,
            R.string.dialpad_9_number,
            R.string.dialpad_star_number,
            R.string.dialpad_pound_number
    };

    final int[] keyLetterStrings = {
            R.string.dialpad_0_letters,
            R.string.dialpad_1_letters,
            R.string.dialpad_2_letters,
            R.string.dialpad_3_letters,
            R.string.dialpad_4_letters,
            R.string.dialpad_5_letters,
            R.string.dialpad_6_letters,
            R.string.dialpad_7_letters,
            R.string.dialpad_8_letters,
            R.string.dialpad_9_letters,
            R.string.dialpad_star_letters,
            R.string.dialpad_pound_letters
    };


    /**
     * Bound to the looper of the thread that constructs the fragment; the footer runnable posted
     * to it updates a view.
     */
    private Handler handler = new Handler();

    /**
     * Change the server info every 3 seconds
     */
    private Runnable footerRunnable = new Runnable() {
        @Override
        public void run() {
            // Advances the shared index and wraps to 0 after the last line: with three lines the
            // index runs 0, 1, 2, 0. Reposting from finally keeps the cycle going even when
            // setting the text throws.
            MainActivity.serverInfoIndex++;
            if (MainActivity.serverInfoIndex >= MainActivity.serverInfoLines.length) {
                MainActivity.serverInfoIndex = 0;
            }
            try {
                footerText.setText(MainActivity.serverInfoLines[MainActivity.serverInfoIndex]);
            } catch (Exception e) {
            } finally {
                handler.postDelayed(this, 3000);
            }
        }
    };

    /**
     * Plays a 150 ms tone for digits, star and pound, then sends an ACTION_DOWN event with the
     * same key code to the EditText. The field inserts the character at the cursor, or deletes one
     * for KEYCODE_DEL, which has no tone case.
     */
    private void handleKeyPress(int keyValue) {
        switch (keyValue) {
            case KeyEvent.KEYCODE_0:
                playDtmfTone(ToneGenerator.TONE_DTMF_0, 150);
                break;
            case KeyEvent.KEYCODE_1:
                playDtmfTone(ToneGenerator.TONE_DTMF_1, 150);
                break;
            case KeyEvent.KEYCODE_2:
                playDtmfTone(ToneGenerator.TONE_DTMF_2, 150);
                break;
            case KeyEvent.KEYCODE_3:
                playDtmfTone(ToneGenerator.TONE_DTMF_3, 150);
                break;
            case KeyEvent.KEYCODE_4:
                playDtmfTone(ToneGenerator.TONE_DTMF_4, 150);
                break;
            case KeyEvent.KEYCODE_5:
                playDtmfTone(ToneGenerator.TONE_DTMF_5, 150);
                break;
            case KeyEvent.KEYCODE_6:
                playDtmfTone(ToneGenerator.TONE_DTMF_6, 150);
                break;
            case KeyEvent.KEYCODE_7:
                playDtmfTone(ToneGenerator.TONE_DTMF_7, 150);
                break;
            case KeyEvent.KEYCODE_8:
                playDtmfTone(ToneGenerator.TONE_DTMF_8, 150);
                break;
            case KeyEvent.KEYCODE_9:
                playDtmfTone(ToneGenerator.TONE_DTMF_9, 150);
                break;
            case KeyEvent.KEYCODE_POUND:
                playDtmfTone(ToneGenerator.TONE_DTMF_P, 150);
                break;
            case KeyEvent.KEYCODE_STAR:
                playDtmfTone(ToneGenerator.TONE_DTMF_S, 150);
                break;
        }
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, keyValue);
        numberField.onKeyDown(keyValue, event);
    }

    /**
     * No tone plays when the ringer is silent or vibrate-only. The null check inside the lock
     * covers a generator that failed to be created or was already released in onDestroy.
     */
    private void playDtmfTone(int tone, int duration) {
        final AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        boolean silent = false;

        int ringerMode = audioManager.getRingerMode();
        if ((ringerMode == AudioManager.RINGER_MODE_SILENT)
                || (ringerMode == AudioManager.RINGER_MODE_VIBRATE)) {
            silent = true;
        }

        if (!silent) {
            synchronized (toneLock) {
                if (toneGenerator == null) {
                    return;
                }
                toneGenerator.startTone(tone, duration);
            }
        }
    }

    /**
     * Every key gets click handling; only zero gets a long-click, which onLongClick uses for the
     * IVR number.
     */
    private void bindKeyListeners(View rootView) {
        for (int i = 0; i < keyIds.length; i++) {
            FrameLayout key = (FrameLayout) rootView.findViewById(keyIds[i]);
            key.setOnClickListener(this);
        }

        FrameLayout key = (FrameLayout) rootView.findViewById(R.id.zero);
        key.setOnLongClickListener(this);
    }

    /**
     * Takes the row with call_type 0 and the newest date_time, and puts its number in the field;
     * with no rows the field is left as it is. The helper and the cursor are opened and closed
     * within this call.
     */
    private void loadLastCallNumber() {
        callLogDb = new CallLogDatabaseHelper(getActivity());
        SQLiteDatabase myDb = callLogDb.getReadableDatabase();
        Cursor cursor = myDb.query("call_logs",
                new String[]{"number"}, "call_type LIKE ?",
                new String[]{String.valueOf(0)},
                null, null,
                "date_time DESC");

        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex("number");
            setDialedNumber(cursor.getString(columnIndex));
        }
        cursor.close();
        callLogDb.close();
    }

    /**
     * An empty field means recall: the last number is only loaded, so a second press dials it. Any
     * text is dialed as typed.
     */
    private void dialOrCallNumber() {
        if (numberField != null && numberField.length() == 0) {
            loadLastCallNumber();
        } else {
            CallDialer.makeCall(numberField.getText().toString(), getActivity());
        }
    }

    /**
     * Returns early for calls that arrive after the fragment has left its activity. Delete is
     * enabled only while the field has text.
     */
    private void updateDeleteButtonState() {
        if (getActivity() == null) {
            return;
        }
        deleteButton.setEnabled(numberField.length() != 0);
    }

    /**
     * The numberToDial argument key is read back in onCreate.
     */
    public static DialpadFragment newInstance(String numberToDial) {
        DialpadFragment fragment = new DialpadFragment();
        Bundle args = new Bundle();
        args.putString("numberToDial", numberToDial);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * With several lines, pending posts are removed before an immediate post, so only one rotation
     * chain runs. With a single line, the text is set once, unless it is empty or no footer view
     * exists yet.
     */
    public void updateFooterText() {
        if (MainActivity.serverInfoLines.length > 1) {
            handler.removeCallbacks(footerRunnable);
            handler.postDelayed(footerRunnable, 0);
        } else {
            if (!TextUtils.isEmpty(MainActivity.serverInfoLines[0])) {
                if (footerText != null) {
                    footerText.setText(MainActivity.serverInfoLines[0]);
                }
            }
        }
    }

    /**
     * Null or empty input keeps the current text. The cursor moves to the end so further key
     * presses append.
     */
    public void setDialedNumber(String number) {
        if (numberField == null || number == null || number.length() == 0) {
            return;
        }

        numberField.setText(number);
        numberField.setSelection(numberField.getText().length());
    }

    /**
     * Handles the rate response from the server.
     *
     * @param hasError true if the request failed
     * @param response the server response
     */
    @Override
    public void onRateResponse(boolean hasError, String response) {
        try {
            // A failed request is only logged and the stored rate stays the same, as it does for a
            // null response.
            if (hasError) {
                AppLog.logger.debug("Dialpad ", "Error Happens in overhead " + hasError);
            } else {
                if (response != null) {
                    int timeInSeconds = 0;
                    // A reply containing neither "status" nor "statusCode" is taken as a plain
                    // number of seconds. Otherwise it is parsed as JSON, and only statusCode 1000
                    // with status "success" supplies surchargeTime.
                    if (!response.contains("status") && !response.contains("statusCode")) {
                        timeInSeconds = Integer.parseInt(response);
                        AppLog.logger.debug("TESTINGG otherLinkTime " , "" + timeInSeconds);
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int statusCode = jsonObject.getInt("statusCode");
                            if (statusCode == 1000 && jsonObject.getString("status").equalsIgnoreCase("success")) {
                                timeInSeconds = jsonObject.getInt("surchargeTime");
                                AppLog.logger.debug("TESTINGG surcharge time " , "" + timeInSeconds);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Zero or negative seconds, including a JSON reply without success, fall back
                    // to 60.
                    if (timeInSeconds < 1) {
                        timeInSeconds = 60;
                    }
                    // Converts seconds to thousandths of a minute: 90 s gives 1.5 and then 1500,
                    // and the default 60 s gives 1000. The fraction is truncated, so 1 s gives 16.
                    float second = timeInSeconds / 60f;
                    int value = (int) (second * 1000);
                    AppLog.logger.debug("Dialpad", "value= " + value);
                    prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                    prefsEditor = prefs.edit();
                    prefsEditor.putLong("pref_key_ratepermin", value);
                    prefsEditor.apply();
                }
            }
        } catch (Exception ex) {
            // Any other failure, such as a plain reply that is not a number, stores 1000, the same
            // value a 60 s reply gives.
            AppLog.logger.debug("Dialpad", ex.toString());
            AppLog.logger.debug("TESTINGG inCatchSection ", ex.toString());
            prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            prefsEditor = prefs.edit();
            prefsEditor.putLong("pref_key_ratepermin", 1000);
            prefsEditor.apply();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Hides the cursor once the field is empty; clicking or long-pressing the non-empty field
        // shows it again.
        if (numberField.length() == 0) {
            numberField.setCursorVisible(false);
        }
        updateDeleteButtonState();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.one:
                handleKeyPress(KeyEvent.KEYCODE_1);
                break;
            case R.id.two:
                handleKeyPress(KeyEvent.KEYCODE_2);
                break;
            case R.id.three:
                handleKeyPress(KeyEvent.KEYCODE_3);
                break;
            case R.id.four:
                handleKeyPress(KeyEvent.KEYCODE_4);
                break;
            case R.id.five:
                handleKeyPress(KeyEvent.KEYCODE_5);
                break;
            case R.id.six:
                handleKeyPress(KeyEvent.KEYCODE_6);
                break;
            case R.id.seven:
                handleKeyPress(KeyEvent.KEYCODE_7);
                break;
            case R.id.eight:
                handleKeyPress(KeyEvent.KEYCODE_8);
                break;
            case R.id.nine:
                handleKeyPress(KeyEvent.KEYCODE_9);
                break;
            case R.id.zero:
                handleKeyPress(KeyEvent.KEYCODE_0);
                break;
            case R.id.pound:
                handleKeyPress(KeyEvent.KEYCODE_POUND);
                break;
            case R.id.star:
                handleKeyPress(KeyEvent.KEYCODE_STAR);
                break;
            // Sends KEYCODE_DEL, which removes one character before the cursor.
            case R.id.deleteButton:
                handleKeyPress(KeyEvent.KEYCODE_DEL);
                break;
            case R.id.digits:
                // The cursor is shown only when there is text to place it in.
                if (numberField.length() != 0) {
                    numberField.setCursorVisible(true);
                }
                break;
            case R.id.dialpad_floating_action_button:
                dialOrCallNumber();
                break;
            case R.id.dialpad_add_contact: {
                // Opens the system insert-contact screen with the current digits filled in as the
                // phone number.
                Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
                intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
                if (numberField != null) {
                    intent.putExtra(ContactsContract.Intents.Insert.PHONE, numberField.getText());
                }
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per fragment instance; onCreateView applies it each time the view is built.
        if (getArguments() != null) {
            numberToDial = getArguments().getString("numberToDial");
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MainActivity.showRegisterMenu();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialpad, parent, false);
        footerText = (TextView) view.findViewById(R.id.dialpad_footer);

        // footerText has to be set before this call, which writes to it or starts the rotation.
        updateFooterText();

        ImageButton addContactButton = (ImageButton) view.findViewById(R.id.dialpad_add_contact);

        Resources resources = getActivity().getResources();

        FrameLayout key;
        TextView numberTextView = null;
        TextView lettersTextView = null;

        // Labels each key from the parallel string arrays and uses the digit as its accessibility
        // description; keys without a letters view skip the letters.
        for (int i = 0; i < keyIds.length; i++) {
            key = (FrameLayout) view.findViewById(keyIds[i]);
            numberTextView = (TextView) key.findViewById(R.id.dialpad_key_number);
            lettersTextView = (TextView) key.findViewById(R.id.dialpad_key_letters);

            String numberString = resources.getString(keyNumberStrings[i]);
            numberTextView.setText(numberString);
            key.setContentDescription(numberString);

            if (lettersTextView != null) {
                String lettersString = resources.getString(keyLetterStrings[i]);
                lettersTextView.setText(lettersString);
            }
        }

        // Created once and kept across view recreation until onDestroy releases it; volume 80 of
        // 100. Creation can throw when audio resources are unavailable, leaving it null.
        synchronized (toneLock) {
            if (toneGenerator == null) {
                try {
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
                } catch (RuntimeException e) {
                    toneGenerator = null;
                }
            }
        }

        numberField = (EditText) view.findViewById(R.id.digits);
        numberField.setClickable(true);
        numberField.setLongClickable(true);
        numberField.setCursorVisible(false);

        // The number is filled in before the text watcher is attached, so this starting text does
        // not trigger a rate request.
        if (numberToDial != null && numberToDial.length() != 0) {
            setDialedNumber(numberToDial);
        }

        numberField.setOnClickListener(this);
        numberField.setOnKeyListener(this);
        numberField.setOnLongClickListener(this);
        numberField.addTextChangedListener(this);

        // Key listeners are bound only when the layout contains the key pad.
        if (view.findViewById(R.id.one) != null) {
            bindKeyListeners(view);
        }

        deleteButton = (ImageButton) view.findViewById(R.id.deleteButton);
        if (deleteButton != null) {
            deleteButton.setOnClickListener(this);
            deleteButton.setOnLongClickListener(this);
        }

        if (addContactButton != null) {
            addContactButton.setOnClickListener(this);
        }

        ImageButton floatingActionButton = (ImageButton) view.findViewById(R.id.dialpad_floating_action_button);
        floatingActionButton.setOnClickListener(this);

        // Sets the delete button's starting state from any prefilled text.
        updateDeleteButtonState();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Stops the footer rotation so it no longer writes to the destroyed view; updateFooterText
        // starts it again for a new view.
        handler.removeCallbacks(footerRunnable);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Released here rather than in onDestroyView because the generator outlives view
        // recreation.
        synchronized (toneLock) {
            if (toneGenerator != null) {
                toneGenerator.release();
                toneGenerator = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        switch (v.getId()) {
            case R.id.digits:
                // Enter in the field behaves like the dial button, once per press: on its key-up.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        dialOrCallNumber();
                    }
                    // Returning true for both key actions consumes Enter, so the field does not
                    // handle it itself.
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onLongClick(View v) {
        Editable digits = numberField.getText();
        switch (v.getId()) {
            case R.id.zero:
                // Long press on zero dials the IVR number
                CallDialer.makeCall(MainActivity.appPrefs.getString("pref_key_ivr", ""), getActivity());
                return true;
            case R.id.digits:
                numberField.setCursorVisible(true);
                // Returns false so the EditText's own long-press handling, such as text selection,
                // still runs.
                return false;
            case R.id.deleteButton: {
                // A long press on delete clears the whole number.
                digits.clear();
                return true;
            }
        }
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Fires on every change while the trimmed text has at least five characters, so each
        // further digit sends another request; onRateResponse receives the reply. requireNonNull
        // throws if the fragment is detached.
        if (s.toString().trim().length() >= 5 && AppUtils.isNetworkAvailable(Objects.requireNonNull(getActivity()))) {
            if (CallSessionState.currentSession != null && CallSessionState.sessionMode == 2) {
                CryptoHelper.requestRate(getActivity(), this, s.toString());
            }
        }
    }
}
