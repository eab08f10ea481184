/*
 * Models one combatant on the battle screen and runs its part of a turn. takeTurn lets a frozen
 * unit skip acting, swaps sides for a confused one, calls act, then ticks burn damage and status
 * counters. act asks the subclass for an action and hands it to an attack, skill, item, shop or
 * special move. Each of these stores a signed hp change in the victim's lastDamage, and an
 * animation loop then applies that change in slices on hit frames, queueing floating numbers in a
 * small ring buffer that draw renders and drains. Stats live in three layers: base values from
 * load, working values that resetStats copies from them, and cur values that updateStats and
 * updateShift derive for the turn, while mode bits in GameEngine.flags change hit, damage and
 * escape rules.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Subclasses make the choices through chooseAction, chooseSkill and chooseItem and supply
 * checkDefeated and playAnimation. Instances of Enemy are forced into auto mode in takeTurn and
 * get special treatment under flag 0x40.
 */
public abstract class BattleUnit {//战斗单位

	public String toString() {
		return name;
	}

	/**
	 * Picks the hero row of GameData.heroHitFrames in performGroupAttack, and for heroes above 0
	 * it moves the stop point in approach closer to the victim.
	 */
	public short tier;//梯次
	public short state;

	/**
	 * Returns a positive amount, which callers negate into lastDamage. armorScale must be nonzero
	 * because curDef is divided by it.
	 */
	private int calcDamage(BattleUnit victim, int baseDmg){//计算自身对敌人造成的伤害
		// With mode bit 0x40 set, an enemy's hit exceeds the victim's maxHp and is always lethal.
		// takeDamage ignores hp loss on enemies in the same mode, so the fight runs one way.
		if(  (GameEngine.flags & 0x40) != 0  &&
			 this instanceof Enemy 
		){
			return victim.maxHp+9999;//此模式下怪对英雄造成必杀伤害,英雄对怪无影响
		}
		// Block rate and scaled defence are percentage points taken off the hit. Example: baseDmg
		// 200, curDefRate 10, curDef 60, armorScale 3 gives 200*(100-10-20)/100 = 140.
		int dmg = baseDmg * (100-victim.curDefRate-victim.curDef/victim.armorScale)/100;
		// A result of 0 or less is raised to 1, so a landed hit always does damage.
		if(dmg<=0){
			dmg = 1;
		}
		return dmg;
	}
	public int formationSlot;

	public String name;
	public String description;
	public int baseMaxHp;
	public int hp;
	public int maxHp;
	public int baseMaxMp;
	public int mp;
	public int maxMp;
	public int baseMaxRage;
	public int rage;
	public int maxRage;

	/**
	 * Most stats come in three forms: base (set by load or the copy constructor), working (copied
	 * from base by resetStats) and cur (copied by updateStats). For attack, defence and speed,
	 * updateShift also adds the buff offsets to cur.
	 */
	public int baseMinAtk;
	public int curMinAtk;
	public int minAtk;
	public int baseMaxAtk;
	public int curMaxAtk;
	public int maxAtk;
	public int baseDef;
	public int curDef;
	public int def;
	public int baseDodge;
	public int curDodge;
	public int dodge;
	public int baseCrit;
	public int curCrit;
	public int crit;
	public short baseHitRate;
	public short curHitRate;
	public short hitRate;//命中
	public short baseDefRate;
	public short curDefRate;
	public short defRate;//格挡
	public short armorScale;//防御折算系数,防御值除以此值后计入减伤
	public short baseEvade;
	public short curEvade;
	public short evade;//闪避
	public short baseMoveSpeed;
	public short curMoveSpeed;
	public short moveSpeed;//移动
	public short baseFreezeRes;
	public short curFreezeRes;
	public short freezeRes;
	public short baseIceRes;
	public short curIceRes;//冰
	public short iceRes;
	public short baseStunRes;
	public short curStunRes;//眩
	public short stunRes;
	public short baseBurnRes;
	public short curBurnRes;//烧
	public short burnRes;
	public short baseSlowRes;
	public short curSlowRes;//慢
	public short slowRes;
	public short baseSilenceRes;
	public short curSilenceRes;
	public short silenceRes;
	public short baseConfuseRes;
	public short curConfuseRes;
	public short confuseRes;

	public short baseLevel;
	public short level;
	public int baseSpeed;
	public int curSpeed;
	public int speed;//先攻

	/**
	 * load reads this as an unsigned short, so it falls in 0 to 65535.
	 */
	public int expReward = 0;

	/**
	 * Starts empty rather than null, so code that reads its length works before load runs.
	 */
	public short[] skillIds = new short[0];
	public String iconPath;//资源名字

	/**
	 * Stays -1 until load or the copy constructor sets it.
	 */
	public short camp = -1;//阵营
	public short width;
	public short height;
	/**
	 * Home position. setPosition moves only the sprites, so attacks and shakes return the unit
	 * home by calling setPosition(posX, posY).
	 */
	public short posX = 20;
	public short posY = 20;
	/**
	 * Decides which fixed spot placeForBattle uses and, during confusion, whether attackTarget
	 * flips the sprite.
	 */
	public boolean onLeftSide;

	public String battleCry;//台词
	public short cryWhen;//台词回合,0为攻击前,1为攻击后
	/**
	 * Used as a percentage: the line is shown when MathUtil.nextRandom(99) falls below it.
	 */
	public short cryChance;//台词概率

	public boolean flipped;//是否反向放置

	public Sprite sprite;
	public Sprite effectSprite;//技能、物品等效果动画
	public Sprite auraSprite;//攻击光圈

	public Sprite statusSprite;//状态效果动画
	public int pendingAnim;
	public boolean actionDone;
	public boolean attacking;

	public boolean alive = true;
	/**
	 * statusType 1, 2 and 3 are freeze, burn and confuse, matching the resistances applyStatus
	 * subtracts and the names it prints. statusTurns counts them down in takeTurn.
	 */
	public short statusTurns = 0;
	public short statusType = 0;
	/**
	 * shiftType 1, 2 and 3 are attack, defence and speed buffs from applyBuff. shiftTurns counts
	 * them down in updateShift.
	 */
	public short shiftTurns = 0;
	public short shiftType = 0;
	/**
	 * Offsets that updateShift adds to the working stats while a buff lasts; applyBuff zeroes all
	 * four before setting one.
	 */
	public int maxAtkShift;
	public int minAtkShift;
	public int defShift;
	public int speedShift;

	/**
	 * Signed hp change from the latest hit or effect: negative hurts and positive heals. The
	 * attack and skill loops treat 0 as a miss or no effect.
	 */
	private int lastDamage;
	/**
	 * Set by applySkillHit. useSkill reads it to choose the crit popup and the extra shake.
	 */
	private boolean isCritHit;

	public int[][] popups = new int[8][7];//每条记录格式为{offsetX, offsetY, -, -, 剩余步数, 数值, 类型}
	/**
	 * Shared by every unit and only ever incremented here.
	 */
	public static int popupCount = 0;	
	/**
	 * Per-frame movement of a popup, indexed by how many steps it has used. Every step after the
	 * first lifts it 12 pixels.
	 */
	public static final int[][] popupOffsets = {
		{0, 0},
		{0, -12},
		{0, -12},
		{0, -12},
		{0, -12},
		{0, -12},
		{0, -12},
		{0, -12}};
	/**
	 * Frames a popup lives, equal to the offset table length (8).
	 */
	public static final int popupStepCount = popupOffsets.length;
	/**
	 * head == tail means the queue is empty, so at most 7 of the 8 slots hold live popups at once.
	 */
	public int popupHead;//对应popups,环形队列的头尾指针
	public int popupTail;

	/**
	 * During a confused turn takeTurn swaps these two, so every method that reads them aims at the
	 * unit's own side.
	 */
	public GameBoard allies;
	public GameBoard enemies;
	public String failReason;
	/**
	 * Actual mp change from the last addMp after clamping. useItemAction uses it for the mp popup.
	 */
	int lastMpChange;
	private boolean turnedAround = false;

	/**
	 * Queues a floating number: type 0 or 1 shows a plus sign, 2 a minus, 3 the crit text, 4 the
	 * dodge text. The value's sign is dropped when it is drawn.
	 */
	private void addPopup(int value, int type) {
		popupCount++;

		popups[popupTail][0] = 0;
		// Starts half the unit's height above its sprite's anchor.
		popups[popupTail][1] = -height/2;
		popups[popupTail][4] = popupStepCount;
		popups[popupTail][5] = value;
		popups[popupTail][6] = type;

		popupTail++;
		popupTail %= 8;

		// When the tail catches up with the head the oldest entry is overwritten, so the head
		// moves past it.
		if(popupTail==popupHead) {
			popupHead++;
			popupHead %= 8;
		}
		// With a null Graphics, drawPopup returns before it decrements any counter, so this call
		// changes no entry.
		this.drawPopups(null);
	}

	/**
	 * Walks the live slots from head to tail and wraps past index 7 when the tail is behind the
	 * head.
	 */
	private void drawPopups(Graphics g) {
		if(popupHead==popupTail) return;//空队列
		if(popupHead<popupTail) {
			for(int i = popupHead; i < popupTail; i++) {
				this.drawPopup(g, i);
			}
		}else {
			for(int i = popupHead; i < 8; i++) {
				this.drawPopup(g, i);
			}
			for(int i = 0; i < popupTail; i++) {
				this.drawPopup(g, i);
			}
		}
	}


	/**
	 * Draws one entry, then uses up one of its steps. A unit whose sprite is hidden or inactive
	 * neither draws nor ages its popups.
	 */
	private void drawPopup(Graphics g, int idx) {
		int z = 0, font = 8;
		byte[] text = null;
		boolean isVisible = sprite.collidable&&sprite.active;
		if(!isVisible) return;
		if(g==null) return;
		// Types 0 and 1 share font 9 and a plus sign. Damage uses font 7, and the crit and dodge
		// texts use font 8.
		switch(popups[idx][6]) {
		case 0:
			font = 9;
			text = GameMenu.encodeText("+"+Math.abs(popups[idx][5]));
			break;
		case 1:
			font = 9;
			text = GameMenu.encodeText("+"+Math.abs(popups[idx][5]));
			break;
		case 2:
			font = 7;
			text = GameMenu.encodeText("-"+Math.abs(popups[idx][5]));
			break;			
		case 3:
			font = 8;
			text = GameMenu.encodeText("暴抱"+"-"+Math.abs(popups[idx][5]));
			break;			
		case 4:
			font = 8;
			text = GameMenu.encodeText("闪避");
			break;
		}

		// Enemies draw their numbers 3 pixels right of their position, everyone else 20 pixels
		// left.
		z = (this instanceof Enemy)? 3: -20;
		GameScreen.drawIconStrip(g, (byte)font, 0, text, posX-GameEngine.cameraX+popups[idx][0]+z, posY-GameEngine.cameraY+popups[idx][1], (byte)2);

		// The head is advanced instead of idx. This works because every entry starts with the same
		// count and expires in queue order, so the expiring entry is always the head.
		if(--popups[idx][4]<0) {		
			popupHead++;
			popupHead %= 8;		
			return;
		}

		// Trace: after the first draw the count is 7, so row 0 ({0,0}) applies. After the second
		// it is 6 and row 1 lifts the popup 12 pixels, and so on until the count goes below 0 on
		// the ninth draw.
		z = popupOffsets.length-1-popups[idx][4];
		popups[idx][0] += popupOffsets[z][0];
		popups[idx][1] += popupOffsets[z][1];

	}

	public BattleUnit() {}

	/**
	 * Copies identity, appearance, position and base stats. Working and cur values, hp, mp and
	 * rage stay at their defaults until resetStats and updateStats run.
	 */
	public BattleUnit(BattleUnit unit) {
		name = unit.name;
		description = unit.description;
		tier = unit.tier;
		iconPath = unit.iconPath;
		camp = unit.camp;
		// Copied with MathUtil.copyShorts, so later edits to one unit's skill list do not go
		// through this reference to the source array.
		skillIds = MathUtil.copyShorts(unit.skillIds);

		if(unit.sprite!=null) {
			// The sprite is duplicated so each copy can animate and move by itself. The effect,
			// aura and status sprites are not copied.
			sprite = unit.sprite.duplicate();
		}

		level = unit.level;
		expReward = unit.expReward;

		battleCry = unit.battleCry;
		cryWhen = unit.cryWhen;
		cryChance = unit.cryChance;
		width = unit.width;
		height = unit.height;
		posX = unit.posX;
		posY = unit.posY;


		baseMinAtk = unit.baseMinAtk;
		baseMaxAtk = unit.baseMaxAtk;
		baseDef = unit.baseDef;
		baseDodge = unit.baseDodge;
		baseCrit = unit.baseCrit;
		baseMaxHp = unit.baseMaxHp;
		baseMaxMp = unit.baseMaxMp;
		baseMaxRage = unit.baseMaxRage;
		baseHitRate = unit.baseHitRate;
		baseDefRate = unit.baseDefRate;
		armorScale = unit.armorScale;
		baseEvade = unit.baseEvade;
		baseMoveSpeed = unit.baseMoveSpeed;
		baseFreezeRes = unit.baseFreezeRes;
		baseIceRes = unit.baseIceRes;
		baseStunRes = unit.baseStunRes;
		baseBurnRes = unit.baseBurnRes;
		baseSlowRes = unit.baseSlowRes;
		baseSilenceRes = unit.baseSilenceRes;
		baseConfuseRes = unit.baseConfuseRes;
	}

	/**
	 * Reads one unit record in a fixed field order, so the stream must match this sequence
	 * exactly. An IOException is swallowed, which leaves the fields read so far in place and the
	 * rest unchanged.
	 */
	public void load(DataInputStream dis) {
		try {
			name = dis.readUTF();
			description = dis.readUTF();
			tier = dis.readShort();
			// These readShort calls consume record fields that this class does not keep, so the
			// later fields stay aligned.
			dis.readShort();
			baseMinAtk = dis.readInt();
			baseMaxAtk = dis.readInt();
			baseDef = dis.readInt();
			baseDodge = dis.readInt();
			baseCrit = dis.readInt();
			baseMaxHp = dis.readInt();
			dis.readShort();
			baseHitRate = dis.readShort();
			baseDefRate = dis.readShort();
			armorScale = dis.readShort();

			dis.readShort();
			dis.readShort();

			baseFreezeRes = dis.readShort();
			baseEvade = dis.readShort();
			baseMoveSpeed = dis.readShort();
			baseBurnRes = dis.readShort();
			baseIceRes = dis.readShort();
			baseStunRes = dis.readShort();
			baseConfuseRes = dis.readShort();
			baseSlowRes = dis.readShort();
			baseSilenceRes = dis.readShort();
			baseLevel = dis.readShort();
			level = baseLevel;

			// Read unsigned, so values up to 65535 do not turn negative.
			expReward = dis.readUnsignedShort();

			iconPath = dis.readUTF();

			this.camp = dis.readShort();
			battleCry = dis.readUTF();
			cryWhen = dis.readShort();
			cryChance = dis.readShort();
			width = dis.readShort();
			height = dis.readShort();

			// A length prefix followed by that many skill ids. A count of 0 gives an empty array.
			skillIds = new short[dis.readShort()];
			for(int j = 0; j < skillIds.length; j++) {
				skillIds[j] = dis.readShort();
			}

		} catch (IOException e) {

		}

	}

	public void refreshState() {
		if(state==0) return;
	}

	/**
	 * hp, mp and rage are left alone; only their caps are reset from base.
	 */
	public void resetStats() {//在放技能之类使用临时状态,更改数据之后,为了恢复原来数据需要进行这一步操作
		maxHp = baseMaxHp;
		maxMp = baseMaxMp;
		maxRage = baseMaxRage;
		minAtk = baseMinAtk;
		maxAtk = baseMaxAtk;
		def = baseDef;
		dodge = baseDodge;
		crit = baseCrit;
		hitRate = baseHitRate;
		defRate = baseDefRate;
		speed = baseSpeed;
		evade = baseEvade;
		moveSpeed = baseMoveSpeed;
		freezeRes = baseFreezeRes;
		iceRes = baseIceRes;
		stunRes = baseStunRes;
		burnRes = baseBurnRes;
		slowRes = baseSlowRes;
		silenceRes = baseSilenceRes;
		confuseRes = baseConfuseRes;
		if(GameEngine.instance!=null) {
			refreshState();
		}

	}

	public void updateStats() {
		// Keeps the pools within their caps, so lowering a max trims the current value too.
		hp = MathUtil.clamp(hp, 0, maxHp);
		mp = MathUtil.clamp(mp, 0, maxMp);
		rage = MathUtil.clamp(rage, 0, maxRage);
		curMinAtk = minAtk;
		curMaxAtk = maxAtk;
		curDef = def;
		curSpeed = speed;
		curDodge = dodge;
		curCrit = crit;
		curHitRate = hitRate;
		curDefRate = defRate;
		curEvade = evade;
		curMoveSpeed = moveSpeed;
		curFreezeRes = freezeRes;
		curIceRes = iceRes;
		curStunRes = stunRes;
		curBurnRes = burnRes;
		curSlowRes = slowRes;
		curSilenceRes = silenceRes;
		curConfuseRes = confuseRes;
	}

	/**
	 * Revives the unit and refills hp and mp, but rage keeps its value. Statuses and buffs are
	 * cleared before cur stats are rebuilt.
	 */
	public void resetTurn() {
		alive = true;
		hp = maxHp;
		mp = maxMp;
		shiftTurns = 0;
		shiftType = 0;
		statusTurns = 0;
		statusType = 0;
		updateStats();
	}

	/**
	 * Order matters: resetStats restores working stats from base, then updateStats copies them
	 * into the cur layer.
	 */
	public void recalcStats() {
		resetStats();
		updateStats();
	}

	/**
	 * Each flag bit adds a veto: 2 rules out dead units, 4 confused, 8 burning, 0x10 frozen. With
	 * flags 0 every unit is allowed.
	 */
	public boolean isActionAllowed(int flags) {
		if(!alive && (flags & 2) != 0) return false;
		if(statusType == 3 && (flags & 4) != 0) return false;
		if(statusType == 2 && (flags & 8) != 0) return false;
		if(statusType == 1 && (flags & 0x10) != 0) return false;
		return true;
	}

	/**
	 * Dead units are skipped entirely, so a dead unit's buff counter does not advance.
	 */
	public void startTurn() {
		if(!alive) return;
		actionDone = false;
		attacking = false;
		this.playAnimation(0);
		updateShift();
	}

	/**
	 * Trace for a 3-turn buff: applyBuff sets 3 and calls this, leaving 2 with the offsets
	 * applied. The next two startTurn calls leave 1 and then 0, still applied. The following call
	 * finds 0 and restores the plain working stats.
	 */
	private void updateShift() {
		if(shiftTurns>0) {
			shiftTurns--;
			curMaxAtk = maxAtk+maxAtkShift;
			curMinAtk = minAtk+minAtkShift;
			curDef = def+defShift;
			curSpeed = speed+speedShift;
		}else {
			shiftType = 0;
			shiftTurns = 0;
			curMinAtk = minAtk;
			curMaxAtk = maxAtk;
			curDef = def;
			curSpeed = speed;
		}
	}

	/**
	 * Returns 0 when the action is cancelled, 2 when GameEngine.result turns 2 and no escape
	 * follows, and 1 otherwise. A frozen or dead unit skips act and goes straight to the status
	 * countdown.
	 */
	protected int takeTurn(boolean auto) {
		int result;
		// Enemies always choose for themselves, whatever the caller passes.
		if(this instanceof Enemy) auto = true;

		if(alive && statusType!=1) {
			//混乱时敌我互换
			if(statusType==3){
				GameBoard swap = this.allies;
				this.allies = this.enemies;
				this.enemies = swap;
			}

			result = this.act(auto);

			// The boards are swapped back before result is checked, so a return of 0 or 2 still
			// leaves them in their normal places.
			if(statusType==3){
				GameBoard swap = this.allies;
				this.allies = this.enemies;
				this.enemies = swap;
			}		
			if(result!=1) {
				return result;
			}

			attacking = false;
		}

		// Once the unit's own board is finished, status ticking is skipped for this turn.
		if(this.allies.finished) {
			actionDone = true;	
			return 1;
		}

		// When GameEngine.result is 1, every status and buff is cleared before the countdown
		// below, so nothing lingers.
		if(GameEngine.result==1) {
			statusTurns = 0;
			this.clearStatus();
		}

		if(statusTurns>0) {
			statusTurns--;

			// Burn takes 10 percent of maxHp each turn. Example: maxHp 250 gives takeDamage(-25),
			// and the returned change of -25 is shown as a damage popup.
			if(statusType == 2) {
				int damage = this.takeDamage(-this.maxHp*10/100);
				this.addPopup(damage, 2);
				GameMenu.repeatDraw(5);
				GameEngine.instance.endTurn();
				if(hp<=0) {
					this.checkDefeated(null);	
				}

				// A burn that brings result to 2 offers tryEscape unless the current team id is a
				// boss; the turn ends with 2 only if that escape fails.
				if(GameEngine.result==2 && !isBossId(GameEngine.teamId)){
					if(!tryEscape()){
						return 2;
					}
				}
			}

			// When the counter runs out the status is cleared and its animation is hidden.
			if(statusTurns<=0) {
				statusTurns = 0;
				statusType = 0;
				statusSprite.setActive(false);
			}
		}

		actionDone = true;

		return 1;
	}
	/**
	 * Team ids listed here never offer tryEscape.
	 */
	public static boolean isBossId(int code){
		if(MathUtil.containsValue(code, new int[]{56, 91, 92, 93, 94, 95, 96, 97, 102})){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Keeps asking chooseAction until an action reports that the turn was used. Actions that
	 * return false, such as the shop or a failed target choice, loop back after endTurn.
	 */
	public int act(boolean auto) {

		int actionType = 0;
		boolean actionDone = false;
		// This local shadows the field of the same name; the field is set in takeTurn.
		while(!actionDone) {
			GameEngine.focusUnit(this, 32);
			actionType = chooseAction(auto);
			attacking = false;
			switch(actionType) {
			case 2:
				GameEngine.setCaption("普通攻击");
				actionDone = attackTarget(auto);
				break;
			case 1:
				GameEngine.setCaption("释放技能");
				actionDone = useSkill(auto);
				break;
			case 3:
				GameEngine.setCaption("使用物品");
				actionDone = useItemAction(auto);
				break;
			case 4:
				GameEngine.setCaption("商店购物");
				actionDone = openShop(GameData.party);
				break;
			case 5://特殊技能
				// The special move stays locked while GameData.globals[0] is below 11. Breaking
				// here leaves actionDone false, so the loop asks again.
				if(GameData.globals[0]<11){
					GameMenu.showMessageTimed("未到开启技能时机", 5);
					break;
				}
				actionDone = useSpecialAttack();
				GameEngine.setCaption("一击必杀");
				break;
			// A cancel returns at once, skipping endTurn.
			case 0:
				GameEngine.setCaption("取消出手");
				return 0;
			}

			GameEngine.instance.endTurn();
			// Once result is 2 the unit stops acting, and this method returns 2 whether or not the
			// escape below succeeds.
			if(GameEngine.result==2) {
				if(!isBossId(GameEngine.teamId)){
					this.tryEscape();
				}
				return 2;
			}
		}
		return 1;

	}
	/**
	 * Offered only when GameData.globals[55] is 1 and mode bits 8 and 0x40 are both clear. When
	 * GameData.requestPurchase(6) returns true, it counts the escape, sets the party's pendingExp
	 * to 300 and resets GameEngine.result to 0.
	 */
	private boolean tryEscape(){
		if(GameData.globals[55]!=1){
			return false;
		}
		if((GameEngine.flags & 8)!=0 || 
		   (GameEngine.flags & 0x40)!=0
	    ){
			return false;
		}
		if(GameData.requestPurchase(6)){
			GameData.escapeCount++;
			GameData.party.pendingExp = 300;
			GameEngine.result = 0;
			return true;
		}else{
			return false;
		}
	}
	protected abstract int chooseAction(boolean auto);
	protected abstract Item chooseSkill(boolean auto);
	protected abstract Item chooseItem(boolean auto);

	/**
	 * Only category 2 (skills) is checked. Costs are added to the pools, so they are negative numbers. HP
	 * must stay above 0, while MP and rage may reach exactly 0.
	 */
	protected boolean checkCost(Item skill) {
		boolean enough = true;
		failReason = null;
		if(skill.category==2) {
			// Example: hp 100, hpCostFlat -20 and hpCostPercent -50 give 100-20-50 = 30, which
			// passes. Only the first failing pool sets failReason.
			if(hp + skill.hpCostFlat + skill.hpCostPercent*hp/100<=0) {
				failReason = "生命不足";
				enough = false;
			}else if(mp + skill.mpCostFlat + skill.mpCostPercent*mp/100<0) {
				failReason = "真气不足";
				enough = false;
			}else if(rage + skill.rageCostFlat + skill.rageCostPercent*rage/100<0) {
				failReason = "怒气不足";
				enough = false;
			}
		}


		return enough;
	}

	/**
	 * Returns true when the turn is spent, and false so act asks again when a manual pick finds
	 * nobody.
	 */
	protected boolean attackTarget(boolean auto) {
		GameEngine.setCaption("选择被打的对象");
		BattleUnit[] victims;
		if(auto) {
			// Asks the enemy board for one unit with flag 2, the same flag selectTargets uses to
			// leave out the dead. Auto picks at random, manual picks near this unit.
			victims = enemies.pickRandom(2, this, 1);
			GameMenu.repeatDraw(5);
			// An automatic attack with no target still ends the turn, so auto play cannot loop
			// forever here.
			if(victims==null||victims.length<=0) {
				return true;
			}
		}else {
			victims = enemies.findNearbyUnits(2, this, 1);
		}

		if(victims==null||victims.length<=0) {
			return false;
		}
		GameEngine.setCaption(this.name+"开始攻击");
		if(battleCry.length()>0) {
			if(cryWhen==0&&MathUtil.nextRandom(99)<cryChance) {
				GameEngine.setCaption(battleCry);
				GameMenu.repeatDraw(3);//留三帧时间感受台词
			}
		}

		// When confused and the victim stands on the unit's own side, the solid flag is toggled
		// before the attack; the saved value is put back at the end.
		boolean spriteFlipped = sprite.solid;
		if(statusType==3) {
			if(this.onLeftSide && this.posX>=victims[0].posX) {
				sprite.solid= !sprite.solid;
			}else if(!this.onLeftSide && this.posX<=victims[0].posX) {
				sprite.solid= !sprite.solid;
			}
		}
		this.approachAndAttack(victims[0]);
		boolean anyKilled = this.performGroupAttack(victims);
		if(battleCry.length()>0) {
			if(cryWhen==1&&MathUtil.nextRandom(99)<cryChance) {
				GameEngine.setCaption(battleCry);
			}
		}
		// Returns the sprite to the unit's home position after the approach.
		this.setPosition(posX, posY);
		this.playAnimation(0);
		if(anyKilled) {				 
			GameMenu.repeatDraw(5);
		}
		GameEngine.focusUnit(this, 32);
		sprite.solid = spriteFlipped;
		GameMenu.repeatDraw(5);//留五帧时间
		GameEngine.setCaption(null);
		return true;
	}

	/**
	 * Rolls the hit and dodge and stores the result in victim.lastDamage, which stays 0 on a miss.
	 * The crit flag is already folded into dmg by the caller.
	 */
	protected void resolveAttack(BattleUnit victim, int dmg, boolean crit) {
		victim.lastDamage = 0;
		// Every 3 levels of advantage add one point of hit chance. Example: hitRate 90, level 10
		// against level 4 gives 90+6/3 = 92.
		this.curHitRate = (short)(this.hitRate+(this.level-victim.level)/3);
		if(  (GameEngine.flags & 0x40) != 0  &&
				this instanceof Enemy
		){
			this.curHitRate = 999;
		}

		if(MathUtil.nextRandom(99)<this.curHitRate) {

			// Dodge is rolled on a 0 to 9999 scale against curDodge. A guaranteed hit (999) and a
			// frozen victim both skip it.
			if(this.curHitRate!=999 && MathUtil.nextRandom(9999)<victim.curDodge && 
					victim.statusType != 1) {
				GameEngine.setCaption(victim.name+"躲过攻击");
			}else {
				// Only a landed hit gives 10 rage to both attacker and victim.
				victim.lastDamage = -this.calcDamage(victim, dmg);
				this.addRage(10);
				victim.addRage(10);//攻击命中者和被攻击命中者都增加怒气
			}
		}

	}

	/**
	 * Skill hits skip the hit and dodge rolls, so the computed damage always lands.
	 */
	protected void applySkillHit(BattleUnit victim, int dmg, boolean crit, Item skill) {
		victim.lastDamage = -calcDamage(victim, dmg);
		victim.isCritHit = crit;
	}

	/**
	 * Positive amounts heal and negative ones hurt. Returns the hp actually gained or lost after
	 * clamping, and sets alive false when hp reaches 0.
	 */
	protected int takeDamage(int damage) {
		int oldHp = hp;
		// In mode 0x40 enemies' hp is left unchanged, but lastDamage still records the amount.
		if( (GameEngine.flags & 0x40) == 0  ||
				!(this instanceof Enemy)
		){
			hp += damage;
		}
		lastDamage = damage;
		if(hp<=0) {
			hp=0;
			this.alive=false;
		}else if(hp>maxHp) {
			lastDamage-=hp-maxHp;
			hp = maxHp;
		}
		return hp - oldHp;
	}

	protected abstract boolean checkDefeated(BattleUnit attacker);


	protected void addMp(int amount) {
		int old = mp;
		mp = MathUtil.clamp(mp+amount, 0, maxMp);
		lastMpChange = mp-old;
	}

	protected void addRage(int amount) {
		this.rage = MathUtil.clamp(this.rage+amount, 0, maxRage);
	}

	/**
	 * Returns true only when the status lands. The new status replaces any current one, with its
	 * turn count.
	 */
	protected boolean applyStatus(int type, short turns, int rate) {
		if(type==0||turns<=0) return false;
		switch(type) {
		case 1:
			rate -= curFreezeRes;
			break;
		case 2:
			rate -= curBurnRes;
			break;
		case 3:
			rate -= curConfuseRes;
			break;
		}

		// Resistance comes off the chance in percentage points. Example: rate 60 against
		// curFreezeRes 20 leaves 40, so rolls 0 to 39 freeze the unit.
		if(MathUtil.nextRandom(99)>=rate) return false;
		statusType = (short)type;
		statusTurns = turns;
		String statusNames[] = {"无", "冰冻", "灼烧", "混乱"};
		GameEngine.setCaption(name+statusNames[statusType]+turns+"回合");
		this.updateStatusSprite(true);
		return true;
	}

	/**
	 * isStatus true shows the animation for the current status, false the one for the current
	 * buff. Freeze and speed buffs sit at the feet, the others one height above them.
	 */
	protected void updateStatusSprite(boolean isStatus) {
		if(isStatus) {
			switch(this.statusType) {
			case 3:
				statusSprite.reset(1, true, false, true, false, sprite.posX, sprite.posY-this.height);
				break;
			case 1:
				statusSprite.reset(2, true, false, true, false, sprite.posX, sprite.posY);
				break;
			case 2:
				statusSprite.reset(0, true, false, true, false, sprite.posX, sprite.posY-this.height);
				break;
			}
		}else{
			switch(this.shiftType) {
			case 1:
				statusSprite.reset(3, true, true, false, false, sprite.posX, sprite.posY-this.height);
				break;
			case 2:
				statusSprite.reset(4, true, true, false, false, sprite.posX, sprite.posY-this.height);
				break;
			case 3:
				statusSprite.reset(5, true, true, false, false, sprite.posX, sprite.posY);
				break;
			}
		}
	}

	/**
	 * Target modes 0 to 2 draw from this unit's own board and 3 to 5 from the opposing one. The
	 * modes in each group target one unit, skill.targetCount units, or the whole board.
	 */
	protected BattleUnit[] selectTargets(boolean auto, Item skill) {
		GameBoard from = null;
		int count = 1;
		boolean isAOE = false;

		switch(skill.targetMode) {
		case 0:
			from = this.allies;
			count = 1;
			break;
		case 1:
			from = this.allies;
			count = skill.targetCount;
			break;
		case 2:
			from = this.allies;
			count = from.units.length;
			isAOE = true;
			break;
		case 3:
			from = this.enemies;
			count = 1;
			break;
		case 4:
			from = this.enemies;
			count = skill.targetCount;
			break;
		case 5:
			from = this.enemies;
			count = from.units.length;
			isAOE = true;
			break;
		}
		// Flag 2 leaves out the dead, so only a revive skill or item can reach them.
		int flags = 0;
		if(!skill.revive) {
			flags |= 2;
		}

		BattleUnit[] targets;
		// Whole-board picks and auto play choose at random. Manual single or multi picks look near
		// nothing in particular, since null is passed.
		if(isAOE || auto) {
			targets = from.pickRandom(flags, null, count);
		}else {
			targets = from.findNearbyUnits(flags, null, count);
		}
		return targets;	
	}

	/**
	 * Returns false without spending costs when no skill is chosen or no target is found.
	 * Otherwise it plays the whole skill and returns true.
	 */
	protected boolean useSkill(boolean auto) {
		GameEngine.setCaption("选择技能");
		Item skill = chooseSkill(auto);
		if(skill==null) return false;

		BattleUnit[] skillTargets = this.selectTargets(auto, skill);

		if(skillTargets==null||skillTargets.length<=0) {
			return false;
		}else {
			GameEngine.focusUnit(this, 32);
			GameEngine.setCaption("使用技能"+skill.name);
			// animMode 2 applies the blackout and hiding before the animation. animMode 1 waits
			// for the first hit frame.
			if(skill.animMode==2) {
				this.applySkillEffects(skill, skillTargets[0]);
				GameMenu.repeatDraw(2);
			}

			// Moves the caster and the first target to fixed stage spots, then pins the camera x
			// at 60.
			if(skill.swapPlaces) {
				this.placeForBattle(skillTargets[0]);
				GameEngine.setCamera(60, GameEngine.cameraY);
			}
			// Costs are paid only after targets are known, so a cancelled skill costs nothing.
			this.applyCost(skill);

			if(this instanceof Enemy) {
				this.playAnimation(0);
			}else {
				this.playAnimation(2);
			}	

			int frames = 0;

			GameEngine.focusUnit(skillTargets[0], 32);
			// Computes each target's lastDamage before the animation, then starts skill.effectAnim
			// on every target.
			this.applySkillToAll(skill, skillTargets);

			// The first target's effect animation picks the hit-frame list, and the first entry
			// becomes the skill's hit frame.
			int animId = skillTargets[0].effectSprite.frameIndex;
			int[] hitFrames = GameData.effectHitFrames[animId];
			skill.hitFrame = (byte)hitFrames[0];

			// Each non-zero total is split into one slice per hit frame by MathUtil.spreadValues.
			// Targets left at 0 keep an empty row that is never indexed.
			int[][] values = new int[skillTargets.length][0];
			for(int j = 0; j<skillTargets.length;j++){
				if(skillTargets[j].lastDamage != 0){
					values[j] = MathUtil.spreadValues(skillTargets[j].lastDamage, hitFrames.length, 30);
				}
			}

			int duration = skillTargets[0].effectSprite.totalDuration();
			int dir = 1;
			if(this.posX>skillTargets[0].posX) {
				dir=-1;
			}
			// Targets are pushed 3 pixels away from the caster on each hit.
			int recoil = 3*dir;
			int shakePhase = 0;

			for(int f = 0; f < duration; f++) {
				boolean doHit = f==skill.hitFrame;
				if(doHit) {
					this.effectSprite.totalDuration();
					GameMenu.startFlashTheme(2, skill.soundId);
					for(int i=0;i<skillTargets.length;i++){
						if(skillTargets[i].isCritHit){
							GameMenu.startShake(2, skill.soundIdAlt);
							break;
						}
					}
					if(skill.animMode==1) {
						this.applySkillEffects(skill, skillTargets[0]);
					}

				}
				int hitIndex = MathUtil.findIndex(f, hitFrames);
				// Slices are applied only for damage (0) and restore (1) effects. A damage slice
				// shows the crit or normal damage popup, a restore slice a plus popup.
				if(hitIndex >= 0 && (skill.effectType==0 || skill.effectType==1)) {
					for(int i=0;i<skillTargets.length;i++){
						if(skillTargets[i].lastDamage!=0){
							skillTargets[i].takeDamage(values[i][hitIndex]);						
							if(skill.effectType == 0){
								skillTargets[i].addPopup(values[i][hitIndex], skillTargets[i].isCritHit?3:2);
							}else{
								skillTargets[i].addPopup(values[i][hitIndex], 0);
							}

						}else{
							// A target with no change gets a "+0" only for restores that touch hp,
							// and a "-0" for damage skills.
							if(skill.effectType == 1){
								if(skill.hpFlat != 0 || skill.hpPercent !=0){
									skillTargets[i].addPopup(0, 0);
								}
							}else{
								skillTargets[i].addPopup(0, 2);
							}
						}
						if(skill.effectType == 0) {
							skillTargets[i].setPosition(skillTargets[i].posX+recoil, skillTargets[i].posY);
							shakePhase = 1;
						}
					}
				}

				//受击目标来回抖动,直到回到原位
				if(shakePhase!=0) {
					boolean settled = true;
					for(int i=0;i<skillTargets.length;i++){
						BattleUnit target = skillTargets[i];
						if(target.lastDamage != 0 &&
								Math.abs(target.posX - target.sprite.posX) >= 1){
							target.setPosition(target.sprite.posX-dir*(shakePhase==1?-4:2), target.posY);
							settled = false;
						}else{
							target.setPosition(target.posX, target.posY);
						}
					}
					shakePhase*=-1;		
					if(settled) shakePhase=0;
				}
				frames++;
				GameMenu.repeatDraw(1);
			}
			GameMenu.setBlackout(false);

			this.playAnimation(0);
			// Waits for the first target's pending animation, capped once the frame counter passes
			// 30.
			while(!skillTargets[0].sprite.animationDone && skillTargets[0].pendingAnim!=0) {
				GameMenu.repeatDraw(1);
				if(frames++>30) {
					System.out.println("出问题了这里,唉杯具");
					break;		
				}
			}

			for(int i = 0; i<skillTargets.length; i++){
				skillTargets[i].playAnimation(0);
			}

			// The frames to wait come from whichever status, buff or defeat animation was started
			// last or ran longest.
			int wait = 0;
			for(int i = 0; i<skillTargets.length; i++){
				if(skill.effectType == 0 && skill.statusType!=0){
					if(skillTargets[i].applyStatus(skill.statusType, skill.statusTurns, skill.statusChance)) {
						wait = Math.max(wait, skillTargets[i].statusSprite.totalDuration());
					}
					wait = Math.max(wait, skillTargets[i].statusSprite.totalDuration());
				}else if(skill.effectType == 1){
					if(skillTargets[i].applyBuff(skill)){
						wait = skillTargets[i].statusSprite.totalDuration();
					}
				}
				if(skillTargets[i].checkDefeated(this)) {
					wait = skillTargets[i].effectSprite.totalDuration();
				}
			}
			// Two extra frames after the longest wait, then every unit returns to its place.
			GameMenu.repeatDraw(wait+2);
			GameEngine.instance.resetPositions();
			return true;

		}

	}

	/**
	 * Damage skills roll one crit and one damage value that all targets share before armor.
	 * Restore skills wait for the caster's effect animation and then measure each target's change.
	 */
	private void applySkillToAll(Item skill, BattleUnit[] skillTargets) {
		if(skill.effectType==0) {
			boolean crit = MathUtil.nextRandom(9999)<this.curCrit;
			int baseDmg = MathUtil.randomRange(this.curMinAtk, this.curMaxAtk) + (crit?this.curMaxAtk:0); 
			// Example: a roll of 50 between 40 and 60 with a crit adds curMaxAtk 60 for 110. With
			// atkPercent 20 and atkFlat 5 that gives 110*120/100+5 = 137.
			int damage = baseDmg*(100+skill.atkPercent)/100+skill.atkFlat;
			for(int i=0; i<skillTargets.length;i++){
				this.applySkillHit(skillTargets[i], damage, crit, skill);
			}
		}else if(skill.effectType == 1){
			GameMenu.repeatDraw(this.effectSprite.totalDuration());
			for(int i=0;i<skillTargets.length;i++){
				skillTargets[i].applyItemEffects(skill);
			}
		}else {
			System.out.println("这块儿还没实现呢,找程序员解决,哦买嘎~");
		}
		for(int i = 0; i<skillTargets.length; i++){
			skillTargets[i].attacking = false;
			skillTargets[i].setEffectAnim(skill.effectAnim);
		}

	}

	/**
	 * Costs are negative and added, with percentages taken of the current hp, mp and rage.
	 * checkCost keeps hp above 0 when costs are percentages or flat values it accepts.
	 */
	private void applyCost(Item skill){
		if(skill.hpCostPercent != 0 || skill.hpCostFlat != 0){
			this.takeDamage(skill.hpCostPercent*this.hp/100+skill.hpCostFlat);
		}
		this.addMp(skill.mpCostPercent*this.mp/100+skill.mpCostFlat);
		this.addRage(skill.rageCostPercent*this.rage/100+skill.rageCostFlat);
	}

	/**
	 * Returns true when the turn is used. A refused or cancelled item, or an item marked
	 * freeAction, returns false.
	 */
	protected boolean useItemAction(boolean auto) {
		BattleUnit[] targets = null;

		GameEngine.setCaption("选择物品");
		Item itemToUse = chooseItem(auto);
		if(itemToUse == null) {
			return false;
		}else if(itemToUse.itemId>=107 && itemToUse.itemId<=112) {
			GameMenu.showMessage(itemToUse.name+"不能在战斗中使用");	
			return false;
		}else {
			GameEngine.setCaption("使用物品"+itemToUse.name);
			// Mode bit 4 blocks fleeing. Otherwise the item is used up, result becomes 3 and every
			// party member is marked done.
			if(itemToUse.flee){
				if((GameEngine.flags&4)!=0){
					GameMenu.showMessageTimed("不允许逃跑", -1);
					return false;				
				}
				this.useItem(itemToUse);
				GameData.party.removeItem(itemToUse.itemId, 1);
				this.setEffectAnim(2);
				GameMenu.repeatDraw(effectSprite.totalDuration());
				this.playAnimation(0);
				GameMenu.repeatDraw(2);
				GameEngine.result = 3;
				for(int j=0;j<GameData.party.units.length;j++){
					GameData.party.units[j].actionDone = true;
				}
				return true;
			}else{
				targets = this.selectTargets(auto, itemToUse);
				if(targets==null||targets.length==0) {
					return false;
				}else {
					// One item is removed no matter how many targets it affects.
					GameData.party.removeItem(itemToUse.itemId, 1);
					for(int i = 0; i< targets.length; i++){
						targets[i].useItem(itemToUse);
						// hp items show the healed amount and mp items the mp change. An item with
						// both shows only the hp popup.
						if(itemToUse.hpPercent!=0 || itemToUse.hpFlat != 0){
							targets[i].addPopup(targets[i].lastDamage, 0);
						}else if(itemToUse.mpPercent != 0 || itemToUse.mpFlat != 0){
							targets[i].addPopup(targets[i].lastMpChange, 1);
						}
						targets[i].setEffectAnim(2);
					}
					int t = targets[0].sprite.totalDuration();
					int t2 = targets[0].effectSprite.totalDuration();
					GameMenu.repeatDraw(Math.max(t, t2));

					this.playAnimation(0);


					for(int i = 0; i < targets.length; i++){
						this.playAnimation(0);
					}
					GameMenu.repeatDraw(1);
					// An item marked freeAction returns false, so the act loop asks for another
					// action.
					if(itemToUse.freeAction) {
						return false;
					}else {
						return true;
					}
				}
			}
		}
	}


	/**
	 * Casts this unit to Hero, so only heroes may open the shop. It returns false so act asks for
	 * another action.
	 */
	protected boolean openShop(GameBoard party) {
		GameMenu.runEquipEditor((Hero)this, UnitDataLoader.createItems(1, GameData.battleShop[0][1]));
		return false;
	}



	/**
	 * Needs mode bit 0x40 clear, GameData.globals[55] equal to 1 and GameData.requestPurchase(5)
	 * returning true. Otherwise it shows a message and returns false.
	 */
	protected boolean useSpecialAttack() {
		if( (GameEngine.flags & 0x40) == 0 ){
			if(GameData.globals[55]!=1){
				GameMenu.showMessageTimed("此功能尚未开启", 5);
			}else if(GameData.requestPurchase(5)){
				return this.performOneHitKill();
			}
		}else{
			GameMenu.showMessageTimed("当前操作不可用", -1);
		}
		return false;
	}

	/**
	 * Hides the unit's own side, plays effect 22 with a screen shake on each of its hit frames,
	 * then kills the whole enemy team and shows the allies again.
	 */
	private boolean performOneHitKill() {
		GameMenu.repeatDraw(3);
		GameMenu.setBlackout(true);
		for(int i  = 0;i< allies.units.length;i++){
			allies.units[i].sprite.setCollidable(false);
		}

		setEffectAnim(22);
		int duration = effectSprite.totalDuration();
		int dir = 1;

		if(this.posX > enemies.units[0].posX){
			dir = -1;
		}
		for(int f = 0; f < duration; f++) {
			int hitIndex = MathUtil.findIndex(f, GameData.effectHitFrames[22]);
			if(hitIndex >= 0){
				GameMenu.startShake(1, (byte)2);
			}
			GameMenu.repeatDraw(1);

		}
		GameEngine.instance.enemyTeam.killAll();
		GameMenu.repeatDraw(5);
		GameMenu.setBlackout(false);
		for(int i  = 0;i< allies.units.length;i++){
			allies.units[i].sprite.setCollidable(true);
		}
		return true;	

	}

	/**
	 * Draw order: body, status effect, attack aura, skill effect, popups. The body is drawn only
	 * when collidable and active, and that gate also governs the status and aura layers.
	 */
	protected void draw(Graphics g) {
		boolean showSprite = sprite.collidable && sprite.active;
		if(showSprite) {
			sprite.draw(g, GameEngine.cameraX, GameEngine.cameraY);
		}
		// A frozen unit's body animation does not advance.
		if(this.statusType!=1) {
			sprite.advanceFrame();
		}

		if(showSprite && statusSprite.collidable && statusSprite.active && this.alive) {
			statusSprite.posX = sprite.posX;
			statusSprite.posY = sprite.posY-height;
			// The freeze animation sits at the feet; the others sit one unit height above.
			if(statusType==1) {
				statusSprite.posY = sprite.posY;
			}
			statusSprite.draw(g, GameEngine.cameraX, GameEngine.cameraY);
			statusSprite.advanceFrame();
		}
		if(showSprite && attacking) {
			auraSprite.collidable = true;
			auraSprite.active = true;
			auraSprite.looping = true;
			// Passing the camera minus the sprite position draws the aura relative to this unit.
			auraSprite.draw(g, GameEngine.cameraX - sprite.posX, GameEngine.cameraY - sprite.posY);
			auraSprite.advanceFrame();			
		}else {
			auraSprite.collidable = false;
			auraSprite.active = false;
		}
		if(effectSprite.collidable) {
			// Effect 22 is drawn at a fixed screen spot, ignoring the camera: 80-6 = 74, 266-58 =
			// 208.
			if(effectSprite.frameIndex == 22){
				int[] offset = getSpriteOffset();
				effectSprite.animation.draw(g, 80+offset[0], 266+offset[1], false, false, effectSprite.frameImage);
			}else{
				effectSprite.draw(g, GameEngine.cameraX, GameEngine.cameraY);
			}
			effectSprite.advanceFrame();
		}

		drawPopups(g);

	}

	private int[] getSpriteOffset(){
		int[] offset = new int[2];
		offset[0] = -6;
		offset[1] = -58;
		return offset;
	}

	protected abstract void playAnimation(int animId);


	/**
	 * Negative ids leave the current effect alone. Effect 3 sits two thirds of the height up;
	 * every other effect sits at the sprite's anchor.
	 */
	protected void setEffectAnim(int animId) {
		if(animId<0) return;
		effectSprite.reset(animId, true, true, false, false, sprite.posX, sprite.posY);
		if(animId==3) {
			// Integer division runs first. Example: height 50 gives 50/3*2 = 32.
			effectSprite.posY = sprite.posY-height/3*2;
			if(this.turnedAround){
				effectSprite.posX = sprite.posX-30;
				this.turnedAround = false;
			}
			if(this instanceof Hero){
				effectSprite.posX += 15;
			}
		}else {
			this.turnedAround = false;
			effectSprite.posY = sprite.posY;
			effectSprite.posX = sprite.posX;
		}
	}

	/**
	 * musicOn sets the blackout. The hiding flags hide a whole side but keep the caster, or the
	 * target, visible.
	 */
	public void applySkillEffects(Item skill, BattleUnit skillTarget) {
		GameMenu.setBlackout(skill.musicOn);
		if(skill.hidesAllies) {
			for(int i  = 0;i< allies.units.length;i++){
				allies.units[i].sprite.setCollidable(false);
			}
			sprite.setCollidable(true);
		}
		if(skill.hidesEnemies) {
			for(int i  = 0;i< enemies.units.length;i++){
				enemies.units[i].sprite.setCollidable(false);
			}
			skillTarget.sprite.setCollidable(true);
		}
	}

	public void approachAndAttack(BattleUnit victim) {
		this.approach(victim, false);
	}

	/**
	 * Moves the sprite over the walk animation's duration so it stops at the edge of the victim,
	 * with a 10 pixel gap depending on the side. Each step is clamped so it never overshoots stopX or
	 * offY.
	 */
	public void approach(BattleUnit victim, boolean moveTo) {
		if(victim==null) return;
		this.playAnimation(5);
		int offX = victim.sprite.posX-sprite.posX;
		int offY = victim.sprite.posY-sprite.posY;
		int stopX;
		if(this instanceof Hero && this.tier >0) {
			if(moveTo) {
				stopX = (Math.abs(offX)-(victim.width+width)/2+10)*(offX>0?1:-1);
			}else {
				stopX = (Math.abs(offX)-(victim.width+width)/2)*(offX>0?1:-1);
			}
		}else {
			// Example: offX 100, widths 30 and 40 give 100-35-10 = 55 for enemies and tier 0
			// heroes. Higher-tier heroes stop at 65, or 75 when moveTo is true.
			stopX = (Math.abs(offX)-(victim.width+width)/2-10)*(offX>0?1:-1);
		}
		int steps = sprite.totalDuration();
		// Enemies with 5 or fewer animation sequences cover the distance in 3 steps.
		if((this instanceof Enemy) && sprite.animation.sequences.length<=5) {
			steps = 3;
		}
		int stepX = stopX/steps;
		int stepY = offY/steps;
		for(int i = 1; i<=steps;i++) {
			// Each step stays between 0 and stopX, on either side. posX and posY stay the
			// same, so the unit can return home afterwards.
			this.setPosition(posX+MathUtil.clamp(stepX*i, 0, stopX), posY+MathUtil.clamp(stepY*i, 0, offY));				
			// The camera follows by the same step as the unit.
			GameEngine.moveCamera(stepX, 0);
			GameMenu.repeatDraw(1);
		}
		// Final y is at least one pixel below the victim's.
		int cy = Math.max(sprite.posY, victim.sprite.posY+1);
		this.updateStatusSprite(true);
		this.setPosition(sprite.posX, cy);
	}

	/**
	 * Moves only the sprites; posX and posY keep the home position. The effect sprite follows the
	 * body.
	 */
	public void setPosition(int x, int y) {
		sprite.posX = x;
		sprite.posY = y;
		effectSprite.posX = sprite.posX;
		effectSprite.posY = sprite.posY;	
		this.updateStatusSprite(true);
	}



	/**
	 * Fixed stage spots: the caster goes to 108 or 252 by side and the target to the other spot.
	 * The caster is placed one pixel lower than the target.
	 */
	private void placeForBattle(BattleUnit skillTarget) {
		int inset = 48;
		int leftX = 60+inset;
		int rightX = 300-inset;
		int groundY = 289;

		if(onLeftSide) {
			this.setPosition(leftX, groundY+1);
			skillTarget.setPosition(rightX, groundY);
		}else {
			this.setPosition(rightX, groundY+1);
			skillTarget.setPosition(leftX, groundY);
		}

	}

	/**
	 * Returns true when any victim is defeated. One crit roll and one base damage are shared by
	 * all victims, each resolved separately for hit and dodge.
	 */
	private boolean performGroupAttack(BattleUnit[] victims) {
		GameEngine.frame = 0;
		boolean crit;
		int baseDmg, hitIndex, dir, lunge, steps = 0;

		crit = MathUtil.nextRandom(9999)<this.curCrit;

		baseDmg = MathUtil.randomRange(this.curMinAtk, this.curMaxAtk);
		baseDmg += crit?this.curMaxAtk:0;

		for(int i = 0; i < victims.length; i++) {
			victims[i].attacking = false; 
			this.resolveAttack(victims[i], baseDmg, crit);
		}

		this.playAnimation(1);
		int animId = -1;

		int[] hitFrames;
		if( (this instanceof Enemy) ){
			// An enemy's hit frames are found by matching its animation name to the end of an
			// entry in GameData.monsterAnimNames. Without a match the default below is used.
			for(int i= 0;i < GameData.monsterAnimNames.length;i++){
				if(GameData.monsterAnimNames[i].endsWith(this.sprite.animation.animName)){
					animId = i;
					break;
				}
			}
			hitFrames = animId > -1 ? GameData.monsterHitFrames[animId] : null;
		}else{
			// Heroes have a hit-frame list per tier, with a separate list for crits.
			hitFrames = GameData.heroHitFrames[this.tier][crit?1:0];
		}
		if(hitFrames == null || hitFrames.length <= 0 ){
			hitFrames = new int[]{ 0 };
		}
		int[][] values = new int[victims.length][];
		int len = hitFrames.length;

		// A victim that was hit gets its damage split over the hit frames and sets steps to at
		// least 3. A miss keeps a single 0 entry.
		for(int j = 0; j<victims.length;j++){
			if(victims[j].lastDamage!=0 && len > 0){
				values[j] = MathUtil.spreadValues(victims[j].lastDamage, len, 30);
			}
			if(values[j] == null){
				values[j] = new int[]{ victims[j].lastDamage };
			}else{
				steps = Math.max(3, this.sprite.totalDuration());
			}
		}
		// Only when every victim misses does the attack play over 5 steps, with its hit on frame
		// 1; a victim that is hit keeps all the slices of its spread.
		if(steps == 0){
			steps = 5;
			hitFrames = new int[]{ 1 };//锁定为 action 中的某帧
		}
		dir = 1;
		if(this.posX>victims[0].posX) {
			dir =-1;
		}
		lunge = 4 * dir;
		int dodgeStep = 10 * dir;
		int recoil = 4 * dir;
		int shakePhase = 0;

		for(int f = 0; f < steps; f++) {
			for(int j = 0; j < victims.length; j++){
				// On step 1 every missed victim steps 10 pixels away and shows the dodge text.
				if(f==1 && victims[j].lastDamage == 0){
					victims[j].setPosition(victims[j].posX+dodgeStep, victims[j].posY);
					victims[j].addPopup(0,4);
				}
			}
			// Hits are checked only when the attacker's sprite starts a new frame (frameTime 0);
			// the other steps run the shake.
			if(this.sprite.frameTime==0) {
				hitIndex = -1;
				boolean doHit = false;

				// Multi-frame sprites hit when their frame cursor reaches a listed frame. A
				// single-frame sprite hits on loop step hitFrames[0] and lunges 4 pixels.
				if(1 < sprite.frameCount()){
					hitIndex = MathUtil.findIndex(this.sprite.frameCursor, hitFrames);
					if(hitIndex > -1){
						doHit = true ;
					}
				}else{
					if(f==hitFrames[0]) {
						hitIndex = 0;
						this.setPosition(sprite.posX+lunge, sprite.posY);
						doHit = true;
					}
				}
				if(doHit) {
					for(int ii = 0; ii<victims.length;ii++){
						if(victims[ii].lastDamage!=0){
							victims[ii].setPosition(victims[ii].posX+recoil, victims[ii].posY);
							victims[ii].addPopup(values[ii][hitIndex], crit? 3: 2);
							// The popup shows the slice before takeDamage applies it, so the
							// number matches the slice even when hp clamps.
							victims[ii].takeDamage(values[ii][hitIndex]);
							if(crit){
								GameMenu.startFlash(hitFrames.length, 1);
							}
							// The spark plays on the attacker's effect sprite at the victim's
							// position, so each hit victim moves it in turn.
							effectSprite.reset(7, true, true, false, false, victims[ii].sprite.posX, victims[ii].sprite.posY);
						}

					}
					shakePhase = 1;
				}
			}else {
				//受击目标来回抖动,直到回到原位
				if(shakePhase!=0) {
					// Trace: a hit pushes the victim 4 pixels out. On phase 1 it is moved 4 back,
					// so the gap is 0. The next pass finds it within 1 pixel, snaps it home and
					// stops the shake.
					boolean settled = true;
					for(int i=0;i<victims.length;i++){
						BattleUnit target = victims[i];
						if(target.lastDamage!=0&&Math.abs(target.posX - target.sprite.posX)>1){
							if(shakePhase==1) {
								target.setPosition(target.sprite.posX-dir*4, target.posY);
							}else {
								target.setPosition(target.sprite.posX+dir*2, target.posY);
							}
							settled = false;
						}else{
							target.setPosition(target.posX, target.posY);
						}
					}
					shakePhase*=-1;		
					if(settled) shakePhase=0;

				}
			}
			GameMenu.repeatDraw(1);
		}
		GameEngine.paused = false;
		// Waits until the first victim's popup queue has drained through draw before judging
		// deaths.
		while(victims[0].popupHead != victims[0].popupTail) {
			GameMenu.repeatDraw(1);
		}
		boolean anyKilled = false ;
		// Each sprite is snapped to its home x before checkDefeated runs.
		for(int i = 0;i < victims.length;i++) {
			victims[i].sprite.posX = victims[i].posX;
			if(victims[i].checkDefeated(this)) {
				anyKilled = true;
			}
		}

		return anyKilled;
	}


	/**
	 * effectType 0 restores hp and mp from percentages of the caps plus flat values; effectType 2
	 * cures a matching status. Every call counts the use in GameData.itemUseCount, even an unknown
	 * type.
	 */
	public boolean useItem(Item item) {
		boolean valid = false;

		switch (item.effectType) {
		case 0:
			if(item.revive) {
				this.alive = true;
				// Statuses are cleared on revive only while a GameEngine instance exists.
				if(GameEngine.instance!=null) {
					this.clearStatus();
					if(statusSprite != null) {
						statusSprite.collidable = false;
					}
				}
			}else if(!alive) {
				this.failReason = "死亡角色无法使用";
				return false;
			}
			if(alive) {
				// Example: maxHp 200, hpPercent 25, hpFlat 10 gives a heal of 60, trimmed by
				// takeDamage to the room below maxHp.
				this.takeDamage(this.maxHp*item.hpPercent/100+item.hpFlat);
				this.addMp(this.maxMp*item.mpPercent/100 + item.mpFlat);
			}
			valid = true;
			break;
		case 2:
			// Only the status the item cures is removed. Any other status, or none, leaves the
			// unit unchanged.
			if((item.curesIce&&this.statusType==1)||
					(item.curesBurn&&this.statusType==2)||
					(item.curesConfuse&&this.statusType==3)) {
				this.statusTurns = 0;
				this.statusType = 0;
				if(this.statusSprite != null) {
					this.statusSprite.collidable = false;
				}
			}
			valid = true;
			break;
		default:
			System.out.println("这里不应该出现此物,哦买嘎~ "+this.name);
			break;
		}
		GameData.itemUseCount[item.itemId]++;
		return valid;
	}

	/**
	 * The hp change is only measured into lastDamage, as takeDamage would clamp it; useSkill
	 * applies it over the hit frames.
	 */
	public void applyItemEffects(Item item) {
		// The change is clamped so hp stays between 0 and maxHp. Example: hp 80, maxHp 100, hpFlat
		// 50 gives clamp(50, -80, 20) = 20.
		this.lastDamage = MathUtil.clamp(this.maxHp*item.hpPercent/100+item.hpFlat, -this.hp, this.maxHp-this.hp);
		this.addMp(this.maxMp*item.mpPercent/100 + item.mpFlat);
		this.addRage(this.maxRage*item.ragePercent/100 + item.rageFlat);

		if(item.revive){
			this.alive = true;
			this.statusTurns = 0;
			this.statusType = 0;
			this.shiftTurns = 0;
			this.shiftType = 0;
		}
	}
	/**
	 * Returns false for items with no buff type or no turns. Otherwise the offset is a percentage
	 * of the working stat plus a flat amount.
	 */
	private boolean applyBuff(Item item){
		if(item.shiftType == 0 || item.shiftTurns <= 0){
			return false;
		}
		this.shiftTurns = item.shiftTurns;
		this.shiftType = item.shiftType;
		// A new buff replaces the old one, so no earlier shift stays in the working stats.
		this.maxAtkShift = this.minAtkShift = this.defShift = this.speedShift = 0;
		switch(item.shiftType){
			case 1:
				// Example: maxAtk 100, shiftPercent 20, shiftFlat 5 gives a max attack shift of
				// 25.
				this.maxAtkShift = this.maxAtk * item.shiftPercent/100 + item.shiftFlat;
				this.minAtkShift = this.minAtk * item.shiftPercent/100 + item.shiftFlat;
				break;
			case 2:
				this.defShift = this.def * item.shiftPercent/100 + item.shiftFlat;
				break;
			case 3:
				this.speedShift = this.speed * item.shiftPercent/100 + item.shiftFlat;
				break;
		}
		this.updateStatusSprite(false);
		// Applies the buff at once, which also uses up one of its turns.
		this.updateShift();
		return true;
	}
	/**
	 * Clears both the status and the buff, but the shift offsets keep their values until the next
	 * applyBuff.
	 */
	public void clearStatus() {
		statusTurns = 0;
		statusType = 0;
		shiftTurns = 0;
		shiftType = 0;
		if(statusSprite != null) {
			statusSprite.setActive(false);
		}

	}
}
