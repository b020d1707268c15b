/*
 * Re-issues the saved object request through requestJsonObject with its original method, base URL,
 * path, body, callback and retry flag. The key is still in pendingRequests, so a second BLOCKED
 * result goes to the error path instead of retrying again.
 */
package nl.torvira.sscict.serviceinfo.api;

class RetryRunnable implements Runnable
{
  final RetryGateCallback gateCallback;

  RetryRunnable(RetryGateCallback gateCallback)
  {
    this.gateCallback = gateCallback;
  }

  @Override
  public void run()
  {
    gateCallback.errorListener.gateCallback.apiConnector.requestJsonObject(
        gateCallback.errorListener.gateCallback.method,
        gateCallback.errorListener.gateCallback.baseUrl,
        gateCallback.errorListener.gateCallback.path,
        gateCallback.errorListener.gateCallback.body,
        gateCallback.errorListener.gateCallback.callback,
        gateCallback.errorListener.gateCallback.retry);
  }
}
