/**
 * Callback for receive status text, percent progress and each received message.
 */
interface ReceiveListener
{
	public void onStatus(String aStatus);

	public void onProgress(int percent, String operation);	

	public void onMessage(WextMessage aMessage);
}
