/*
 * One encounter entry: an enemy (enemy.tbd id) with its level (-1 = the party's level), its weight
 * in the random pick, and the drop table of that enemy.
 */
package unnamed;

public class ItemSlot {
	public int enemyId, level, weight;
	public ChapterInfo drop;

	public ItemSlot(int enemyId, int level, int weight) {
		this.enemyId = enemyId;
		this.level = level;
		this.weight = weight;
		drop = GameCanvas.findDropTable(enemyId);
	}

	public void setLevel(int level) {
		this.level = level;
	}
}
