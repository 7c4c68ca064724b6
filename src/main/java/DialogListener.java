/**
 * Callbacks SocketClient uses to report a closed connection, a received message and progress.
 */
interface DialogListener
{

    void onDisconnected(String reason);

    void onMessage(WextMessage message);

    void onProgress(int percent, String status);
}
