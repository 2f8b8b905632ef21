/** What Game.triggerEvent hands to each active actor's handleEvent. */
public final class Event {
	/**
	 * Only 126, the rage attack, is acted on by Actor.handleEvent.
	 */
	public final byte id;

	public Event(byte id) {
		this.id = id;
	}
}
