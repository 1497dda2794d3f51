/*
 * Runs the title screen, the system and party menus, the shop and the battle-result screen, and
 * hands the field and battle states to BattleScene, all selected by one integer state. Each frame
 * the host sets pressedKey and calls paint, which reads the key for the current state, may queue a
 * new state in pendingState, and draws. The queued state applies only when changeState runs, which
 * resets animFrame and subMode, stops sounds and sets each state's starting cursor. cursor,
 * animFrame, subMode and selectedIndex are shared by every screen and mean different things per
 * state, so a state's setup in changeState must match what its paint method reads. loadResources
 * has to run before any state that draws images or text, because it creates scene, saveData, the
 * images and the name tables.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Title and field menus as one state machine. paint both consumes the key in pressedKey and draws.
 * State changes go into pendingState and take effect only when changeState runs.
 */
public final class GameMenu {
   /**
    * State that paint dispatches on. It is -1 from the constructor until the first changeState,
    * and paint draws nothing for -1 because that value falls into the default branch.
    */
   public int currentState;
   /**
    * A negative value means no change is queued, and changeState returns at once in that case.
    */
   public int pendingState = -1;
   /**
    * changeState sets this to the state it is leaving.
    */
   public int previousState = -1;
   /**
    * Reset to 0 on every state change. It is the blink counter 0-7 on the title screen and the
    * first-frame flag in the text menus. It is the category tab in the item screens, the slot in
    * the equip screen, the current skill id in the skill screen, and the message countdown in the
    * shop.
    */
   public int animFrame;
   /**
    * In the text menus this is the x of the slider knob, and the bar width is subMode - 21. In the
    * item and equip screens 0 means browsing and 1 means picking. In the shop it is the result
    * message code 2, 3 or 4, or 0 for none.
    */
   public int subMode;
   /**
    * Holds the highlighted menu row 0-4 or the party member 0-2. In the shop it holds the item id
    * shown on the first row, which is negative when the store has nothing for sale.
    */
   private int cursor;
   public GameCanvas game;
   public BattleScene scene;
   /**
    * Static and shared by every instance, but only created by the constructor. Calling
    * randomInRange or nextRandomNonNegative before any GameMenu exists throws
    * NullPointerException.
    */
   private static Random random;
   /**
    * Read by paint and the screens it calls. The matched codes are 1, 2, 5 and 6, 50, 52, 54 and
    * 56 for movement, 20, 22 and 53 for confirm, and 21 for back.
    */
   public int pressedKey;
   /**
    * Five rows of four chars each. Char 15 is the last char of row 3 and is overwritten with the
    * sound on/off mark. That is why this is a StringBuffer and not a String.
    */
   private StringBuffer menuText = new StringBuffer("旧的回忆新的传说游戏帮助音效 开退出游戏");
   /**
    * Same five-by-four layout as menuText, used by state 20. Char 15 is also rewritten with the
    * sound mark.
    */
   private StringBuffer recordText = new StringBuffer("继续游戏整理队伍记录游戏音效 开退出游戏");
   /**
    * Rows for the status menu, state 24. Row 3 has no sound mark, so paintTextMenu leaves this
    * buffer unchanged.
    */
   private StringBuffer statusText = new StringBuffer("人物状态人物招数整理物品更换装备继续游戏");
   /**
    * Bit n set means row n is drawn enabled. For state 1, row 0 only acts when bit 0 is set.
    */
   private int enabledRows;
   public SaveData saveData;
   public SoundPlayer titleMusic;
   public SoundPlayer hitSound;
   public SoundPlayer skillSound;
   public TextPages characterNames;
   public TextPages itemNames;
   public TextPages skillNames;
   private Image sliderKnob;
   private Image leftArrow;
   private Image background;
   /**
    * Category names, two chars each, read at offset category * 2 by the tab row in
    * paintItemScreen.
    */
   private String itemCategories = "武器防具饰品道具其他武器防具饰品道具其他";
   /**
    * Five two-char labels, one for each of itemTable fields 2-6, in the order drawEquipStats walks
    * them.
    */
   private String statNames = "攻击防御法术内力速度";
   /**
    * Bag slot selected in the item and equip screens. It is checked with >= 0 before use, so a
    * negative value means nothing is selected.
    */
   public int selectedIndex;
   /**
    * Two chars per category, selected by skillTable field 0 (0-3).
    */
   private String skillCategories = "武术法术治愈复生";
   /**
    * Set by openShop and passed to every for-sale search in changeState and paintShop.
    */
   private int storeId;

   /**
    * Starts with no state (-1). The host must queue a state and call changeState before paint
    * draws anything.
    */
   public GameMenu(GameCanvas game) {
      this.game = game;
      this.currentState = -1;
      // Reassigns the shared static generator on every construction, so all instances share
      // whichever Random was created last.
      random = new Random(System.currentTimeMillis());
      random.setSeed(System.currentTimeMillis());
   }

   /**
    * Result is in min..max inclusive. For example, min 3 and max 5 gives abs(n) % 3 + 3, which is
    * 3, 4 or 5. If max is min - 1 the modulus is zero and Java throws ArithmeticException.
    */
   public static int randomInRange(int min, int max) {
      return Math.abs(random.nextInt()) % (max - min + 1) + min;
   }

   public static int nextRandomNonNegative() {
      return Math.abs(random.nextInt());
   }

   /**
    * readImage and nextStream take no index. The order of these calls decides which entry of the
    * 'r' archive lands in which field.
    */
   public final void loadResources() {
      // saveData and scene are created first because the loader reads below store straight into
      // scene fields.
      this.saveData = new SaveData();
      this.scene = new BattleScene(this);
      SpriteBank loader = new SpriteBank('r', 0, 0);
      // The first image read from the archive becomes the title and menu background.
      this.background = loader.readImage();
      this.scene.commandImage = loader.readImage();
      this.sliderKnob = loader.readImage();
      this.leftArrow = loader.readImage();
      this.scene.digitImage = loader.readImage();
      this.scene.cursorImage = loader.readImage();
      this.scene.panelImage = loader.readImage();
      // Unit and TileMap tables come next, before the help text, matching the order in which the
      // streams follow the images.
      Unit.loadTables(loader.nextStream());
      TileMap.loadTables(loader.nextStream());
      this.game.helpText = new TextPages(loader.nextStream());
      // lineCount keeps the raw segment count, and the lines below turn it into a page count.
      this.game.lineCount = this.game.helpText.segmentCount;
      // Nine lines per page
      this.game.pageCount = this.game.helpText.segmentCount / 9;
      // Rounds up. With 20 lines, 20 / 9 = 2 and 20 % 9 = 2, so the page count becomes 3.
      if (this.game.lineCount % 9 != 0) {
    	  this.game.pageCount++;
      }

      this.itemNames = new TextPages(loader.nextStream());
      this.characterNames = new TextPages(loader.nextStream());
      this.skillNames = new TextPages(loader.nextStream());
      // Released only after every readImage and nextStream call, since each call takes the next
      // entry from this loader.
      loader.release();
      this.scene.unitSprites = new SpriteBank('u', 76, 12);
      this.scene.unitSprites.release();
      // Sound 1 is the looping music that changeState starts for states 0 and 16. Sounds 102 and
      // 103 are stored for BattleScene.
      this.titleMusic = new SoundPlayer(1);
      this.hitSound = new SoundPlayer(102);
      this.skillSound = new SoundPlayer(103);
   }

   /**
    * Fills fields of scene, so loadResources must have created scene first or this throws
    * NullPointerException.
    */
   public final void loadMapBanks() {
	   scene.mapSprites = new SpriteBank('c', 49, 49);
       scene.mapSprites.release();
       scene.dataArchive = new SpriteBank('m', 0, 0);
       scene.dataArchive.release();
       TileMap.init(12, 12);
   }

   /**
    * Copies the width by height region that starts at (srcX, srcY) in the image to (x, y). It
    * clips to the target rectangle and draws the whole image shifted by the source offset. Anchor
    * 20 is TOP|LEFT.
    */
   public static void drawClippedImage(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height) {
      graphics.setClip(x, y, width, height);
      graphics.drawImage(image, x - srcX, y - srcY, 20);
      // Resets the clip to the full 176x204 screen so later drawing is not cut to this rectangle.
      graphics.setClip(0, 0, 176, 204);
   }

   /**
    * Steps one index forward within 0..count-1. For example, value 4 with count 5 gives 0 when
    * wrap is true and stays 4 when wrap is false.
    */
   public static int wrapIncrement(int value, int count, boolean wrap) {
      if(++value >= count) {
         value = wrap?0:count - 1;
      }

      return value;
   }

   /**
    * Steps one index back. For example, value 0 with count 3 gives 2 when wrap is true and stays 0
    * when wrap is false.
    */
   public static int wrapDecrement(int value, int count, boolean wrap) {
      if(--value < 0) {
         value = wrap?count - 1:0;
      }

      return value;
   }

   /**
    * Applies a queued state. It must run between paint calls, because paint only writes
    * pendingState and keeps drawing the old state until this runs.
    */
   public final void changeState() {
      if(this.pendingState < 0) {
         return;
      }

      this.previousState = this.currentState;
      this.currentState = this.pendingState;
      this.pendingState = -1;
      // Both shared counters are cleared so the new screen starts from its first frame. The cases
      // below then override them where a screen needs other starting values.
      this.animFrame = 0;
      this.subMode = 0;
      // Stops all sounds before the state-specific setup, so states 0 and 16 restart the title
      // music from its start.
      SoundPlayer.stopAll();
      switch(this.currentState) {
      case 0:
         this.titleMusic.playLooped();
         return;
      case 1:
         this.cursor = 0;
         // Puts the knob at the left end of the bar. The first paintTextMenu call moves it to 155
         // before anything is drawn.
         this.subMode = 21;
         // enabledRows is the enabled-row mask for paintTextMenu. Only bits 0-4 are read, so 255
         // enables all five rows. If the count below is nonzero, this case falls into case 2's
         // return.
         this.enabledRows = 255;
         // Without a saved game the first entry is disabled
         if(this.saveData.readByte(268500992) == 0) {
            // 255 - 1 = 254, which clears bit 0 so the first row is drawn disabled and cannot be
            // chosen. The cursor starts on row 1.
            --this.enabledRows;
            this.cursor = 1;
            return;
         }
      case 2:
         return;
      case 4:
         // The help screen opens on its first page.
         this.game.pageIndex = 0;
         return;
      case 16:
         this.titleMusic.playLooped();
         return;
      case 17:
         return;
      case 20:
         this.cursor = 0;
         this.subMode = 21;
         this.enabledRows = 255;
         return;
      case 24:
         this.cursor = 0;
         this.subMode = 21;
         this.enabledRows = 255;
         return;
      case 25:
         // Starting the search at -1 without wrapping gives the first item this store sells. It is
         // negative when there is none, and paintShop treats that as an empty store.
         this.cursor = Unit.findNextForSale(-1, this.storeId, false);
         return;
      case 32:
         this.cursor = 0;
         return;
      case 33:
         this.cursor = 0;
         // The skill screen keeps the skill id in animFrame. It passes the member index, cursor,
         // as the second search argument, together with member 0's level.
         this.animFrame = Unit.findNextSkill(-1, this.cursor, this.scene.members[this.cursor].level, false);
         return;
      case 34:
         // Both item screens open on category tab 3, with selectedIndex on the first bag slot
         // holding an item of that category.
         this.animFrame = 3;
         this.selectedIndex = Unit.findNextItem(-1, this.scene.bag, 3, 0, false);
         return;
      case 35:
         this.cursor = 0;
         return;
      case 37:
         this.animFrame = 3;
         // Selling, state 37, starts exactly like the item menu, state 34. Only the flag paint
         // passes differs.
         this.selectedIndex = Unit.findNextItem(-1, this.scene.bag, 3, 0, false);
         return;
      default:
         break;
      }

   }

   /**
    * 176x204 is the screen size that every full-screen clear in this class assumes.
    */
   public final void fillScreen(Graphics graphics, int color) {
      graphics.setColor(color);
      graphics.fillRect(0, 0, 176, 204);
   }

   public final void paint(Graphics graphics) {
      graphics.setFont(GameCanvas.font);
      switch(this.currentState) {
      case 0:
         // Any pressedKey other than 268435455 queues the main menu.
         if(this.pressedKey != 268435455) {
            this.pendingState = 1;
         }

         this.fillScreen(graphics, 15658751);
         graphics.drawImage(this.background, 0, 0, 20);
         // animFrame cycles 0-7 through the mask below, and the prompt shows on values 0-3. The
         // prompt therefore blinks, visible for four paint calls and hidden for four.
         if(this.animFrame < 4) {
            // Four black copies, each one pixel off in one direction, with a white copy on top,
            // draw an outlined string. Anchor 17 is TOP|HCENTER.
            graphics.setColor(0);
            graphics.drawString("按任意键开始", 87, 120, 17);
            graphics.drawString("按任意键开始", 89, 120, 17);
            graphics.drawString("按任意键开始", 88, 121, 17);
            graphics.drawString("按任意键开始", 88, 119, 17);
            graphics.setColor(16777215);
            graphics.drawString("按任意键开始", 88, 120, 17);
         }

         ++this.animFrame;
         this.animFrame &= 7;
         // A black copy one pixel right and down, then white on top, makes a drop shadow. Anchor
         // 33 is BOTTOM|HCENTER.
         graphics.setColor(0);
         graphics.drawString("星光游戏", 89, 186, 33);
         graphics.drawString("wap.publisher.example", 89, 204, 33);
         graphics.setColor(16777215);
         graphics.drawString("星光游戏", 88, 185, 33);
         graphics.drawString("wap.publisher.example", 88, 203, 33);
         return;
      case 1:
         this.paintTextMenu(graphics, this.menuText, this.enabledRows);
         return;
      case 2:
         return;
      case 4:
         this.game.paintScrollList(graphics);
         return;
      case 16:
         // The order matters: the new key press is handled, then the held key, then the field
         // updates, and the frame is drawn last from the updated state.
         this.scene.handleKeyPressed(this.pressedKey);
         this.scene.handleKeyRepeat(this.game.heldKey);
         this.scene.updateField();
         this.scene.paintField(graphics);
         return;
      case 17:
         this.fillScreen(graphics, 0);
         // The screen is blanked while BattleScene switches to its pending map. That call decides
         // which state follows.
         this.scene.enterPendingMap();
         return;
      case 19:
         this.paintGameOver(graphics);
         return;
      case 20:
         this.paintTextMenu(graphics, this.recordText, this.enabledRows);
         return;
      case 23:
         // Battle frames go in the same order as field frames: command input, then the battle
         // tick, then drawing.
         this.scene.handleCommand(this.pressedKey);
         this.scene.tickBattle();
         this.scene.paintBattle(graphics);
         return;
      case 24:
         this.paintTextMenu(graphics, this.statusText, this.enabledRows);
         return;
      case 25:
         this.paintShop(graphics);
         return;
      case 32:
         this.paintPartyMember(graphics);
         return;
      case 33:
         this.paintSkillScreen(graphics);
         return;
      case 34:
         this.paintItemScreen(graphics, false);
         return;
      case 35:
         this.paintEquipScreen(graphics);
         return;
      case 36:
         this.paintExpResult(graphics);
         return;
      case 37:
         this.paintItemScreen(graphics, true);
         return;
      case 38:
         this.paintRecordDone(graphics);
         return;
      case 39:
         // Same pattern as state 17, for opening the battle map.
         this.fillScreen(graphics, 0);
         this.scene.openBattleMap();
         return;
      default:
         break;
      }

   }

   /**
    * Shared by states 1, 20 and 24. On the first frame after changeState (animFrame 0) it ignores
    * the key, moves the knob to 155 and sets animFrame to 1. On later frames it moves the cursor
    * or acts on the chosen row.
    */
   private void paintTextMenu(Graphics graphics, StringBuffer text, int enabledMask) {
      if(this.animFrame > 0) {
         switch(this.pressedKey) {
         case 1:
         case 50:
            // Up wraps over the five rows, so moving up from row 0 lands on row 4. The cursor can
            // land on a disabled row, and only row 0 of state 1 checks its bit.
            this.cursor = wrapDecrement(this.cursor, 5, true);
            break;
         case 6:
         case 56:
            this.cursor = wrapIncrement(this.cursor, 5, true);
            break;
         case 20:
         case 22:
         case 53:
            switch(this.currentState) {
            case 1:
               switch(this.cursor) {
               case 0:
                  // The continue row does nothing while bit 0 is clear, which is the case when
                  // changeState found no saved game.
                  if((enabledMask & 1) != 0) {
                     this.scene.loadState(this.saveData);
                     this.pendingState = 16;
                  }
                  break;
               case 1:
                  this.scene.newGame();
                  this.pendingState = 16;
                  break;
               case 2:
                  this.pendingState = 4;
                  break;
               case 3:
                  // Toggles between muted (0) and full volume (255). The row label updates on the
                  // same frame through the setCharAt below.
                  SoundPlayer.volume = SoundPlayer.volume != 0?0:255;
                  break;
               case 4:
                  this.game.stop();
               }
               break;
            case 20:
               switch(this.cursor) {
               case 0:
                  this.pendingState = 16;
                  break;
               case 1:
                  this.pendingState = 24;
                  break;
               case 2:
                  // The game is written before state 38 shows its confirmation, so the message
                  // appears only after the save call has returned.
                  this.scene.saveState(this.saveData);
                  this.pendingState = 38;
                  break;
               case 3:
                  SoundPlayer.volume = SoundPlayer.volume != 0?0:255;
                  break;
               case 4:
                  // Leaving from this menu goes back to the title menu, and that menu's
                  // changeState rechecks whether a save exists.
                  this.pendingState = 1;
               }
               break;
            case 24:
               switch(this.cursor) {
               case 0:
               case 1:
               case 2:
               case 3:
                  // Rows 0-3 map to states 32-35 in order: party status, skills, items and
                  // equipment. For example, row 2 gives 34.
                  this.pendingState = 32 + this.cursor;
                  break;
               case 4:
                  this.pendingState = 16;
               }
            }
            break;
         case 21:
            // Back does nothing on the title menu. Menus 20 and 24 return to the field.
            if(this.currentState != 1 ) {
               this.pendingState = 16;
            }
            break;
         default:
            break;
         }
      } else {
         // Runs before the drawing below, so the bar is first drawn with the knob at 155 and a
         // width of 155 - 21 = 134.
         this.subMode = 155;
         this.animFrame = 1;
      }

      // The title menu draws over the background image. Field menus use a black screen with the
      // current funds at the top.
      if(this.currentState == 1) {
         this.fillScreen(graphics, 15658751);
         graphics.drawImage(this.background, 0, 0, 20);
      } else {
         this.fillScreen(graphics, 0);
         graphics.setColor(7829367);
         graphics.drawString("魂魄:", 44, 16, 17);
         graphics.drawString(new StringBuffer().append(" ").append(this.scene.funds).toString(), 88, 16, 20);
      }

      graphics.setColor(11167283);
      // Two fills make an outlined bar: the outer colour 102 pixels high, then the inner colour 98
      // pixels high starting two pixels lower.
      graphics.fillRect(21, 86, this.subMode - 21, 102);
      graphics.setColor(16764006);
      graphics.fillRect(21, 88, this.subMode - 21, 98);
      graphics.drawImage(this.leftArrow, 11, 81, 20);
      graphics.drawImage(this.sliderKnob, this.subMode, 81, 20);
      if(this.animFrame > 0) {
    	  // State 24 is skipped because its buffer has no sound mark at char 15.
    	  if(this.currentState != 24) {
    		  // Sound on/off label
    		  text.setCharAt(15, SoundPlayer.volume != 0?'开':'关');
    	  }

    	  String menu = text.toString();
    	  int row = 0;
    	  // Rows are 19 pixels apart starting at y 90, giving 90, 109, 128, 147 and 166.
    	  for (int y = 90; row < 5; y += 19) {
    		  // Disabled rows are drawn grey and enabled rows black. The cursor row is green
    		  // whether or not it is enabled.
    		  graphics.setColor((enabledMask & 1 << row) != 0?0:11184810);
    		  if (cursor == row) {
    			  graphics.setColor(65280);
    		  }

    		  // Row n is chars 4n to 4n+3 of the buffer. For example, row 2 is chars 8-11.
    		  graphics.drawSubstring(menu, row * 4, 4, 88, y, 17);
    		  ++row;
    	  }

      }
   }

   /**
    * Does not clear the screen, so the panel is drawn over whatever the last frame left.
    */
   private void paintRecordDone(Graphics graphics) {
      switch(this.pressedKey) {
      case 20:
      case 21:
      case 22:
      case 53:
         // There is no break, so the panel is still drawn on the frame that queues the return to
         // the field.
         this.pendingState = 16;
      default:
         BattleScene.drawPanel(graphics, 44, 5, 88, 21, 16746513, 13404160, 16764006);
         graphics.setColor(0);
         graphics.drawString("记录完毕", 88, 6, 17);
      }
   }

   private void paintGameOver(Graphics graphics) {
      switch(this.pressedKey) {
      case 20:
      case 21:
      case 22:
      case 53:
         // Falls through as well, so the game-over frame is drawn once more before the title menu
         // takes over.
         this.pendingState = 1;
      default:
         this.fillScreen(graphics, 0);
         // All three members are reset before they are drawn so they appear in battle state 0,
         // whatever state the battle left them in.
         this.scene.members[0].battleState = 0;
         this.scene.members[1].battleState = 0;
         this.scene.members[2].battleState = 0;
         this.scene.drawBattleMember(graphics, 1);
         this.scene.drawBattleMember(graphics, 0);
         this.scene.drawBattleMember(graphics, 2);
         BattleScene.drawPanel(graphics, 44, 5, 88, 21, 16746513, 13404160, 16764006);
         graphics.setColor(0);
         graphics.drawString("游戏结束", 88, 6, 17);
      }
   }

   /**
    * Left and right cycle through members 0-2. Back returns to the status menu without drawing
    * this frame.
    */
   private void paintPartyMember(Graphics graphics) {
      switch(this.pressedKey) {
      case 2:
      case 52:
         this.cursor = wrapDecrement(this.cursor, 3, true);
         break;
      case 5:
      case 54:
         this.cursor = wrapIncrement(this.cursor, 3, true);
         break;
      case 21:
         this.pendingState = 24;
         return;
      }

      this.fillScreen(graphics, 16764006);
      // Each member's portrait is frame 27 + 20 * index, so members 0, 1 and 2 use frames 27, 47
      // and 67.
      this.scene.unitSprites.loadFrame(27 + this.cursor * 20);
      graphics.drawImage(this.scene.unitSprites.currentImage, 22, 30, 33);
      // The arrows are drawn in cyan (0x00FFFF).
      graphics.setColor(65535);
      graphics.drawChar('<', 0, 11, 20);
      graphics.drawChar('>', 44, 11, 24);
      // Bit n of playerMask marks member n as in the party. Absent members get only a notice in
      // place of their stats.
      if((this.scene.playerMask & 1 << this.cursor) == 0) {
         graphics.setColor(0);
         graphics.drawString("不在队伍中", 88, 102, 17);
      } else {
         graphics.setColor(11167283);
         graphics.drawString(this.characterNames.getSegment(this.cursor), 45, 0, 20);
         graphics.drawString("体力", 45, 19, 20);
         graphics.drawString("内力", 45, 38, 20);
         graphics.setColor(0);
         // Anchor 24 is TOP|RIGHT, so the hp/max value ends at x 174 on the same line as its
         // label.
         graphics.drawString(new StringBuffer().append(this.scene.members[this.cursor].hp).append("/").append(this.scene.members[this.cursor].maxHp).toString(), 174, 19, 24);
         graphics.drawString(new StringBuffer().append(this.scene.members[this.cursor].mp).append("/").append(this.scene.members[this.cursor].maxMp).toString(), 174, 38, 24);
         graphics.setColor(11167283);
         graphics.drawString("等级", 0, 60, 20);
         graphics.drawString("攻击", 0, 79, 20);
         graphics.drawString("法术", 0, 98, 20);
         graphics.drawString("速度", 0, 117, 20);
         graphics.drawString("经验", 88, 60, 20);
         graphics.drawString("防御", 88, 79, 20);
         graphics.drawString("精神", 88, 98, 20);
         graphics.setColor(0);
         // Appending "" turns the int into text. The stats are laid out in two right-aligned
         // columns ending at x 84 and x 172.
         graphics.drawString(new StringBuffer().append(this.scene.members[this.cursor].level).append("").toString(), 84, 60, 24);
         graphics.drawString(new StringBuffer().append(this.scene.members[this.cursor].attack).append("").toString(), 84, 79, 24);
         graphics.drawString(new StringBuffer().append(this.scene.members[this.cursor].magic).append("").toString(), 84, 98, 24);
         graphics.drawString(new StringBuffer().append(this.scene.members[this.cursor].speed).append("").toString(), 84, 117, 24);
         graphics.drawString(new StringBuffer().append(this.scene.members[this.cursor].exp).append("").toString(), 172, 60, 24);
         graphics.drawString(new StringBuffer().append(this.scene.members[this.cursor].defense).append("").toString(), 172, 79, 24);
         graphics.drawString(new StringBuffer().append(this.scene.members[this.cursor].spirit).append("").toString(), 172, 98, 24);
      }

      GameCanvas.drawButton(graphics, "返回", 0);
   }

   /**
    * Each item has 11 ints in itemTable. Field 7 is the hp bonus, field 8 the mp bonus and field 9
    * the price. Lines are stacked 19 pixels apart, and a line is drawn only when its value
    * applies.
    */
   public static void drawItemStats(Graphics graphics, int item, int labelX, int valueX, int y, boolean showPrice) {
      int hpBonus = Unit.itemTable[item * 11 + 7];
      int line = 0;
      if(showPrice) {
         int price;
         // Negative prices are stored in units of ten
         if((price = Unit.itemTable[item * 11 + 9]) < 0) {
            price *= -10;
         }

         // Halves the decoded price. For example, a stored -30 becomes 300 and then 150, and a
         // stored 80 becomes 40.
         price >>= 1;
         graphics.setColor(0);
         graphics.drawString("价格", labelX, y + 0, 20);
         graphics.setColor(65280);
         graphics.drawString(new StringBuffer().append("").append(price).toString(), valueX, y + 0, 20);
         ++line;
      }

      // A negative hp field adds an extra line above the hp line, for the kind of item that
      // paintItemScreen only allows on fallen members.
      if(hpBonus < 0) {
         graphics.setColor(65280);
         graphics.drawString("恢复生命", labelX, y + 19 * line, 20);
         ++line;
      }

      if(hpBonus != 0) {
         graphics.setColor(0);
         graphics.drawString("体力", labelX, y + 19 * line, 20);
         graphics.setColor(65280);
         // Bonuses are shown times ten without their sign. For example, a stored -5 is shown as
         // +50.
         graphics.drawString(new StringBuffer().append("+").append(Math.abs(hpBonus * 10)).toString(), valueX, y + 19 * line, 20);
         ++line;
      }

      int mpBonus = Unit.itemTable[item * 11 + 8];
      if(mpBonus != 0) {
         graphics.setColor(0);
         graphics.drawString("法力", labelX, y + 19 * line, 20);
         graphics.setColor(65280);
         graphics.drawString(new StringBuffer().append("+").append(Math.abs(mpBonus * 10)).toString(), valueX, y + 19 * line, 20);
      }

   }

   /**
    * Lists the nonzero stat fields 2-6 of an item, optionally after its halved price, one line per
    * field, 19 pixels apart.
    */
   private void drawEquipStats(Graphics graphics, int item, int labelX, int valueX, int y, boolean showPrice) {
      int line = 0;
      if(showPrice) {
         int price;
         if((price = Unit.itemTable[item * 11 + 9]) < 0) {
            price *= -10;
         }

         price >>= 1;
         graphics.setColor(0);
         graphics.drawString("价格", labelX, y + 0, 20);
         graphics.setColor(65280);
         graphics.drawString(new StringBuffer().append("").append(price).toString(), valueX, y + 0, 20);
         ++line;
      }

      for(int stat = 2; stat <= 6; ++stat) {
         int bonus;
         if((bonus = Unit.itemTable[item * 11 + stat]) != 0) {
            graphics.setColor(11167283);
            // Field n uses the label at chars (n - 2) * 2. For example, field 4 reads chars 4-5 of
            // statNames.
            graphics.drawSubstring(this.statNames, (stat - 2) * 2, 2, labelX, y + 19 * line, 20);
            // Positive bonuses are green with a plus sign. Negative ones are red and keep their
            // own minus sign.
            if(bonus > 0) {
               graphics.setColor(65280);
               graphics.drawString(new StringBuffer().append("+").append(bonus).toString(), valueX, y + 19 * line, 20);
            } else {
               graphics.setColor(16711680);
               graphics.drawString(new StringBuffer().append("").append(bonus).toString(), valueX, y + 19 * line, 20);
            }

            ++line;
         }
      }

   }

   /**
    * A negative first prints the empty-category message. Listing stops after maxRows, when
    * findNextItem returns the same slot or a negative, or when it wraps back to first. Only the first
    * row uses firstColor.
    */
   public final void drawItemList(Graphics graphics, int x, int y, int category, int ownerMask, int maxRows, int first, int color, int firstColor) {
      if(first < 0) {
         graphics.setColor(16711680);
         graphics.drawString("无此类物品", x, y, 20);
         return;
      }

      graphics.setColor(firstColor);
      int slot = first;
      for(int row = 0; row < maxRows; ++row) {
         // Only the first row uses firstColor. The colour then switches to color for every later
         // row.
         graphics.drawString(this.itemNames.getSegment(this.scene.bag[slot]), x, y, 20);
         graphics.setColor(color);
         int next;
         if((next = Unit.findNextItem(slot, this.scene.bag, category, ownerMask, true)) == slot) {
            return;
         }

         if(next < 0) {
            return;
         }

         if(next == first) {
            return;
         }

         // The next slot is taken only when its owner field (field 1) contains every bit of
         // ownerMask. An ownerMask of 0 always passes.
         if((Unit.itemTable[this.scene.bag[next] * 11 + 1] & ownerMask) == ownerMask) {
            slot = next;
            y += 19;
         }
      }

   }

   /**
    * animFrame is the category tab (0-4) and selectedIndex is the slot in bag. subMode 1
    * picks a member for a category-3 item.
    */
   private void paintItemScreen(Graphics graphics, boolean selling) {
      if(this.subMode == 0) {
         switch(this.pressedKey) {
         case 1:
         case 50:
            // Up and down walk backward and forward through the bag slots of the current category,
            // wrapping at either end.
            this.selectedIndex = Unit.findPrevItem(this.selectedIndex, this.scene.bag, this.animFrame, 0, true);
            break;
         case 2:
         case 52:
            // Changing tabs selects the first slot of the new category, or a negative value if the
            // bag has none.
            this.animFrame = wrapDecrement(this.animFrame, 5, true);
            this.selectedIndex = Unit.findNextItem(-1, this.scene.bag, this.animFrame, 0, false);
            break;
         case 5:
         case 54:
            this.animFrame = wrapIncrement(this.animFrame, 5, true);
            this.selectedIndex = Unit.findNextItem(-1, this.scene.bag, this.animFrame, 0, false);
            break;
         case 6:
         case 56:
            this.selectedIndex = Unit.findNextItem(this.selectedIndex, this.scene.bag, this.animFrame, 0, true);
            break;
         case 20:
         case 22:
         case 53:
            if(this.selectedIndex >= 0) {
               if(selling) {
                  // Category 4 items cannot be sold. The key is ignored for them.
                  if(this.animFrame != 4) {
                     int price;
                     // Sale value uses the same decoding as the price display. For example, a
                     // stored -30 adds 300 >> 1 = 150 to funds.
                     if((price = Unit.itemTable[this.scene.bag[this.selectedIndex] * 11 + 9]) < 0) {
                        price *= -10;
                     }

                     // Items sell for half their price
                     this.scene.funds += price >> 1;
                     // Writing 0 empties the slot. The search below then moves the selection to
                     // the next item left in this category.
                     this.scene.bag[this.selectedIndex] = 0;
                     this.selectedIndex = Unit.findNextItem(-1, this.scene.bag, this.animFrame, 0, false);
                  }
               } else if(this.animFrame == 3) {
                  this.subMode = 1;
                  this.cursor = 0;
               }
            }
            break;
         case 21:
            // Back from selling returns to the field. Back from the item menu returns to the
            // status menu.
            if(selling) {
               this.pendingState = 16;
               return;
            }

            this.pendingState = 24;
            return;
         default:
            break;
         }
      } else {
         switch(this.pressedKey) {
         case 1:
         case 50:
            this.cursor = wrapDecrement(this.cursor, 3, true);
            break;
         case 6:
         case 56:
            this.cursor = wrapIncrement(this.cursor, 3, true);
            break;
         case 20:
         case 22:
         case 53:
            // Members not in the party cannot be chosen. The method returns without drawing this
            // frame.
            if((this.scene.playerMask & 1 << this.cursor) == 0) {
               return;
            }

            // Revive items only work on fallen members, the rest only on living ones
            if(Unit.itemTable[this.scene.bag[this.selectedIndex] * 11 + 7] >= 0) {
               if(this.scene.members[this.cursor].hp <= 0) {
                  return;
               }
            } else if(this.scene.members[this.cursor].hp > 0) {
               return;
            }

            // Passes the bag slot together with category 3.
            this.scene.members[this.cursor].useItem(this.selectedIndex, 3);
            // The selection is searched again because the use may have emptied the slot.
            this.selectedIndex = Unit.findNextItem(-1, this.scene.bag, this.animFrame, 0, false);
            this.subMode = 0;
            break;
         case 21:
            this.subMode = 0;
            return;
         default:
            break;
         }
      }

      this.fillScreen(graphics, 16764006);
      if(this.subMode == 0) {
         graphics.setColor(11167283);
         for(int tab = 0; tab < 5; ++tab) {
            // Tabs are rotated so the current category is drawn first, in the highlight colour,
            // with the rest in black. For example, animFrame 3 draws categories 3, 4, 0, 1 and 2
            // from x 0 in steps of 44.
            graphics.drawSubstring(this.itemCategories, (this.animFrame + tab) % 5 * 2, 2, 0 + tab * 44, 0, 20);
            graphics.setColor(0);
         }

         graphics.drawLine(0, 20, 176, 20);
         // Up to seven rows starting at the selected slot, with an ownerMask of 0 so every owner
         // passes.
         this.drawItemList(graphics, 0, 23, this.animFrame, 0, 7, this.selectedIndex, 0, 11167283);
         if(this.selectedIndex >= 0) {
            // Categories 0-2 show the stat bonuses of equipment, category 3 shows restore values,
            // and category 4 shows no stats.
            switch(this.animFrame) {
            case 0:
            case 1:
            case 2:
               this.drawEquipStats(graphics, this.scene.bag[this.selectedIndex], 95, 133, 23, selling);
               // Outside selling, equipment gets an empty right button because confirm does
               // nothing for it here.
               GameCanvas.drawRightButton(graphics, selling?"卖出":"", 0);
               break;
            case 3:
               drawItemStats(graphics, this.scene.bag[this.selectedIndex], 95, 133, 23, selling);
               GameCanvas.drawRightButton(graphics, selling?"卖出":"使用", 0);
               break;
            case 4:
               GameCanvas.drawRightButton(graphics, "", 0);
            }
         }

         GameCanvas.drawButton(graphics, "返回", 0);
      } else {
         graphics.setColor(0);
         graphics.drawString("使用:", 0, 0, 20);
         graphics.setColor(11167283);
         graphics.drawString(this.itemNames.getSegment(this.scene.bag[this.selectedIndex]), 57, 0, 20);
         int y = 23;

         // Member cards are 39 pixels apart starting at y 23. The highlight rectangle is filled
         // before the text so it sits behind the cursor's card.
         for(int member = 0; member < 3; ++member) {
            if(member == this.cursor) {
               graphics.setColor(8978312);
               graphics.fillRect(2, y, 172, 38);
            }

            graphics.setColor(11167283);
            graphics.drawString(this.characterNames.getSegment(member), 22, y + 0, 17);
            if((this.scene.playerMask & 1 << member) == 0) {
               graphics.setColor(0);
               graphics.drawString("不在队伍中", 45, y + 19, 20);
            } else {
               graphics.drawString("体力", 45, y + 0, 20);
               graphics.drawString("法力", 45, y + 19, 20);
               graphics.setColor(0);
               graphics.drawString(new StringBuffer().append(this.scene.members[member].hp).append("/").append(this.scene.members[member].maxHp).toString(), 174, y + 0, 24);
               graphics.drawString(new StringBuffer().append(this.scene.members[member].mp).append("/").append(this.scene.members[member].maxMp).toString(), 174, y + 19, 24);
            }

            y += 39;
         }

         GameCanvas.drawRightButton(graphics, "使用", 0);
         GameCanvas.drawButton(graphics, "取消", 0);
      }

   }

   /**
    * cursor is the member and animFrame is both the equipment slot 0-2 and the item category
    * searched. subMode 1 lists the bag items that fit that slot.
    */
   private void paintEquipScreen(Graphics graphics) {
      if(this.subMode == 0) {
         switch(this.pressedKey) {
         case 1:
         case 50:
            // Up and down move between the three slots, and left and right change the member, each
            // wrapping.
            this.animFrame = wrapDecrement(this.animFrame, 3, true);
            break;
         case 2:
         case 52:
            this.cursor = wrapDecrement(this.cursor, 3, true);
            break;
         case 5:
         case 54:
            this.cursor = wrapIncrement(this.cursor, 3, true);
            break;
         case 6:
         case 56:
            this.animFrame = wrapIncrement(this.animFrame, 3, true);
            break;
         case 20:
         case 22:
         case 53:
            if((this.scene.playerMask & 1 << this.cursor) == 0) {
               break;
            }

            this.subMode = 1;
            // Lists only items of the slot's category whose owner field includes this member's
            // bit. For example, member 2 uses mask 4.
            this.selectedIndex = Unit.findNextItem(-1, this.scene.bag, this.animFrame, 1 << this.cursor, false);
            break;
         case 21:
            this.pendingState = 24;
            return;
         default:
            break;
         }
      } else {
         switch(this.pressedKey) {
         case 1:
         case 50:
            this.selectedIndex = Unit.findPrevItem(this.selectedIndex, this.scene.bag, this.animFrame, 1 << this.cursor, true);
            break;
         case 6:
         case 56:
            this.selectedIndex = Unit.findNextItem(this.selectedIndex, this.scene.bag, this.animFrame, 1 << this.cursor, true);
            break;
         case 20:
         case 22:
         case 53:
            if(this.selectedIndex >= 0) {
               // Passes the chosen bag slot and the slot number.
               this.scene.members[this.cursor].useItem(this.selectedIndex, this.animFrame);
               this.subMode = 0;
            }
            break;
         case 21:
            this.subMode = 0;
            return;
         default:
            break;
         }
      }

      this.fillScreen(graphics, 16764006);
      this.scene.unitSprites.loadFrame(27 + this.cursor * 20);
      graphics.drawImage(this.scene.unitSprites.currentImage, 22, 30, 33);
      graphics.setColor(65535);
      graphics.drawChar('<', 0, 11, 20);
      graphics.drawChar('>', 44, 11, 24);
      if((this.scene.playerMask & 1 << this.cursor) == 0) {
         graphics.setColor(0);
         graphics.drawString("不在队伍中", 88, 102, 17);
      } else {
         if(this.subMode == 0) {
            for(int slot = 0; slot < 3; ++slot) {
               graphics.setColor(slot == this.animFrame?11167283:0);
               // Equipped item ids are drawn by name, one slot per 19-pixel line, with the current
               // slot highlighted.
               graphics.drawString(this.itemNames.getSegment(this.scene.members[this.cursor].equipSlots[slot]), 76, 0 + 19 * slot, 20);
            }
         } else {
            this.drawItemList(graphics, 76, 0, this.animFrame, 1 << this.cursor, 8, this.selectedIndex, 0, 11167283);
         }

         // The stats shown are for the equipped item when browsing and for the highlighted bag
         // item when picking. -1 stands for nothing, so no stats are drawn.
         int item = -1;
         if(this.subMode == 0) {
            item = this.scene.members[this.cursor].equipSlots[this.animFrame];
         } else if(this.selectedIndex >= 0) {
            item = this.scene.bag[this.selectedIndex];
         }

         if(item >= 0) {
            this.drawEquipStats(graphics, item, 0, 38, 60, false);
         }
      }

      if(this.subMode == 0) {
         GameCanvas.drawRightButton(graphics, "更换", 0);
         GameCanvas.drawButton(graphics, "返回", 0);
      } else {
         GameCanvas.drawRightButton(graphics, "确认", 0);
         GameCanvas.drawButton(graphics, "取消", 0);
      }

   }

   /**
    * Lists skills from first onward using the same stop rules as drawItemList. A negative first
    * prints the no-skills message.
    */
   public final void drawSkillList(Graphics graphics, int x, int y, Unit member, int maxRows, int first, int color, int firstColor) {
      if(first < 0) {
         graphics.setColor(16711680);
         graphics.drawString("没有法术和特技", x, y, 20);
         return;
      }

      graphics.setColor(firstColor);
      int level = member.level;
      byte kind = member.unitType;
      int skill = first;
      for(int row = 0; row < maxRows; ++row) {
         graphics.drawString(this.skillNames.getSegment(skill), x, y, 20);
         graphics.setColor(color);
         int next;
         // The search is filtered by the member's unitType and level, so only skills that unit has
         // learned are listed.
         if((next = Unit.findNextSkill(skill, kind, level, true)) == skill) {
            return;
         }

         if(next < 0) {
            return;
         }

         if(next == first) {
            return;
         }

         skill = next;
         y += 19;
      }

   }

   public final void drawSkillInfo(Graphics graphics, int skill, int labelX, int valueX, int y) {
      graphics.setColor(0);
      graphics.drawSubstring(this.skillCategories, Unit.skillTable[skill * 7 + 0] * 2, 2, labelX, y, 20);
      graphics.setColor(11167283);
      // The absolute value of field 5 picks char 0, 1 or 2 of the three-char string, and 0 prints
      // a space.
      graphics.drawChar(" 单全".charAt(Math.abs(Unit.skillTable[skill * 7 + 5])), valueX, y, 24);
      y += 19;
      graphics.setColor(0);
      graphics.drawString("消耗", labelX, y, 20);
      graphics.setColor(11167283);
      graphics.drawString(new StringBuffer().append(Unit.skillTable[skill * 7 + 3]).append("").toString(), valueX, y, 24);
      y += 19;
      graphics.setColor(0);
      graphics.drawString("威力", labelX, y, 20);
      graphics.setColor(11167283);
      graphics.drawString(new StringBuffer().append(Unit.skillTable[skill * 7 + 4]).append("").toString(), valueX, y, 24);
   }

   private void paintSkillScreen(Graphics graphics) {
      switch(this.pressedKey) {
      case 1:
      case 50:
         // Up and down step through this member's skills by id, wrapping. The member index is
         // passed as the second argument, as in changeState.
         this.animFrame = Unit.findPrevSkill(this.animFrame, this.cursor, this.scene.members[this.cursor].level, true);
         break;
      case 2:
      case 52:
         // Changing member selects that member's first skill, which is negative when there is
         // none.
         this.cursor = wrapDecrement(this.cursor, 3, true);
         this.animFrame = Unit.findNextSkill(-1, this.cursor, this.scene.members[this.cursor].level, false);
         break;
      case 5:
      case 54:
         this.cursor = wrapIncrement(this.cursor, 3, true);
         this.animFrame = Unit.findNextSkill(-1, this.cursor, this.scene.members[this.cursor].level, false);
         break;
      case 6:
      case 56:
         this.animFrame = Unit.findNextSkill(this.animFrame, this.cursor, this.scene.members[this.cursor].level, true);
         break;
      case 21:
         this.pendingState = 24;
         return;
      }

      this.fillScreen(graphics, 16764006);
      this.scene.unitSprites.loadFrame(27 + this.cursor * 20);
      graphics.drawImage(this.scene.unitSprites.currentImage, 22, 30, 33);
      graphics.setColor(65535);
      graphics.drawChar('<', 0, 11, 20);
      graphics.drawChar('>', 44, 11, 24);
      if((this.scene.playerMask & 1 << this.cursor) == 0) {
         graphics.setColor(0);
         graphics.drawString("不在队伍中", 88, 102, 17);
      } else {
         this.drawSkillList(graphics, 76, 0, this.scene.members[this.cursor], 8, this.animFrame, 0, 11167283);
         // A negative skill id means nothing is listed, so the detail lines are skipped.
         if(this.animFrame >= 0) {
            this.drawSkillInfo(graphics, this.animFrame, 0, 74, 60);
         }
      }

      GameCanvas.drawButton(graphics, "返回", 0);
   }

   /**
    * Only records the store and queues state 25. changeState then puts the cursor on the store's
    * first item.
    */
   public final void openShop(int storeId) {
      this.storeId = storeId;
      this.pendingState = 25;
   }

   private void paintShop(Graphics graphics) {
      if(this.subMode > 0) {
         // Show the purchase result message for a few frames
         --this.animFrame;
         if(this.animFrame <= 0) {
            this.subMode = 0;
         }

         // Drawn without clearing, so the panel covers part of the list left from the last frame.
         BattleScene.drawPanel(graphics, 44, 102, 88, 21, 16746513, 13404160, 16764006);
         graphics.setColor(0);
         // Code 2 follows a purchase, 3 follows too few funds, and 4 follows addItem returning a
         // negative value.
         switch(this.subMode) {
         case 2:
            graphics.drawString("还来点儿啥", 88, 103, 17);
            return;
         case 3:
            graphics.drawString("魂魄不够", 88, 103, 17);
            return;
         case 4:
            graphics.drawString("拿不下了", 88, 103, 17);
         }

      } else {
         int price;
         switch(this.pressedKey) {
         case 1:
         case 50:
            this.cursor = Unit.findPrevForSale(this.cursor, this.storeId, true);
            break;
         case 6:
         case 56:
            this.cursor = Unit.findNextForSale(this.cursor, this.storeId, true);
            break;
         case 20:
         case 22:
         case 53:
            // An empty store has nothing to buy.
            if(this.cursor < 0) {
               break;
            }

            // Buying costs the full decoded price, not the halved one. For example, a stored -30
            // costs 300.
            if((price = Unit.itemTable[this.cursor * 11 + 9]) < 0) {
               price *= -10;
            }

            // Funds are checked before addItem and deducted only after it succeeds, so a failed
            // add costs nothing.
            if(this.scene.funds >= price) {
               if(this.scene.addItem(this.cursor) < 0) {
                  this.subMode = 4;
               } else {
                  this.scene.funds -= price;
                  this.subMode = 2;
               }
            } else {
               this.subMode = 3;
            }

            this.animFrame = 10;
            break;
         case 21:
            this.pendingState = 16;
            return;
         default:
            break;
         }

         this.fillScreen(graphics, 16764006);
         graphics.setColor(0);
         graphics.drawString("拥有魂魄:", 0, 0, 20);
         graphics.drawLine(0, 20, 176, 20);
         graphics.setColor(11167283);
         graphics.drawString(new StringBuffer().append(this.scene.funds).append("").toString(), 174, 0, 24);
         int y = 23;
         if(this.cursor >= 0) {
            int item = this.cursor;

            // Lists up to seven items from the cursor item onward. It stops when the for-sale
            // search returns the same item, a negative value, or the first item again after
            // wrapping.
            for(int row = 0; row < 7; ++row) {
               graphics.drawString(this.itemNames.getSegment(item), 0, y, 20);
               if((price = Unit.itemTable[item * 11 + 9]) < 0) {
                  price *= -10;
               }

               // The full price is right-aligned at x 174. The first row is drawn in the highlight
               // colour and the rows after it in black.
               graphics.drawString(new StringBuffer().append(price).append("").toString(), 174, y, 24);
               graphics.setColor(0);
               int next;
               if((next = Unit.findNextForSale(item, this.storeId, true)) == item || next < 0 || next == this.cursor) {
                  break;
               }

               item = next;
               y += 19;
            }
         }

         GameCanvas.drawRightButton(graphics, "购买", 0);
         GameCanvas.drawButton(graphics, "离开", 0);
      }
   }

   /**
    * Battle totals come from enemies[0], and drops from enemies 0-5, where 0 means no drop. The key
    * returns to state 16 without drawing.
    */
   private void paintExpResult(Graphics graphics) {
      switch(this.pressedKey) {
      case 20:
      case 21:
      case 22:
      case 53:
         this.pendingState = 16;
         return;
      default:
         this.fillScreen(graphics, 16764006);
         graphics.setColor(0);
         graphics.drawString("经验:", 4, 10, 20);
         graphics.drawString("魂魄:", 92, 10, 20);
         graphics.setColor(11167283);
         // The exp field of enemies[0] is shown as the experience gained and its maxMp as the
         // funds gained.
         graphics.drawString(new StringBuffer().append(this.scene.enemies[0].exp).append("").toString(), 84, 10, 24);
         graphics.drawString(new StringBuffer().append(this.scene.enemies[0].maxMp).append("").toString(), 172, 10, 24);
         graphics.setColor(0);
         int line = 0;

         for(int member = 0; member < 3; ++member) {
            // equipSlots of enemies[0] holds the levels gained by members 0-2. Only members with a
            // nonzero count get a line.
            if(this.scene.enemies[0].equipSlots[member] != 0) {
               graphics.drawString(this.characterNames.getSegment(member), 84, 38 + 19 * line, 24);
               graphics.drawString(new StringBuffer().append("升了").append(this.scene.enemies[0].equipSlots[member]).append("级").toString(), 92, 38 + 19 * line, 20);
               ++line;
            }
         }

         graphics.drawString("-= 获得物品 =-", 88, 38 + 19 * line, 17);
         ++line;
         int dropCount = 0;
         graphics.setColor(11167283);

         // Each of enemies 0-5 carries its dropped item id in mp. Lines continue below the
         // level-up lines.
         for(int unit = 0; unit < 6; ++unit) {
            if(this.scene.enemies[unit].mp != 0) {
               graphics.drawString(this.itemNames.getSegment(this.scene.enemies[unit].mp), 88, 38 + 19 * line, 17);
               ++line;
               ++dropCount;
            }
         }

         if(dropCount == 0) {
            graphics.drawString("没有获得物品", 88, 38 + 19 * line, 17);
         }
      }

   }
}
