/*
 * Waits for the gate on a BLOCKED object request, then ignores the token, state and message it
 * receives. It schedules RetryRunnable one second later on a Handler for the current thread's
 * looper.
 */
package nl.torvira.sscict.serviceinfo.api;

import android.os.Handler;

class RetryGateCallback implements RegistrationService.GateCallback {
  final ObjectErrorListener errorListener;

  RetryGateCallback(ObjectErrorListener errorListener) {
    this.errorListener = errorListener;
  }

  @Override
  public void onGateResult(
      String token, RegistrationService.AccessState accessState, String message) {
    new Handler().postDelayed(new RetryRunnable(this), 1000);
  }
}
