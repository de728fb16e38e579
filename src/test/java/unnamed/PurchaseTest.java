package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * J32 the 锦囊 menu (state 30), J33 purchases (state 31), J34 the licence (autoBattleOn, script
 * ops 110/111), offered by the elder once his task is done. The billing stand-in answers unpaid;
 * only these tests set it to paid, by reflection on its private field. One game, in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {
	@BeforeClass
	public static void field() throws Exception {
		Play.newGame();
		Play.press(Play.RSOFT); // the notice of 1.s takes the first R-soft
		Play.idle(5000);
		Play.walk(Play.LEFT, 160);
		Play.walk(Play.UP, 180); // just under the elder (160,160)
		Play.press(Play.FIRE);
		Play.idle(8000);
		Play.press(Play.FIRE); // 愿意
		Play.waitState(12, 3000);
		Play.press(Play.FIRE); // 接受任务
		Play.idle(8000);
		PlayerData.setVar("bandit", 1); // bandit.s sets it after the won battle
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

	/** Talks to the elder, whose task is done: elder.s checks the licence (op 111) and, while it is locked, offers 开启全部剧情 (op 110). */
	static void storyOffer() throws Exception {
		Play.press(Play.FIRE);
		Play.idle(15000);
	}

	@Test
	public void a_unpaidStoryOfferLeavesTheGameLocked() throws Exception {
		storyOffer();
		assertEquals(2, Play.game.getTaskState(0)); // the free part: the task's reward
		assertTrue(Play.game.purchasing); // the offer went to PaymentManager.pay
		assertFalse(GameCanvas.autoBattleOn);
		assertEquals(0, PlayerData.getVar("lastvalue"));
		assertEquals(5, GameCanvas.gameState); // back in the field, the script ran on
		Play.press(Play.RSOFT);
		assertEquals(5, GameCanvas.gameState); // no 锦囊 menu
	}

	@Test
	public void b_paidStoryOfferOpensTheLicenceAndSavesIt() throws Exception {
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
		Play.press(Play.RSOFT);
		assertEquals(30, GameCanvas.gameState);
		assertEquals(3, Play.game.mainMenu.getItemCount()); // 仙丹 only at difficulty 2
		Play.press(Play.DOWN, 2);
		Play.press(Play.FIRE); // 进入随身商店
		assertEquals(8, GameCanvas.gameState);
		assertEquals(35, Play.game.characterPanel.mode);
		Play.press(Play.RSOFT);
		assertEquals(30, GameCanvas.gameState);
		Play.press(Play.RSOFT);
		assertEquals(5, GameCanvas.gameState);
	}

	@Test
	public void paidSilverAddsGoldAndSpiritStones() throws Exception {
		int gold = GameCanvas.camp.gold, stones = Play.game.getItemCount(101), count = GameCanvas.purchaseCount;
		Play.press(Play.RSOFT);
		paid(true);
		Play.press(Play.FIRE); // 超值兑换银两
		Play.sleep(200);
		assertEquals(30, GameCanvas.gameState);
		assertEquals(count + 1, GameCanvas.purchaseCount);
		assertEquals(gold + 10000 + 2000 * (count + 1), GameCanvas.camp.gold);
		assertEquals(stones + 3, Play.game.getItemCount(101));
		Play.press(Play.RSOFT);
	}

	@Test
	public void unpaidPurchaseGoesBackToTheMenuUnchanged() throws Exception {
		int gold = GameCanvas.camp.gold, stones = Play.game.getItemCount(101);
		Play.press(Play.RSOFT);
		Play.press(Play.DOWN);
		Play.press(Play.FIRE); // 获取潜能
		Play.sleep(200);
		assertEquals(30, GameCanvas.gameState);
		assertEquals(gold, GameCanvas.camp.gold);
		assertEquals(stones, Play.game.getItemCount(101));
		Play.press(Play.RSOFT);
		assertEquals(5, GameCanvas.gameState);
	}
}
