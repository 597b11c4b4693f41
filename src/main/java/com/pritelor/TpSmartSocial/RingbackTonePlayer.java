/*
 * Plays a ringback pattern on the voice-call stream while MainActivity.ringingNotified stays true.
 * Each pass asks SettingsTunnel.playRBT(). A result of 1 plays two 500 ms ringtone bursts 500 ms
 * apart and then waits 1500 ms, a 2-second cycle; any other result ends the run. The generator is
 * released in finally, so an instance can run only once.
 */
package com.pritelor.TpSmartSocial;

import android.media.AudioManager;
import android.media.ToneGenerator;

import util.logging.AppLog;

import org.pjsip.pjsua2.SettingsTunnel;

class RingbackTonePlayer implements Runnable {
    ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);

    public RingbackTonePlayer() {
    }

    @Override
    public void run() {
        try {
            while (MainActivity.ringingNotified) {
                int value = SettingsTunnel.playRBT();
                AppLog.logger.debug("Value is " + value );

                if (value == 1) {
                    toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE, 500);
                    Thread.sleep(500);

                    toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE, 500);
                    Thread.sleep(1500);
                } else {
                    return;
                }
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            toneGenerator.release();
        }
    }
}
