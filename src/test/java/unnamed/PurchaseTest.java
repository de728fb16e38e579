package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * J32 the 锦囊 menu (state 30), J33 purchases (state 31), J34 the licence (autoBattleOn, script
 * ops 110/111). The billing stand-in answers unpaid; only these tests set it to paid, by
 * reflection on its private field.
 */
public class PurchaseTest {
	@BeforeClass
	public static void field() throws Exception {
		Play.newGame();
		Play.press(Play.RSOFT); // the notice of 1.s takes the first R-soft
		Play.idle(5000);
	}

	@After
	public void unpaid() throws Exception {
		paid(false);
	}

	static void paid(boolean on) throws Exception {
		Field f = PaymentManager.class.getDeclaredField("paid");
		f.setAccessible(true);
		f.setBoolean(null, on);
	}

	/** Runs t_paid.s (op 110: the offer to open the whole story, then op 111) to its end. */
	static void storyOffer() throws Exception {
		PlayerData.setVar("lastvalue", -1);
		Play.game.setScript("t_paid");
		for (int i = 0; i < 100 && PlayerData.getVar("lastvalue") == -1; i++)
			Play.sleep(20);
		Play.idle(2000);
	}

	static void licence() throws Exception {
		paid(true);
		storyOffer();
		paid(false);
	}

	@Test
	public void unpaidStoryOfferLeavesTheGameLocked() throws Exception {
		storyOffer();
		assertFalse(GameCanvas.autoBattleOn);
		assertEquals(0, PlayerData.getVar("lastvalue"));
		assertEquals(5, GameCanvas.gameState); // back in the field, the script ran on
		Play.press(Play.RSOFT);
		assertEquals(5, GameCanvas.gameState); // no 锦囊 menu
	}

	@Test
	public void paidStoryOfferOpensTheLicenceAndSavesIt() throws Exception {
		paid(true);
		storyOffer();
		assertTrue(GameCanvas.autoBattleOn);
		assertEquals(1, PlayerData.getVar("lastvalue"));
		assertEquals(5, GameCanvas.gameState);
		RecordStore rs = RecordStore.openRecordStore("JianHunSet", false);
		byte[] set = rs.getRecord(1); // volume, purchaseCount, autoBattleOn ...
		rs.closeRecordStore();
		assertEquals(1, set[5]);
	}

	@Test
	public void jinnangMenuOpensTheCarriedShop() throws Exception {
		licence();
		Play.press(Play.RSOFT);
		assertEquals(30, GameCanvas.gameState);
		assertEquals(3, Play.game.mainMenu.getItemCount()); // 仙丹 only at difficulty 2
		Play.press(Play.DOWN, 2);
		Play.press(Play.FIRE); // 进入随身商店
		assertEquals(8, GameCanvas.gameState);
		assertEquals(35, Play.game.battleScene.mode);
		Play.press(Play.RSOFT);
		assertEquals(30, GameCanvas.gameState);
		Play.press(Play.RSOFT);
		assertEquals(5, GameCanvas.gameState);
	}

	@Test
	public void paidSilverAddsGoldAndSpiritStones() throws Exception {
		licence();
		int gold = GameCanvas.camp.gold, stones = Play.game.getBuffCount(101), count = GameCanvas.purchaseCount;
		Play.press(Play.RSOFT);
		paid(true);
		Play.press(Play.FIRE); // 超值兑换银两
		Play.sleep(200);
		assertEquals(30, GameCanvas.gameState);
		assertEquals(count + 1, GameCanvas.purchaseCount);
		assertEquals(gold + 10000 + 2000 * (count + 1), GameCanvas.camp.gold);
		assertEquals(stones + 3, Play.game.getBuffCount(101));
		Play.press(Play.RSOFT);
	}

	@Test
	public void unpaidPurchaseGoesBackToTheMenuUnchanged() throws Exception {
		licence();
		int gold = GameCanvas.camp.gold, stones = Play.game.getBuffCount(101);
		Play.press(Play.RSOFT);
		Play.press(Play.DOWN);
		Play.press(Play.FIRE); // 获取潜能
		Play.sleep(200);
		assertEquals(30, GameCanvas.gameState);
		assertEquals(gold, GameCanvas.camp.gold);
		assertEquals(stones, Play.game.getBuffCount(101));
		Play.press(Play.RSOFT);
		assertEquals(5, GameCanvas.gameState);
	}
}
