/*
 * Plays one skill's battle effect from start to teardown. enterStage loads the sprite sheet named
 * by the skill and fills sprites with a layout chosen by skill.type. On each update, advanceCursor
 * releases the next waiting sprites and the released ones are stepped. Once the last sprite's
 * elapsed passes its total, update rolls statuses, handles stealing and calls exitStage. Type 6
 * builds no sprites: it drives the static particle arrays through updateParticles and
 * paintParticles and ends on a cooldown. resolveHits and attackUnit apply damage, healing or a hit
 * animation to the targets according to mode, while particle state and loaded images live in
 * static fields or SceneManager's cache shared by all instances.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScene {
    /**
     * Same array as caster.targets, assigned in enterStage and nulled in exitStage; every per-unit
     * sprite block and every damage, heal and status loop is sized by its length.
     */
    Unit[] targets;
    BuffInfo skill;
    Unit caster;
    /**
     * Layout depends on skill.type as set in enterStage; update ends the stage by the timer of the
     * last entry, and null here makes update and paint skip all sprite work.
     */
    Sprite[] sprites;
    /**
     * Index of the sprite advanceCursor released most recently; it only grows during a stage and
     * is reset to 0 by enterStage for the types that chain sprites.
     */
    public int cursor;
    /**
     * Copied from skill.mode by readStageParams; resolveHits attacks on 0, heals on 1 and plays a
     * hit animation on any other value.
     */
    public byte mode;
    /**
     * Set by attackUnit, cleared by resolveHits in mode 0 when no sprite is ready and by
     * exitStage; while true, update makes flashScreen set a screen effect every frame.
     */
    public boolean flashing;
    /**
     * Set for types 5 and 6 and reset by exitStage; it switches rollStatuses to trying one random
     * status per unit.
     */
    public boolean randomStatus;
    /**
     * Only type 0 sets this; while true, paint draws the decor layers before the sprites.
     */
    public boolean highlight;
    public Animation spriteSheet;
    /**
     * Set to skill.baseFrame by readStageParams and back to 0 by exitStage.
     */
    public int tick;
    /**
     * Five x, y pairs: (170,100), (115,130), (115,190), (170,220) and (160,160). Type 0 places its
     * still sprites at pairs 1, 2 and 4 and starts one moving sprite on the y of each pair.
     */
    public static final short[] layoutCoords = {170, 100, 115, 130, 115, 190, 170, 220, 160, 160};
    /**
     * Upper bound given to randomInt when updateParticles picks each particle's frame, which
     * paintParticles then uses as an index into SceneManager.particleImages.
     */
    public static byte particleImageCount = 2;
    /**
     * updateParticles decrements first and ends the effect only once cooldown is below zero, so a
     * value of 90 ends it on the 91st call.
     */
    public static byte cooldownReset = 90;
    /**
     * Loop bound for updateParticles and paintParticles; static like every particle field, so one
     * particle effect is shared by all instances.
     */
    private static int particleCount;
    /**
     * These parallel arrays hold one particle per index and are created zero-filled by
     * initParticles.
     */
    static int[] particleX;
    static int particleY[];
    static int particleFrame[];
    static int particleDx[];
    static int particleSpeed[];
    static int particleLife[];
    /**
     * The 24 values sum to zero, so if frameCounter runs through 24 consecutive values during the
     * effect, each target's x ends where it began.
     */
    static int[] circleOffsets = {0, 0, 0, -1, -1, -1, -2, -2, -2, -1, -1, -1, 0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 1, 1};
    /**
     * Counts particle updates down from cooldownReset; updateParticles ends the stage once it
     * drops below zero.
     */
    static int cooldown;

    /**
     * Order matters here. loadSkillSprites loads spriteSheet before any Sprite is built from it, and skill
     * must be set before readStageParams reads it. Every type except 0 and 6 reads targets[0] or the
     * last sprite, so the caster's group must not be empty.
     */
    public void enterStage(BuffInfo skill, Unit caster) {
        this.skill = skill;
        this.loadSkillSprites(skill);
        this.caster = caster;
        // An array reference, so targets and caster.targets are the same array until exitStage
        // nulls this field.
        this.targets = caster.targets;
        this.readStageParams();
        int[] velocity;
        // The screen effect set here is cleared by setScreenEffect((byte) 0, 0) in exitStage.
        if (this.skill.showIntro) {
            SceneManager.setScreenEffect((byte) 1, 0);
        }

        int index = 0;
        switch (this.skill.type) {
            case 0:
                // Type 0 disables every player unit; exitStage re-enables all of them whatever the
                // type.
                for (int i = 0; i < GameCanvas.instance.sceneManager.playerUnits.length; i++) {
                    GameCanvas.instance.sceneManager.playerUnits[i].enabled = false;
                }

                // Type 0 uses 11 fixed sprites followed by one sprite per unit. advanceCursor and
                // update treat the last targets.length slots as the per-unit block, so that block
                // must stay at the end.
                this.sprites = new Sprite[11 + this.targets.length];
                // Sprites 0 to 2 have zero velocity; sprite 0 uses the seven-argument constructor
                // while the others pass an extra true.
                this.sprites[0] = new Sprite(this.spriteSheet, this.skill.baseFrame, layoutCoords[2], layoutCoords[3], 0, 0, false);
                this.sprites[1] = new Sprite(this.spriteSheet, this.skill.baseFrame, layoutCoords[4], layoutCoords[5], 0, 0, false, true);
                this.sprites[2] = new Sprite(this.spriteSheet, this.skill.baseFrame, layoutCoords[8], layoutCoords[9], 0, 0, false, true);
                // interpolate gets start (280, y), end (-100, y) and 80, and its first two results
                // are passed as the sprite's fifth and sixth arguments; the same call is repeated
                // for the y of each layout pair.
                velocity = ErrorLogger.interpolate(280, layoutCoords[1], -100, layoutCoords[1], 80);
                this.sprites[3] = new Sprite(this.spriteSheet, this.skill.baseFrame, 280, layoutCoords[1], velocity[0], velocity[1], false, true);
                this.sprites[3].setSpeed(6);
                velocity = ErrorLogger.interpolate(280, layoutCoords[3], -100, layoutCoords[3], 80);
                this.sprites[4] = new Sprite(this.spriteSheet, this.skill.baseFrame, 280, layoutCoords[3], velocity[0], velocity[1], false, true);
                this.sprites[4].setSpeed(6);
                velocity = ErrorLogger.interpolate(280, layoutCoords[5], -100, layoutCoords[5], 80);
                this.sprites[5] = new Sprite(this.spriteSheet, this.skill.baseFrame, 280, layoutCoords[5], velocity[0], velocity[1], false, true);
                this.sprites[5].setSpeed(6);
                velocity = ErrorLogger.interpolate(280, layoutCoords[7], -100, layoutCoords[7], 80);
                this.sprites[6] = new Sprite(this.spriteSheet, this.skill.baseFrame, 280, layoutCoords[7], velocity[0], velocity[1], false, true);
                this.sprites[6].setSpeed(6);
                velocity = ErrorLogger.interpolate(280, layoutCoords[9], -100, layoutCoords[9], 80);
                this.sprites[7] = new Sprite(this.spriteSheet, this.skill.baseFrame, 280, layoutCoords[9], velocity[0], velocity[1], false, true);
                this.sprites[7].setSpeed(6);
                // Type 0 uses frames baseFrame to baseFrame+5 of the sheet, the per-unit block
                // taking the last one.
                this.sprites[8] = new Sprite(this.spriteSheet, this.skill.baseFrame + 2, 120, 140, 0, 0, false, true);
                this.sprites[9] = new Sprite(this.spriteSheet, this.skill.baseFrame + 3, layoutCoords[8], layoutCoords[9], 0, 0, false, true);
                velocity = ErrorLogger.interpolate(280, layoutCoords[9], -100, layoutCoords[9], 80);
                this.sprites[10] = new Sprite(this.spriteSheet, this.skill.baseFrame + 4, layoutCoords[8], layoutCoords[9], velocity[0], velocity[1], false, true);

                for (index = 0; index < this.targets.length; ++index) {
                    this.sprites[11 + index] = new Sprite(this.spriteSheet, this.skill.baseFrame + 5, this.targets[index].x, this.targets[index].y, 0, 0, false, true);
                }

                this.cursor = 0;
                break;
            case 1:
            case 3:
                this.sprites = new Sprite[2 + this.targets.length];
                // index holds a side flag here, 1 when caster.side is 1, passed as index != 0 to
                // the Sprite constructor; cases 2, 4, 5, 7, 9 and 16 to 18 repeat this before
                // reusing index as a loop counter.
                index = this.caster.side == 1 ? 1 : 0;
                this.sprites[0] = new Sprite(this.spriteSheet, this.skill.baseFrame, 120, 190, 0, 0, index != 0, false);
                this.sprites[1] = new Sprite(this.spriteSheet, this.skill.baseFrame + 1, 120, 160, 0, 0, index != 0, true);

                // Each per-unit sprite starts at its target's current x and y.
                for (int i = 0; i < this.targets.length; ++i) {
                    this.sprites[2 + i] = new Sprite(this.spriteSheet, this.skill.baseFrame + 2, this.targets[i].x, this.targets[i].y, 0, 0, false, true);
                }

                this.cursor = 0;
                break;
            case 2:
            case 4:
            case 5:
                // Types 2, 4 and 5 share one layout; only type 5 also switches rollStatuses to
                // random mode.
                if (this.skill.type == 5) {
                    this.randomStatus = true;
                }

                // Layout is slot 0 for the caster, slots 1..n for the first per-unit sprites, and
                // slots n+1..2n for the second per-unit sprites, where n = targets.length.
                // advanceCursor walks these three ranges in order.
                this.sprites = new Sprite[1 + this.targets.length * 2];
                index = this.caster.side == 1 ? 1 : 0;
                this.sprites[0] = new Sprite(this.spriteSheet, this.skill.baseFrame, 120, 190, 0, 0, index != 0, false);

                for (index = 0; index < this.targets.length; ++index) {
                    this.sprites[1 + index] = new Sprite(this.spriteSheet, this.skill.baseFrame + 1, this.targets[index].x, this.targets[index].y, 0, 0, false, true);
                }

                for (index = 0; index < this.targets.length; ++index) {
                    this.sprites[1 + this.targets.length + index] = new Sprite(this.spriteSheet, this.skill.baseFrame + 2, this.targets[index].x, this.targets[index].y, 0, 0, false, true);
                }

                this.cursor = 0;
                break;
            case 6:
                this.randomStatus = true;
                // Type 6 builds no sprites. It is driven by updateParticles and ends through the
                // cooldown, not through the last sprite's timer.
                initParticles(40);
                break;
            case 7:
            case 9:
                // Types 7 and 9 share the layout below, but only type 7 clears caster.active;
                // exitStage sets it back to true.
                if (this.skill.type == 7) {
                    this.caster.active = false;
                }

                this.sprites = new Sprite[3];
                index = this.caster.side == 1 ? 1 : 0;
                this.sprites[0] = new Sprite(this.spriteSheet, this.skill.baseFrame, this.caster.x, this.caster.y, 0, 0, index != 0, false);
                // The middle sprite starts on the caster with the velocity interpolate gives
                // toward the first target, at speed 3 in types 7 and 9; types 16 to 18 build it
                // without setSpeed.
                velocity = ErrorLogger.interpolate(this.caster.x, this.caster.y, this.targets[0].x, this.targets[0].y, 80);
                this.sprites[1] = new Sprite(this.spriteSheet, this.skill.baseFrame + 1, this.caster.x, this.caster.y, velocity[0], velocity[1], index != 0, true);
                this.sprites[1].setSpeed(3);
                this.sprites[2] = new Sprite(this.spriteSheet, this.skill.baseFrame + 2, this.targets[0].x, this.targets[0].y, 0, 0, index != 0, true);
                this.cursor = 0;
                break;
            case 8:
            case 13:
            case 14:
            case 15:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 47:
            case 48:
            case 49:
                // One sprite per target with the base frame. advanceCursor has no case for these
                // types, so it releases none of them; update steps each one whose waiting flag is
                // false and ends on the last one's timer.
                this.sprites = new Sprite[this.targets.length];

                for (index = 0; index < this.sprites.length; ++index) {
                    this.sprites[index] = new Sprite(this.spriteSheet, this.skill.baseFrame, this.targets[index].x, this.targets[index].y, 0, 0, false);
                }
                break;
            case 10:
            case 11:
            case 12:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 34:
            case 35:
            case 36:
            case 46:
                // A single sprite on the first target, so its timer alone ends the stage.
                this.sprites = new Sprite[1];
                this.sprites[0] = new Sprite(this.spriteSheet, this.skill.baseFrame, this.targets[0].x, this.targets[0].y, 0, 0, false);
                break;
            case 16:
            case 17:
            case 18:
                // Types 16 to 18 always clear caster.active, unlike cases 7 and 9 where only type
                // 7 does.
                this.caster.active = false;
                this.sprites = new Sprite[3];
                index = this.caster.side == 1 ? 1 : 0;
                this.sprites[0] = new Sprite(this.spriteSheet, this.skill.baseFrame, this.caster.x, this.caster.y, 0, 0, index != 0, false);
                velocity = ErrorLogger.interpolate(this.caster.x, this.caster.y, this.targets[0].x, this.targets[0].y, 80);
                this.sprites[1] = new Sprite(this.spriteSheet, this.skill.baseFrame + 1, this.caster.x, this.caster.y, velocity[0], velocity[1], index != 0, true);
                this.sprites[2] = new Sprite(this.spriteSheet, this.skill.baseFrame + 2, this.targets[0].x, this.targets[0].y, 0, 0, index != 0, true);
                this.cursor = 0;
        }

    }

    /**
     * Used as the common teardown. caster must still be set when its flags are restored, so caster
     * and targets are nulled last. Clearing flashing also stops flashScreen from reading the nulled
     * skill.
     */
    public void exitStage() {
        // Runs for every type, so the player units disabled by type 0 are enabled again here.
        for (int i = 0; i < GameCanvas.instance.sceneManager.playerUnits.length; i++) {
            GameCanvas.instance.sceneManager.playerUnits[i].enabled = true;
        }

        this.spriteSheet = null;
        this.sprites = null;
        this.randomStatus = false;
        this.caster.active = true;
        this.skill = null;
        this.caster.effectDone = true;
        this.flashing = false;
        this.caster = null;
        this.targets = null;
        this.tick = 0;
        // overlayTimer is reset to 10 and the screen effect set by enterStage or flashScreen is
        // cleared on every exit.
        SceneManager.overlayTimer = 10;
        SceneManager.setScreenEffect((byte) 0, 0);
    }

    /**
     * Copies mode and baseFrame from skill, so skill must already be set; enterStage calls it
     * right after assigning targets.
     */
    public void readStageParams()
    {
        this.mode = this.skill.mode;
        this.tick = this.skill.baseFrame;
    }

    /**
     * Type 6 calls this with 40. The fields are static, so a new call replaces the arrays of any
     * running effect and restarts cooldown.
     */
    private static void initParticles(int count)
    {
        particleCount = count;
        cooldown = cooldownReset;
        // A count of zero or less drops the arrays. updateParticles and paintParticles loop only up to
        // particleCount, so no array is read in that case.
        if (count <= 0) {
            particleX = null;
            particleY = null;
            particleDx = null;
            particleSpeed = null;
        } else
        {
            // New int arrays are zero-filled, so on the first updateParticles every particle has x
            // 0, meets the x <= 0 test and is moved to a fresh random position.
            particleX = new int[particleCount];
            particleY = new int[particleCount];
            particleFrame = new int[particleCount];
            particleDx = new int[particleCount];
            particleSpeed = new int[particleCount];
            particleLife = new int[particleCount];
        }
    }

    /**
     * update calls this once per frame while skill.type is 6. It decrements cooldown first, then
     * moves the particles and shifts the targets, and on the call where cooldown goes negative it
     * resolves the hit and exits.
     */
    public void updateParticles()
    {
        cooldown--;
        for (int i = 0; i < particleCount; i++) {
            // respawn particles that left the screen above the top edge
            if ((particleX[i] <= 0) || (particleY[i] >= Dialog.clipH)) {
                // Even indexes restart with y between -80 and -40, odd ones between -40 and 0 with
                // an x range reaching 20 past clipW, so the respawned particles are staggered.
                if ((i & 1) == 0) {
                    particleX[i] = ErrorLogger.randomInt(0, Dialog.clipW);
                    particleY[i] = ErrorLogger.randomInt(-80, -40);
                } else {
                    particleX[i] = ErrorLogger.randomInt(0, Dialog.clipW + 20);
                    particleY[i] = ErrorLogger.randomInt(-40, 0);
                }
                // Each respawn picks a sideways drift between -2 and 2 and a speed between 4 and
                // 7, added to x and y on every call.
                particleDx[i] = ErrorLogger.randomInt(-2, 2);
                particleSpeed[i] = ErrorLogger.randomInt(4, 7);
            }
            // The frame is re-rolled on every call, not only at respawn.
            particleFrame[i] = ErrorLogger.randomInt(0, particleImageCount);
            particleX[i] += particleDx[i];
            particleY[i] += particleSpeed[i];
        }
        // shake the targets sideways while the effect runs
        for (int i = 0; i < this.targets.length; i++) {
            // The index is frameCounter modulo 24, so all targets get the same offset in a given
            // frame; nothing here restores x afterwards.
            this.targets[i].x += circleOffsets[(ErrorLogger.frameCounter % circleOffsets.length)];
        }
        if (cooldown < 0) {
            // Every unit is prepared before any unit is attacked. exitStage must come last because
            // attackUnit and rollStatuses read caster, targets and skill, which it nulls.
            for (int i = 0; i < this.targets.length; i++) {
                this.targets[i].prepareTurn();
            }
            for (int i = 0; i < this.targets.length; i++) {
                attackUnit(this.targets[i]);
            }
            rollStatuses();
            exitStage();
        }
    }

    /**
     * Called at the end of every update; a flashType other than 0, 1 and 2 leaves the screen
     * effect unchanged.
     */
    public void flashScreen()
    {
        // Runs on every update while flashing is true. 16711680 is 0xFF0000 and 16777215 is
        // 0xFFFFFF.
        if (this.flashing) {
            switch (this.skill.flashType)
            {
                case 0:
                    SceneManager.setScreenEffect((byte)1, 16711680);
                    break;
                case 1:
                    SceneManager.setScreenEffect((byte)1, 16777215);
                    break;
                case 2:
                    // Uses effect 4 with -1 in place of effect 1 with a colour.
                    SceneManager.setScreenEffect((byte)4, -1);
            }
        }
    }

    /**
     * Called at the start of each update, before the sprites are stepped. It releases sprites by
     * clearing their waiting flag, and the stage moves on when the sprite at cursor has waiting
     * set.
     */
    public void advanceCursor()
    {
        switch (this.skill.type)
        {
            case 0:
            case 1:
            case 3:
                if (this.skill.type == 0) {
                    // Cursor values 3 to 7 are the five sprites started at x 280, so highlight is
                    // on while one of them is the current sprite.
                    if ((this.cursor > 2) && (this.cursor < 8)) {
                        this.highlight = true;
                    } else {
                        this.highlight = false;
                    }
                }
                // sprites.length - targets.length is the first per-unit slot. For type 1 with 3
                // targets there are 5 slots and the block is 2 to 4. When sprite 1 waits, cursor
                // becomes 2 and sprite 2 is released. In the same call the next block releases
                // sprites 2, 3 and 4 and leaves cursor at 5, so neither block runs again.
                if ((this.cursor < this.sprites.length - this.targets.length) && (this.sprites[this.cursor].waiting)) {
                    this.cursor += 1;
                    this.sprites[this.cursor].waiting = false;
                }
                if ((this.cursor >= this.sprites.length - this.targets.length) && (this.cursor < this.sprites.length)) {
                    for (int i = this.sprites.length - this.targets.length; i < this.sprites.length; i++) {
                        this.sprites[i].waiting = false;
                        this.cursor += 1;
                    }
                }
                break;
            case 2:
            case 4:
            case 5:
                // Caster phase: once slot 0 waits, all first per-unit sprites 1..n are released
                // together.
                if (this.cursor < 1) {
                    if (this.sprites[this.cursor].waiting) {
                        this.cursor += 1;
                        for (int i = 1; i < this.targets.length + 1; i++) {
                            this.sprites[i].waiting = false;
                        }
                    }
                } else if ((this.cursor >= 1) && (this.cursor < this.targets.length + 1)) {
                    // Adds one for each first per-unit sprite that is waiting, recounting them on
                    // every call. Cursor enters this branch at n or less and gains at most n, so
                    // it ends at 2n or less and the next branch still runs; for n = 2, cursor 1
                    // with both waiting becomes 3.
                    for (int i = 1; i < this.targets.length + 1; i++) {
                        if (this.sprites[i].waiting) {
                            this.cursor += 1;
                        }
                    }
                } else if ((this.cursor >= 1 + this.targets.length) &&
                        (this.cursor < this.targets.length * 2 + 1)) {
                    // Releases all second per-unit sprites and adds n, taking cursor from at least
                    // n+1 to at least 2n+1, past every branch.
                    for (int i = 1 + this.targets.length; i < this.targets.length * 2 + 1; i++) {
                        this.sprites[i].waiting = false;
                        this.cursor += 1;
                    }
                }
                break;
            case 7:
            case 9:
            case 16:
            case 17:
            case 18:
                // A plain chain over the three sprites: each time the current one waits, the next
                // is released, stopping at the last.
                if ((this.cursor < this.sprites.length - 1) && (this.sprites[this.cursor].waiting)) {
                    this.cursor += 1;
                    this.sprites[this.cursor].waiting = false;
                }

        }
    }

    public void update()
    {
        // This test comes before the sprites check because type 6 has no sprites. If updateParticles
        // exits the stage, skill and sprites become null and this call stops at the null check.
        if ((this.skill != null) && (this.skill.type == 6)) {
            updateParticles();
        }
        if (this.sprites == null) {
            return;
        }
        // Sprites released by advanceCursor are stepped in the same call.
        advanceCursor();
        for (int i = 0; i < this.sprites.length; i++) {
            if (!this.sprites[i].waiting) {
                this.sprites[i].update();
            }
        }
        // Only the last array entry decides the end: for types 0 to 5 it is the last per-unit
        // sprite, and for types 7, 9 and 16 to 18 the sprite on the first target.
        if (this.sprites[(this.sprites.length - 1)].elapsed > this.sprites[(this.sprites.length - 1)].total) {
            // rollStatuses and collectLoot read targets and skill, so exitStage must run after them.
            rollStatuses();
            collectLoot();
            exitStage();
        }
        flashScreen();
    }

    // loads the sprite sheet and frame images named by the skill
    public void loadSkillSprites(BuffInfo skill)
    {
        this.loadSprites(skill.animationName, skill.imageNames);
    }

    /**
     * Applies the skill's effect to all targets when any released sprite reports isReady. It keeps
     * no record of earlier calls, so the effect is applied again on every call in which that still
     * holds.
     */
    public void resolveHits()
    {
        if (this.sprites == null) {
            return;
        }
        boolean finished = false;

        // One ready, released sprite is enough; the loop does not stop at it.
        for (int i = 0; i < this.sprites.length; i++) {
            if ((this.sprites[i].isReady()) && (!this.sprites[i].waiting)) {
                finished = true;
            }
        }
        if (this.mode == 0) {
            if (finished) {
                for (int i = 0; i < this.targets.length; i++) {
                    attackUnit(this.targets[i]);
                }
            } else {
                // In mode 0, flashing is cleared whenever no sprite is ready, so flashScreen keeps
                // the flash going only while a hit is active.
                this.flashing = false;
            }
        } else if (this.mode == 1) {
            if (finished) {
                for (int i = 0; i < this.targets.length; i++) {
                    // healed is set before applyHeal, also on dead targets that applyHeal skips.
                    this.targets[i].healed = true;
                    applyHeal(this.targets[i]);
                }
            }
        } else if (finished) {
            for (int i = 0; i < this.targets.length; i++) {
                // Other modes deal no damage and no heal; they only clear healed and set anim
                // state 3, the same state attackUnit sets.
                this.targets[i].healed = false;
                this.targets[i].setAnimState(3);
            }
        }
    }

    /**
     * Worked example: baseDamage 30 and power 150 give 30*150/100 = 45, and a critical gives
     * 30*2*150/100 = 90. Multiplying before dividing keeps small values: baseDamage 7 and power 50
     * give 350/100 = 3.
     */
    public void attackUnit(Unit target)
    {
        target.healed = false;
        this.flashing = true;
        // A non-zero fixedDamage bypasses every other rule. The canKill branch overwrites
        // damageTaken with target.maxHp instead of adding to it.
        if (target.fixedDamage != 0) {
            int dmg = target.fixedDamage;
            // Each branch shows its amount as a floating number of kind 1 before applying it.
            SceneManager.addFloatingNumber((byte) 1, dmg, target);
                target.damageTaken += dmg;
        } else if (this.caster.canKill(target)) {
                int dmg = target.maxHp;
                SceneManager.addFloatingNumber((byte) 1, dmg, target);
                target.damageTaken = dmg;
            } else if (this.caster.rollCritical()) {
                int dmg = this.caster.baseDamage(target) * 2 * this.skill.power / 100;
                SceneManager.addFloatingNumber((byte) 1, dmg, target);
                    target.damageTaken += dmg;
        } else {
                int dmg = this.caster.baseDamage(target) * this.skill.power / 100;
                SceneManager.addFloatingNumber((byte) 1, dmg, target);
                    target.damageTaken += dmg;
        }
        // These three calls follow every branch, so each hit resets the target's action and
        // restarts its animation in state 3.
        target.setAction((byte) 0, 0);
        target.restartAnim();
        target.setAnimState(3);
    }

    /**
     * resolveHits calls this in mode 1 for each target on every call in which a sprite is ready.
     */
    public void applyHeal(Unit target)
    {
        // Dead targets get no change. An example: baseGain 5, maxHp 40 and gainPercent 25 give 5
        // + 40*25/100 = 15. A sum of zero or less is not applied.
        if (!target.dead) {
            int dmg = this.skill.baseGain + target.maxHp * this.skill.gainPercent / 100;
            if (dmg > 0) {
                    target.addHp(dmg);
                    SceneManager.addFloatingNumber((byte) 2, dmg, target);
            }
            if (this.skill.healBonus > 0) {
                    // regenPerTurn is overwritten with healBonus, not added to.
                    target.regenPerTurn = this.skill.healBonus;
                    // healBonus is added to hp (capped at maxHp), apart from the gain applied above.
                    target.addHp(this.skill.healBonus);
                    target.setAction((byte) 8, this.skill.healBonus);
            }
            // Action 10 is set for every living target, even when neither the gain nor the bonus
            // applied.
            target.setAction((byte) 10, 0);
        }
    }

    /**
     * update calls this just before exitStage. Only steals equal to 1 takes items, while
     * rollItemDrop refuses only steals 0, so values other than 0 and 1 do nothing here.
     */
    public void collectLoot()
    {
        if (this.skill.steals == 1) {
            for (int i = 0; i < this.targets.length; i++) {
                // The drop roll is made before the isEmpty test, so a target with no drops still
                // uses a roll. The first element of drops is taken and removed, so one target
                // gives at most one item per stage.
                if ((rollItemDrop()) && (!this.targets[i].drops.isEmpty())) {
                    Buff loot = (Buff) this.targets[i].drops.elementAt(0);
                    this.targets[i].drops.removeElementAt(0);
                    // overlayText is overwritten for each target, so only the message from the
                    // last target remains.
                    SceneManager.overlayText = new StringBuffer().append("获得").append(loot.toString()).toString();
                    GameCanvas.camp.addItem(loot, 1);
                }     else
                {
                    SceneManager.overlayText = "什么都没有偷到";
                }
            }
        }
    }

    /**
     * update and updateParticles call this before exitStage, since it reads skill and targets.
     */
    public void rollStatuses()
    {
        for (int i = 0; i < this.targets.length; i++) {
            Unit unit = this.targets[i];
            // In randomStatus mode each unlocked unit tries one randomly chosen status and gets
            // nothing if that roll fails. Locked units skip all rolls here, including the transform
            // one.
            if (this.randomStatus) {
                // randomStatus stages try one random status effect per unit
                int action = ErrorLogger.randomInt(0, 5);
                if (!unit.locked) {
                    switch (action)
                    {
                        case 0:
                            if (rollConfuse(unit.side)) {
                                // Confuse, poison and sleep each zero the other two of these three
                                // timers when they take hold; stun and transform zero none.
                                unit.sleepTimer = 0;
                                unit.poisonTimer = 0;
                                unit.setAction((byte) 5, 2);
                            }
                            break;
                        case 1:
                            if (rollPoison(unit.side)) {
                                unit.sleepTimer = 0;
                                unit.confuseTimer = 0;
                                unit.setAction((byte) 2, 2);
                            }
                            break;
                        case 2:
                            if (rollSleep(unit.side)) {
                                unit.confuseTimer = 0;
                                unit.poisonTimer = 0;
                                unit.setAction((byte) 3, 2);
                            }
                            break;
                        case 3:
                            if (rollStun(unit.side)) {
                                unit.setAction((byte) 4, 2);
                            }
                            break;
                        case 4:
                            if (rollTransform(unit.side)) {
                                unit.targetX = unit.homeX;
                                unit.targetY = unit.homeY;
                                unit.setAction((byte) 1, 2);
                            }
                            break;
                    }
                }
            }
            else {
                // Outside randomStatus mode the first status whose roll passes wins, in the order
                // confuse, poison, sleep, stun.
                if (!unit.locked) {
                    if (rollConfuse(unit.side)) {
                        unit.sleepTimer = 0;
                        unit.poisonTimer = 0;
                        unit.setAction((byte) 5, 2);
                    } else if (rollPoison(unit.side)) {
                        unit.sleepTimer = 0;
                        unit.confuseTimer = 0;
                        unit.setAction((byte) 2, 2);
                    } else if (rollSleep(unit.side)) {
                        unit.confuseTimer = 0;
                        unit.poisonTimer = 0;
                        unit.setAction((byte) 3, 2);
                    } else if (rollStun(unit.side)) {
                        unit.setAction((byte) 4, 2);
                    }
                }
                // The transform roll is made separately from the others and even for locked units.
                if (rollTransform(unit.side)) {
                    unit.targetX = unit.homeX;
                    unit.targetY = unit.homeY;
                    unit.setAction((byte) 1, 2);
                }
            }
            // Runs after the rolls, so it sees any status the setAction calls above produced.
            switch (unit.status)
            {
                // Status codes match the action codes used in the rolls: 1 clears transformTimer,
                // 2 poison, 3 sleep, 4 stun and 5 confuse; status 6 only gets action 11.
                case 1:
                    unit.transformTimer = 0;
                    unit.setAction((byte) 11, 0);
                    break;
                case 2:
                    unit.poisonTimer = 0;
                    unit.setAction((byte) 11, 0);
                    break;
                case 3:
                    unit.sleepTimer = 0;
                    unit.setAction((byte) 11, 0);
                    break;
                case 4:
                    unit.stunTimer = 0;
                    unit.setAction((byte) 11, 0);
                    break;
                case 5:
                    unit.confuseTimer = 0;
                    unit.setAction((byte) 11, 0);
                    break;
                case 6:
                    unit.setAction((byte) 11, 0);
            }
        }
    }

    public boolean rollItemDrop()
    {
        if (this.skill.steals == 0) {
            return false;
        }
        // Only the zero test uses the per-effect rate fields. Every roll compares against the same
        // skill.chance.
        int roll = ErrorLogger.randomInt(0, 100);
        // With chance 25, rolls below 25 pass.
        if (roll < this.skill.chance) {
            return true;
        }
        return false;
    }

    /**
     * All five status rolls first check their own inflicts field, then share skill.chance and, for
     * side 0, Unit.accuracyBonus.
     */
    public boolean rollPoison(int side)     {
        if (this.skill.inflictsPoison == 0) {
            return false;
        }
        int roll = ErrorLogger.randomInt(0, 100);
        if (side == 0) {
            // Side 0 units get Unit.accuracyBonus. A roll r passes when r < chance + bonus, so
            // chance 30 with a bonus of 10 accepts r below 40.
            if (roll - Unit.accuracyBonus < this.skill.chance) {
                return true;
            }
        } else  if (roll < this.skill.chance)  {
            return true;
        }
        return false;
    }

    /**
     * Same test as rollPoison, enabled by inflictsSleep.
     */
    public boolean rollSleep(int side)
    {
        if (this.skill.inflictsSleep == 0) {
            return false;
        }
        int roll = ErrorLogger.randomInt(0, 100);
        if (side == 0) {
            if (roll - Unit.accuracyBonus < this.skill.chance) {
                return true;
            }
        } else if (roll < this.skill.chance)
        {
            return true;
        }
        return false;
    }

    /**
     * Same test as rollPoison, enabled by inflictsConfusion.
     */
    public boolean rollConfuse(int side)
    {
        if (this.skill.inflictsConfusion == 0) {
            return false;
        }
        int roll = ErrorLogger.randomInt(0, 100);
        if (side == 0) {
            if (roll - Unit.accuracyBonus < this.skill.chance) {
                return true;
            }
        } else if (roll < this.skill.chance)
        {
            return true;
        }
        return false;
    }

    /**
     * Same test as rollPoison, enabled by inflictsStun.
     */
    public boolean rollStun(int side)
    {
        if (this.skill.inflictsStun == 0) {
            return false;
        }
        int roll = ErrorLogger.randomInt(0, 100);
        if (side == 0) {
            if (roll - Unit.accuracyBonus < this.skill.chance) {
                return true;
            }
        } else if (roll < this.skill.chance)
        {
            return true;
        }
        return false;
    }

    /**
     * Same test as rollPoison, enabled by inflictsTransform; rollStatuses may call it for locked
     * units.
     */
    public boolean rollTransform(int side)
    {
        if (this.skill.inflictsTransform == 0) {
            return false;
        }
        int roll = ErrorLogger.randomInt(0, 100);
        if (side == 0) {
            if (roll - Unit.accuracyBonus < this.skill.chance) {
                return true;
            }
        } else if (roll < this.skill.chance)
        {
            return true;
        }
        return false;
    }

    /**
     * Draws the particles for type 6, then, when sprites exist, the optional decor and the sprites
     * in array order, so later slots are drawn over earlier ones.
     */
    public void paint(Graphics g)
    {
        if ((this.skill != null) && (this.skill.type == 6)) {
            paintParticles(g);
        }
        if (this.sprites == null)
            return;
        if (this.highlight)   {

            // The decor is clipped by Dialog.applyClip and drawn at offset (0, 80), its layer
            // chosen by frameCounter % 3 so the three arrangements cycle from frame to frame.
            Dialog.applyClip(g);
            paintDecor(g, 0, 80, ErrorLogger.frameCounter % 3);
        }
        for (int i = 0; i < this.sprites.length; i++) {
            // Null entries are skipped.
            if (this.sprites[i] != null) this.sprites[i].paint(g);
        }
    }

    /**
     * paint calls this only for type 6, whose enterStage has already filled the arrays through
     * initParticles.
     */
    public void paintParticles(Graphics g) {
        for (int i = 0; i < particleCount; i++) {
            ErrorLogger.drawImage(g, SceneManager.particleImages[particleFrame[i]], particleX[i], particleY[i], 0);
        }
    }

    /**
     * Draws one of three fixed arrangements of paintTree, paintCloud and paintHill shapes offset
     * by (offsetX, offsetY); any other layerIndex draws nothing.
     */
    public static void paintDecor(Graphics g, int offsetX, int offsetY, int layerIndex)
    {
        if (layerIndex == 0)
        {
            paintTree(g, offsetX + 52, offsetY);
            paintCloud(g, offsetX + 94, offsetY + 14);
            paintHill(g, offsetX + 55, offsetY + 24);
            paintHill(g, offsetX + 155, offsetY + 47);
            paintHill(g, offsetX + 191, offsetY + 60);
            paintTree(g, offsetX - 8, offsetY + 100);
            paintTree(g, offsetX - 47, offsetY + 53);
            paintCloud(g, offsetX - 19, offsetY + 87);
        }
        else if (layerIndex == 1)
        {
            paintTree(g, offsetX + 171, offsetY);
            paintCloud(g, offsetX + 72, offsetY + 6);
            paintHill(g, offsetX + 35, offsetY + 27);
            paintHill(g, offsetX + 127, offsetY + 43);
            paintTree(g, offsetX + 71, offsetY + 69);
            paintTree(g, offsetX + 94, offsetY + 100);
            paintCloud(g, offsetX + 163, offsetY + 84);
            paintHill(g, offsetX + 186, offsetY + 61);
        }
        else if (layerIndex == 2)
        {
            paintCloud(g, offsetX, offsetY);
            paintCloud(g, offsetX + 10, offsetY + 15);
            paintHill(g, offsetX - 26, offsetY + 13);
            paintHill(g, offsetX + 106, offsetY + 21);
            paintCloud(g, offsetX + 166, offsetY + 36);
            paintHill(g, offsetX + 213, offsetY + 51);
            paintTree(g, offsetX + 172, offsetY + 95);
            paintTree(g, offsetX + 185, offsetY + 77);
        } }
    /**
     * Draws four horizontal lines on rows offsetY to offsetY+3 in three colours, and leaves the
     * last colour set on g.
     */
    public static void paintCloud(Graphics g, int offsetX, int offsetY) {
        g.setColor(2142426);
        g.drawLine(offsetX + 1, offsetY, offsetX + 5, offsetY);
        g.drawLine(offsetX, offsetY + 1, offsetX + 34, offsetY + 1);
        g.setColor(16777215);
        g.drawLine(offsetX, offsetY + 2, offsetX + 41, offsetY + 2);
        g.setColor(6679551);
        g.drawLine(offsetX, offsetY + 3, offsetX + 57, offsetY + 3);
    }

    /**
     * Draws five lines on rows offsetY to offsetY+3; the last one redraws most of the first row in
     * a second colour.
     */
    public static void paintHill(Graphics g, int offsetX, int offsetY)
    {
        g.setColor(2142426);
        g.drawLine(offsetX + 4, offsetY, offsetX + 44, offsetY);
        g.drawLine(offsetX + 8, offsetY + 2, offsetX + 42, offsetY + 2);
        g.drawLine(offsetX, offsetY + 3, offsetX + 46, offsetY + 3);
        g.drawLine(offsetX + 51, offsetY + 3, offsetX + 54, offsetY + 3);
        g.setColor(6679551);
        g.drawLine(offsetX + 3, offsetY, offsetX + 36, offsetY);
    }

    /**
     * Draws three lines on rows offsetY to offsetY+2, starting 6, 3 and 0 pixels right of offsetX.
     */
    public static void paintTree(Graphics g, int offsetX, int offsetY)
    {
        g.setColor(16777215);
        g.drawLine(offsetX + 6, offsetY, offsetX + 68, offsetY);
        g.setColor(6679551);
        g.drawLine(offsetX + 3, offsetY + 1, offsetX + 79, offsetY + 1);
        g.setColor(2142426);
        g.drawLine(offsetX, offsetY + 2, offsetX + 71, offsetY + 2);
    }

    /**
     * Loads each frame image through loadImage, then takes the sheet from SceneManager.imageCache
     * under "/action/" + animationName + ".a2", or builds it with Animation.load and stores it.
     * The images are loaded on every call but passed on only when the sheet is not cached yet.
     */
    public void loadSprites(String animationName, String[] imageNames)
    {
        Image[] images = new Image[imageNames.length];
        try {
            for (int i = 0; i < imageNames.length; i++) {
                images[i] = loadImage(new StringBuffer().append("/action/").append(imageNames[i]).append(GameCanvas.imageExtension).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String key = new StringBuffer().append("/action/").append(animationName).append(".a2").toString();
        if (SceneManager.imageCache.containsKey(key)) {
            this.spriteSheet = ((Animation)SceneManager.imageCache.get(key));
        } else {
            this.spriteSheet = Animation.load(key, images);
            SceneManager.imageCache.put(key, this.spriteSheet);
        }
    }

    /**
     * Image paths and sheet keys share SceneManager.imageCache; a path already present returns the
     * cached object without calling ErrorLogger.loadImage.
     */
    public static Image loadImage(String name)
    {
        if (SceneManager.imageCache.containsKey(name)) {
            return (Image)SceneManager.imageCache.get(name);
        }
        Image image = ErrorLogger.loadImage(name);
        SceneManager.imageCache.put(name, image);
        return image;
    }
}
