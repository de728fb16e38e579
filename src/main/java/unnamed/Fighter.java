/*
 * The runtime 神器 (divine weapon) built from its shenqi.tbd row: the row and its animation
 * (/action/<animationName>.a2 with the row's images), used by the summoned battle unit.
 */
package unnamed;

public class Fighter {
	/** the pet wanders within this many pixels of the player */
	public static int wanderRange = 40;

	public Equipment shenqi;
	public Animation anim;
	/** first of three consecutive skill ids, one per spirit tier */
	public byte firstSkillId;

	public Fighter(Equipment e) {
		shenqi = e;
		firstSkillId = e.firstSkillId;
		String[] paths = new String[e.imageNames.length];
		for (int i = 0; i < paths.length; i++) {
			paths[i] = "/action/" + e.imageNames[i] + ".png";
		}
		anim = Animation.load("/action/" + e.animationName + ".a2", paths);
	}
}
