/**
 * Receives progress updates with text, and received Wext messages.
 */
interface ResultListener {
  public void onProgress(int progress, String text);
  public void onMessage(WextMessage msg);
}
