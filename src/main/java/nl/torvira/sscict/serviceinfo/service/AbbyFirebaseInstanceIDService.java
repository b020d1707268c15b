/*
 * Reacts to each new Firebase messaging token by subscribing to the "global" topic and passing the
 * token to the FilterStore singleton, which is obtained with this service as its context.
 */
package nl.torvira.sscict.serviceinfo.service;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import nl.torvira.sscict.serviceinfo.data.FilterStore;

public class AbbyFirebaseInstanceIDService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        FirebaseMessaging.getInstance().subscribeToTopic("global");
        FilterStore.getInstance(this).setPushToken(token);
    }

}
