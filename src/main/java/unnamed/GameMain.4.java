package unnamed;

import com.game5a.client.DoMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameMain extends Canvas implements GameListener, Runnable { 
	public static String GAIN_MSG = "获得：\n", LOST_MSG = "失去：\n", REMOVE_SKILL_MSG = "移除技能：\n";
	public static String GAIN_EXP_MSG = "获得经验：";
	public static String GAIN_SILVER_MSG = "获得银两：";
	public static String LEAVE_TEAM_MSG = "离开队伍";
	public static String[] PAUSE_MENU_ITEMS = {"记录", "读取", "设定", "回主菜单", "退出游戏"};
	public static String[] EQUIP_OPTIONS = {"装备", "取消"};
	public static byte gameState;
	public Animation actionAnimation;
	public Image actionImage;
	public byte previousState;
	int stateTimer;
	public static Pet pet;
	private byte cursorRow;
	private byte cursorColumn;
	private byte lastState;
	int scrollOffset;
	int viewOffsetX;
	int viewOffsetY;
	public static HeroDef[] itemDefs;
	public static SkillDef[] skillDefs;
	public static StatBonus[] statBonuses;
	public static NpcSpec[] npcTable;
	public static MapDef[] mapDefs;
	public Hero player;
	public static Camp camp;
	public static Vector effects = new Vector<>();
	public static Vector actionQueue = new Vector<>();
	public static Vector heroes = new Vector<>();
	int timer;
	private Image backgroundImage;
	public int optionIndex;
	public int pageStart;
	public int pageCount;
	public boolean actionDone;
	int panelX;
	int panelY;
	int panelWidth;
	int panelHeight;
	public int textWidth;
	Vector pendingMessages = new Vector<>();
	Vector pendingSenders = new Vector<>();
	public int lineCount;
	ListView currentText;
	String currentSpeaker;
	public boolean shining;
	public int fadeAlpha;
	public int screenWidth;
	public int screenHeight;
	Image shineImage;
	public static int purchaseCount = 0;
	public static boolean autoBattleOn;
	public static boolean hideEffects;
	public static boolean battleWon;
	public static boolean hasGodWeapon;
	MusicPlayer midiPlayer;
	String currentMidi;
	int gameTimer;
	public static String PNG_EXT = ".png";
	public static String PIC_DIR = "/pic/";
	public static String ACTION_DIR = "/action/";
	public SceneManager menuPanel;
	byte difficultyLevel;

	public void loadStage(int stageId) {
		NpcSpec npc = npcTable[stageId];
		actionAnimation = loadAnimation(ACTION_DIR, npc.animationName, npc.imageNames);//准备动作动画
		actionImage = ErrorLogger.loadImage(ACTION_DIR + "s" + (stageId + 1) + PNG_EXT);
		
		if (gameState != 21)
			previousState = gameState;
		actionDone = false;
		gameState = 21;
		pauseScript();
	}
	
	public void notifyEffects(int type, int strength) {
		if (effects.isEmpty())
			return;

		for (int i = 0; i < effects.size(); i++) {
			EnemyUnit unit = (EnemyUnit)effects.elementAt(i);
			if (unit.effect.type == type) {
				unit.setLevel(strength);
				unit.refresh();
			}
		}
	}

	public void setHeroItem(int heroIndex, int itemId) {
		Hero hero = (Hero)heroes.elementAt(heroIndex);
		hero.def = itemDefs[itemId];
		hero.partIds[0] = hero.def.headId;
		hero.partIds[1] = hero.def.bodyId;
		hero.partIds[2] = 7;
		hero.partIds[3] = 5;
		hero.partIds[4] = 6;
		hero.defId = hero.def.id;
		hero.loadParts(); hero.refreshSprite();
	}

	public void refreshHero(int heroIndex) {
		Hero.select(heroIndex);
	}
	
	public void initScreen(int w, int h) {
		shining = true;
		fadeAlpha = 0;
		this.screenWidth = w;
		this.screenHeight = h;
		shineImage = ErrorLogger.loadImage(PIC_DIR + "screenshine" + PNG_EXT);
	}
	
	public void addDialogue(String speakerName, String text) {
		// round the text width down to a whole number of characters
		if ((this.textWidth = 220) % Dialog.gameFont.charWidth() != 0)
			this.textWidth = this.textWidth / Dialog.gameFont.charWidth() * Dialog.gameFont.charWidth();
		
		if (currentText == null) {
			currentText = new ListView(text, textWidth, Dialog.gameFont, TEXT_STYLE, null);
			currentSpeaker = speakerName;
		} else {
			ListView pending = new ListView(text, textWidth, Dialog.gameFont, TEXT_STYLE, null);
			pendingMessages.addElement(pending);
			pendingSenders.addElement(speakerName);
		}
		
		this.lineCount = Dialog.gameFont.charWidth();
		refreshDialogue();
		SceneManager.battleWon = true;
	}
	
	public void resetHeroes(boolean enable) {
		for (int i = 1; i < heroes.size(); ++i) {
			Hero hero = (Hero)heroes.elementAt(i);
			hero.hidden = !enable;
			hero.moveStep = 0;
			hero.setAction((byte)0);
			actionQueue.removeAllElements();
			hero.tileX = player.tileX;
			hero.tileY = player.tileY - i;
		}
		if (pet != null)
			pet.hidden = !enable;
	}
	
	public static final int[] PROMPT_GRADIENT = {-1049089, -1049089, -1049089, -1573633, -2622209, -3998721, -5441281, -6950145, -8394758, -10364945, -12532512, -14438449, -15622725, -15622725, -15622725};
	public static final ColorStyle TEXT_STYLE = new ColorStyle(16777215, 0, (byte)2);
	
	public void addGold(int amount) {
		camp.gold += amount;
	}
	
	public void applyStatBonus(int heroIndex, int index, boolean showMessage) {
		Hero hero = (Hero)heroes.elementAt(heroIndex);
		hero.applyBonus(index);
		hero.updateStats();
		if (showMessage) {
			showMessage(hero.def.name + "\n" + describeStatBonus(index), (byte)0, (byte)2, false);
			pauseScript();
		}
	}

	public String describeStatBonus(int index) {
		String text = "";
		StatBonus bonus = statBonuses[index];
		if (bonus.maxHp > 0)
			text = text + "生命上限<c=06c81d,3c1500,1> + " + bonus.maxHp + "</c>\n";
		else if (bonus.maxHp < 0)
			text = text + "生命上限<c=06c81d,3c1500,1> - " + (-bonus.maxHp) + "</c>\n";
		if (bonus.maxMp > 0)
			text = text + "真气上限<c=06c81d,3c1500,1> + " + bonus.maxMp + "</c>\n";
		else if (bonus.maxMp < 0)
			text = text + "真气上限<c=06c81d,3c1500,1> - " + (-bonus.maxMp) + "</c>\n";
		if (bonus.attack > 0)
			text = text + "攻击上限<c=06c81d,3c1500,1> + " + bonus.attack + "</c>\n";
		else if (bonus.attack < 0)
			text = text + "攻击上限<c=06c81d,3c1500,1> - " + (-bonus.attack) + "</c>\n";
		if (bonus.defense > 0)
			text = text + "防御上限<c=06c81d,3c1500,1> + " + bonus.defense + "</c>\n";
		else if (bonus.defense < 0)
			text = text + "防御上限<c=06c81d,3c1500,1> - " + (-bonus.defense) + "</c>\n";
		if (bonus.critical > 0)
			text = text + "暴击上限<c=06c81d,3c1500,1> + " + bonus.critical + "</c>\n";
		else if (bonus.critical < 0)
			text = text + "暴击上限<c=06c81d,3c1500,1> - " + (-bonus.critical) + "</c>\n";
		if (bonus.dodge > 0)
			text = text + "闪避上限<c=06c81d,3c1500,1> + " + bonus.dodge + "</c>\n";
		else if (bonus.dodge < 0)
			text = text + "闪避上限<c=06c81d,3c1500,1> - " + (-bonus.dodge) + "</c>\n";
		// drop the trailing line break
		return text.substring(0, text.length() - 1);
	}

	public void playMusicTrack(String musicName) {
		playMidi(musicName, true);
	}

	public void playMidi(String musicName, boolean reverb) {
		currentMidi = musicName;
		if (gameTimer > 0) {
			String file = "/mid/" + musicName + ".mid";
			if (midiPlayer == null) {
				midiPlayer = new MusicPlayer(file, "audio/midi", reverb);
			} else if (midiPlayer.path.compareTo(file) != 0) {
				midiPlayer.load(file, "audio/midi", reverb);
			}
			midiPlayer.setVolume(gameTimer);
			midiPlayer.play();
		}
	}

	public void resumeMusic() {
		if (currentMidi != null)
			playMusicTrack(currentMidi);
	}

	public void stopMusic() {
		if (midiPlayer != null) {
			midiPlayer.close();
			midiPlayer = null;
		}
	}

	public void loadSettings() {
		RecordStore rs = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		try {
			rs = RecordStore.openRecordStore("JianHunSet", true);
			if (rs.getNumRecords() > 0) {
				byte[] data = rs.getRecord(1);
				bais = new ByteArrayInputStream(data);
				dis = new DataInputStream(bais);
				gameTimer = dis.readByte();
				purchaseCount = dis.readInt();
				autoBattleOn = dis.readBoolean();
				hideEffects = dis.readBoolean();
				hasGodWeapon = dis.readBoolean();
				difficultyLevel = dis.readByte();
				dis.close();
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		} finally {
			try {
				if (dis != null)
					dis.close();
				if (bais != null)
					bais.close();
				if (rs != null)
					rs.closeRecordStore();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void saveSettings() {
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try {
			RecordStore rs = RecordStore.openRecordStore("JianHunSet", true);
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			dos.writeByte(gameTimer);
			dos.writeInt(purchaseCount);
			dos.writeBoolean(autoBattleOn);
			dos.writeBoolean(hideEffects);
			dos.writeBoolean(hasGodWeapon);
			dos.writeByte(difficultyLevel);
			dos.flush();
			baos.flush();
			byte[] data = baos.toByteArray();
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			ErrorLogger.log(e);
		} finally {
			try {
				if (dos != null)
					dos.close();
				if (baos != null)
					baos.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private void paintMusicPrompt(Graphics g) {
		if (backgroundImage != null) {
			ErrorLogger.drawImage(g, backgroundImage, 0, 0, 0);
			ErrorLogger.fillAlphaRect(g, -2013265920, 0, 0, 240, 320);
		}
		
		drawFrame(g, 0, 0, 240, 320, true);
		Dialog.applyClip(g);
		
		String prompt = "是否开启音乐？";
		Dialog.gameFont.drawGradientString(g, prompt, 240 - Dialog.gameFont.stringWidth(prompt) >> 1, 128, PROMPT_GRADIENT, (byte)0);
		Dialog.gameFont.drawString(g, "开启", 10, 320 - Dialog.gameFont.height() - 5, -1, -16776961, (byte)2);
		
		String cancel = "关闭";
		Dialog.gameFont.drawString(g, cancel, 240 - Dialog.gameFont.stringWidth(cancel) - 10, 320 - Dialog.gameFont.height() - 5, -1, -16776961, (byte)2);
	}
	
	public static String noText = "否";
	private String payChannelCode = "YOUR_CHANNEL_CODE";
	private String payAppCode = "YOUR_APP_CODE";
    private String productCode;
    private int productPrice;
    boolean purchasing;

	byte selectedProduct;
    String productDescription;
    byte stateBeforePurchase;
    int menuSelection;
    
	public void setPurchaseOption(byte productType) {
		selectedProduct = productType;
		menuSelection = 0;
		
		switch (selectedProduct) {
		case 0: { // 开启全部剧情:
			productCode = "01";
			productPrice = 40; 
			productDescription = "●开启全部剧情！\n●不要被人看扁，拔起宝剑，得无上神器，学绝世武功，与美人双宿双飞，再回中原一雪前耻，扬名立万。\n成功开启后，重新开始游戏此功能不再要求付费。仅需" + productPrice / 10 + "元。";
			break;
		}
		case 1: {//银两:
			productCode = "02";
			productPrice = 20; 
			int totalCoins = 10000 + 2000 * (purchaseCount + 1);	
			productDescription = "●获取10000两银两，并附赠“当前购买次数×2000”数额银两。\n●本次可获得"
								 + totalCoins + "两。赠送10个潜能！赠送灵石3个!\n重新开始游戏，将累计购买次数。仅需" + productPrice / 10 + "元。";
			break;
		}
		case 2: {//礼包:
			productCode = "03";
			productPrice = 20;
			productDescription = "●打开潜能礼包，立即获得50潜能！3000两银两。赠送灵石3个!仅需" + productPrice / 10 + "元。";
			break;
		}
		
		case 5: {// 无限飞行:
			productCode = "04"; 
			productPrice = 20; 
			productDescription = "●开启无限飞行！\n●并附赠5000两银两！赠送灵石3个!\n●骑神器、闯武林、五种神器任你驾驭、更有可爱剑灵相伴左右。\n成功开启后，重新开始游戏此功能不再要求付费。仅需" + productPrice / 10 + "元。";
			break;
		}
		case 3: {// 复活:
			productCode = "05";
			productPrice = 20; 
			productDescription = "●全员阵亡！\n●赠送所有角色连升两级！\n●再附赠3000两银两，10潜能！赠送灵石3个!\n英雄死于小人之手，万分惋惜！不过为时未晚，全员立刻原地复活！仅需" + productPrice / 10 + "元。";
			break;
		}
		case 4: {// 敌方全灭:
			productCode = "06"; 
			productPrice = 20; 
			productDescription = "●敌方全灭！！\n●赠送所有角色连升两级！\n●再附赠3000两银两，10潜能！赠送灵石3个!仅需" + productPrice / 10 + "元。";
			break;
		}
		}
		
		purchasing = false;
		stateBeforePurchase = gameState;
		gameState = 31;
	}

	public void confirmPurchase() {
		if (!purchasing) {
			purchasing = true;
			if (!PaymentManager.pay(DoMidlet.instance, GameMain.this,
					productDescription, payChannelCode, payAppCode, productCode, "01", productPrice)) {
				gameState = stateBeforePurchase;
				if (selectedProduct == 3) {
					if (stateBeforePurchase == 20) {
						menuPanel.loseBattle();
						stopScript();
						releaseResources();
						loadImages();
					}
				} else if (selectedProduct == 0)
					returnToMenu(false);
				resumeMusic();
			}else{
				gameState = stateBeforePurchase;
				grantPurchaseReward();
				resumeMusic();
			} 
		}
	}

	public void grantPurchaseReward() {
		switch (selectedProduct) {
		case 0: // 开启全部剧情
			returnToMenu(true);
			break;
		case 1: {// 买银两
			purchaseCount++;
			addCurrency((10000 + 2000 * purchaseCount));
			removeCurrency(10);
			addBuffCount(101,3);
			saveSettings();
			PaymentManager.report(productCode, 0);
			break; 
		}
		case 2: {// 礼包:
			removeCurrency(50);
			addBuffCount(101,3);
			addCurrency(3000);
			PaymentManager.report(productCode, 0);
			break; 
		}
		case 3: {// 原地复活:
			battleWon = true;
			addBuffCount(101,3);
			addCurrency(3000);
			removeCurrency(10);
			saveSettings();
			menuPanel.reviveParty();
			PaymentManager.report(productCode, 0);
			break;
		}
		case 4: {// 敌方全灭
			addBuffCount(101,3);
			menuPanel.killAllEnemies();
			addCurrency(3000);
			removeCurrency(10);
			menuPanel.escaped = true;
			for(int i =0 ;i<heroes.size();i++){
				Hero p = (Hero) heroes.elementAt(i);
				p.changeLevel(p.currentLevel+2);
				p.refreshStats();
			}
			if(Hero.selected!=null){
				int level=Hero.selected.level+2;
				Hero.selected.setLevel(level);
			}
		    PaymentManager.report(productCode, 0);				
			break;
		}
		case 5: {// 无限飞行
			hasGodWeapon = true;
			addCurrency(5000);
			addBuffCount(101,3);
			saveSettings();
			break; 
		}
		}
	}

	public void returnToMenu(boolean enableAI) {
		autoBattleOn = enableAI;
		saveSettings();
		lastState = 31;
		gameState = 5;
		resumeScript();
	}
}
