interface MessageSink {
    void handleMessage(Message msg);
    void handleBatch(Message[] messages);
}
