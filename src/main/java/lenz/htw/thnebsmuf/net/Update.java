package lenz.htw.thnebsmuf.net;

/**
 * Plain data holder. NetworkClient reuses one instance, so its fields change on every pull.
 */
public class Update {
	
	/** The ID (0 - 2) of the player that made the update */
	public int player;
	/** The ID (0 - 2) of the bot that was updated */
	public int bot;
	/** The new x position of the updated bot */
	public int x;
	/** The new y position of the updated bot */
	public int y;
	
	public Update() {
		
	}
	
	public Update(int player, int bot, int x, int y) {
		this.player = player;
		this.bot = bot;
		this.x = x;
		this.y = y;
	}
}
