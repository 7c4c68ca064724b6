/**
 * Marker subtype of MessageSender; it declares no members of its own.
 */
interface MessageSink extends MessageSender {
}
