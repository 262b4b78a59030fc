/*
 * Converts reverse-geocoding results from FetchAddressIntentService into a LocationObject and
 * passes it to the given Handler as an ADDRESS_MESSAGE. The same Handler runs onReceiveResult and
 * receives the message, so both run on that Handler's thread.
 */
package com.tordetor.globalcast;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;

public class AddressResultReceiver extends ResultReceiver {

    private final Handler handler;

    public AddressResultReceiver(Handler handler) {
        super(handler);
        this.handler = handler;
    }

    // Send the result of the background Geocoding task to a handler on the main thread.
    @Override
    protected void onReceiveResult (int resultCode, Bundle resultData) {
        Message message = Message.obtain(handler, TitleView.ADDRESS_MESSAGE);
        if (resultCode == FetchAddressIntentService.SUCCESS_RESULT && resultData != null) {
            LocationObject locationObject = new LocationObject();
            locationObject.town = resultData.getString(FetchAddressIntentService.RESULT_TOWN);
            locationObject.stateCode = resultData.getString(FetchAddressIntentService.RESULT_STATE);
            locationObject.country = resultData.getString(FetchAddressIntentService.RESULT_COUNTRY);
            locationObject.latitude = resultData.getFloat(FetchAddressIntentService.RESULT_LATITUDE);
            locationObject.longitude = resultData.getFloat(FetchAddressIntentService.RESULT_LONGITUDE);
            message.obj = locationObject;
        }
        else {
            // A null obj is the only failure signal, reached on a failure code or a missing
            // bundle, so the handler must check obj before using it.
            message.obj = null;
        }
        handler.sendMessage(message);
    }

}
