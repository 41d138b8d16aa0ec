/**
 * Declares per-Actor operations for resetting, handling an Animation, storing objects, readiness
 * and tick checks, lookup and selection.
 */
public interface Listener 
{
	public void reset(Actor actor);
	public void handle(Actor actor, Animation animation);
	public void store(Actor actor, Object obj);
	public boolean isReady(Actor actor);
	public boolean keepTicking(Actor actor);
	public boolean contains(Actor actor, int kind, int rule);
	public void select(Actor actor, int value);
}
