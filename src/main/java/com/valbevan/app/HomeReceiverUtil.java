/*
 * Keeps one ACTION_CLOSE_SYSTEM_DIALOGS receiver in a static field. registerHomeKeyReceiver builds
 * and registers that receiver, and it calls the listener only for the Home reason.
 * unregisterHomeKeyReceiver removes whichever receiver the field holds and then clears it. Only
 * the most recent registration is held, so each register call pairs with one unregister call on a
 * context.
 */
package com.valbevan.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Registers a receiver for the system-dialog broadcast that tells the listener when the Home key
 * was pressed.
 */
public class HomeReceiverUtil {
    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

    private static BroadcastReceiver mHomeReceiver = null;

    public static void registerHomeKeyReceiver(Context context, final HomeKeyListener listener) {
        mHomeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                // equals is called on the constant, so a broadcast with no reason extra (null) is
                // ignored rather than throwing. A null listener makes the receiver do nothing.
                if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason) && listener != null) {
                    listener.homeKey();
                }
            }
        };
        context.registerReceiver(mHomeReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    public static void unregisterHomeKeyReceiver(Context context) {
        // Because of the null check, a second unregister, or one with no prior register, does
        // nothing. Clearing the field afterwards keeps it that way.
        if (mHomeReceiver != null) {
            context.unregisterReceiver(mHomeReceiver);
            mHomeReceiver = null;
        }
    }

    public interface HomeKeyListener {
        void homeKey();
    }
}
