package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** J26 the shop (CharacterPanel modes 35 → 36/37 → 38/39), opened by talking to 商人 (shop.s, op 109). */
public class ShopTest {
	static ItemTemplate sword; // 铁剑, price 100, first in shop category 0

	@BeforeClass
	public static void toTheMerchant() throws Exception {
		Play.newGame();
		Play.press(Play.RSOFT); // the notice of 1.s takes the first R-soft
		Play.idle(5000);
		Play.game.keyPressed(Play.UP);
		for (int i = 0; i < 300 && Play.game.player.posY > 200; i++)
			Play.sleep(10);
		Play.game.keyReleased(Play.UP);
		Play.game.keyPressed(Play.RIGHT);
		for (int i = 0; i < 300 && Play.game.player.posX < 320; i++)
			Play.sleep(10);
		Play.game.keyReleased(Play.RIGHT);
		Player merchant = null;
		for (int i = 0; i < GameCanvas.visibleEntities.size(); i++) {
			Object e = GameCanvas.visibleEntities.elementAt(i);
			if (e instanceof Player && "shop".equals(((Player) e).scriptName))
				merchant = (Player) e;
		}
		Play.game.keyPressed(Play.UP);
		for (int i = 0; i < 300 && !Play.game.player.canTarget(merchant); i++)
			Play.sleep(10);
		Play.game.keyReleased(Play.UP);
		Play.sleep(100);
		sword = GameCanvas.equipDefs[0];
	}

	/** Talks to the merchant: portrait line, then the shop (state 8, mode 35). */
	static CharacterPanel open() throws Exception {
		Play.press(Play.FIRE);
		for (int i = 0; i < 10 && GameCanvas.gameState != 8; i++)
			Play.press(Play.FIRE);
		assertEquals(8, GameCanvas.gameState);
		assertEquals(35, Play.game.characterPanel.mode);
		return Play.game.characterPanel;
	}

	/** Backs out with R-soft until the field (state 5). */
	static void close() throws Exception {
		for (int i = 0; i < 4 && GameCanvas.gameState != 5; i++)
			Play.press(Play.RSOFT);
		assertEquals(5, GameCanvas.gameState);
	}

	/** A message box (state 9) is up over the panel; OK closes it. */
	static void message(CharacterPanel shop, int mode) throws Exception {
		assertEquals(9, GameCanvas.gameState);
		Play.press(Play.FIRE);
		assertEquals(8, GameCanvas.gameState);
		assertEquals(mode, shop.mode);
	}

	@Test
	public void buyThenSellAtTheMerchant() throws Exception {
		GameCanvas.camp.gold = 1000;
		CharacterPanel shop = open();
		Play.press(Play.FIRE); // 购买: the list (36)
		Play.press(Play.FIRE); // 铁剑: quantity 1 (38)
		Play.press(Play.FIRE); // 100 * 01 = 100
		message(shop, 36); // 购买成功
		assertEquals(900, GameCanvas.camp.gold);
		assertEquals(1, GameCanvas.camp.countEquip(sword));
		Play.press(Play.RSOFT); // 35
		Play.press(Play.RIGHT); // 出售
		Play.press(Play.FIRE); // the bag (37)
		Play.press(Play.FIRE); // 铁剑 (39)
		Play.press(Play.FIRE); // sold for a tenth: 10 * 01 = 10
		message(shop, 35); // 出售成功; the bag is empty again
		assertEquals(910, GameCanvas.camp.gold);
		assertEquals(0, GameCanvas.camp.countEquip(sword));
		Play.press(Play.LEFT); // back to 购买
		close();
	}

	@Test
	public void buyingWithoutEnoughMoneyAddsNothing() throws Exception {
		GameCanvas.camp.gold = 50;
		CharacterPanel shop = open();
		Play.press(Play.FIRE);
		Play.press(Play.FIRE);
		Play.press(Play.FIRE);
		message(shop, 38); // 金钱不足
		assertEquals(50, GameCanvas.camp.gold);
		assertEquals(0, GameCanvas.camp.countEquip(sword));
		close();
	}

	@Test
	public void sellingWithAnEmptyBagShowsAMessage() throws Exception {
		CharacterPanel shop = open();
		Play.press(Play.RIGHT);
		Play.press(Play.FIRE);
		message(shop, 35); // 没有物品可以出售
		Play.press(Play.LEFT);
		close();
	}

	@Test
	public void theCarryLimitOf99StopsBuying() throws Exception {
		GameCanvas.camp.gold = 1000;
		GameCanvas.camp.addEquip(sword, 99);
		CharacterPanel shop = open();
		Play.press(Play.FIRE);
		Play.press(Play.FIRE);
		message(shop, 36); // 你无法携带更多
		assertEquals(1000, GameCanvas.camp.gold);
		assertEquals(99, GameCanvas.camp.countEquip(sword));
		GameCanvas.camp.addEquip(sword, -99);
		close();
	}
}
