/**
 * Callbacks a dialog uses to report messages, a result and closing.
 */
interface DialogListener
{

    void onMessage(String message);

    void onResult(WextMessage result);

    void onClose(int why, String result);
}
