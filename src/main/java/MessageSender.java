/**
 * Accepts outgoing Wext messages either one at a time or as a batch.
 */
interface MessageSender
{
	void handleMessage(WextMessage msg);

	void handleBatch(WextMessage[] msgs);
}
