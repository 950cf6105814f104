// Plain stand-in for the BroadPOS app's listening service on the terminal: keeps whether it listens.
package com.pax.poslink.broadpos;

import android.content.Context;

public class BroadPOSCommunicator {

    public interface StartListenerCallBack {
        void onSuccess();
        void onFail(String message);
    }

    static BroadPOSCommunicator instance;

    public boolean listening;

    public static BroadPOSCommunicator getInstance(Context context) {
        if (instance == null)
            instance = new BroadPOSCommunicator();
        return instance;
    }

    public void startListeningService(StartListenerCallBack callback) {
        listening = true;
        callback.onSuccess();
    }

    public void stopListeningService() {
        listening = false;
    }
}
