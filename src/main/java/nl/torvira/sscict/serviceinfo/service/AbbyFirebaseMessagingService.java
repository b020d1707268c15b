/*
 * Forwards each incoming Firebase message as a RemoteMessageFilterBroadcast intent.
 */
package nl.torvira.sscict.serviceinfo.service;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class AbbyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Intent intent = new Intent("RemoteMessageFilterBroadcast");
        // RemoteMessage is Parcelable, so the whole message travels as this extra, and receivers
        // read it back under RemoteMessageKey.
        intent.putExtra("RemoteMessageKey", remoteMessage);
        sendBroadcast(intent);
    }
}
