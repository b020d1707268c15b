/*
 * After its one-second delay, re-sends a BLOCKED array request by calling requestJsonArray with
 * the saved parameters, so the request passes through the gate again and can pick up a new token.
 */
package nl.torvira.sscict.serviceinfo.api;

class ArrayRetryRunnable implements Runnable
{
  final ArrayErrorListener errorListener;

  ArrayRetryRunnable(ArrayErrorListener errorListener)
  {
    this.errorListener = errorListener;
  }

  @Override
  public void run()
  {
    errorListener.gateCallback.apiConnector.requestJsonArray(
        errorListener.gateCallback.method,
        errorListener.gateCallback.path,
        errorListener.gateCallback.body,
        errorListener.gateCallback.callback,
        errorListener.gateCallback.retry);
  }
}
