package com.pritelor.TpSmartSocial;

/**
 * Implemented by the activity hosting ContactSearchFragment; receives the tapped contact's number.
 */
public interface DialerCallbackListener {
    void onCallRequest(String number);
}
