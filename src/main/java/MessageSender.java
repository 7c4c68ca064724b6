interface MessageSender
{
	void send(WextMessage msg);

	void sendAll(WextMessage[] msgs);
}
