/** A monster: Actor's walk toward the hero and pause, plus the blow of its swing. */
public final class Monster extends Actor {
	public void updateMotion() {
		if (isActionFrame() && isHitFrame() && heroInReach()) {
			Game.hero.attack(this);
		}
		super.updateMotion();
	}

	/** The big monster (type 3) knocks the hero down. */
	public int getHitType() {
		return props[0] == 3 ? 2 : 0;
	}
}
