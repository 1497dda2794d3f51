/*
 * Loads a shared table of bytecode scripts from a stream and runs them, one runner per
 * BattleScene, turning each opcode into changes to the scene's map, units, items, dialogs and
 * battles. Call loadScripts before start, and start before run. Called sub-scripts are saved as a
 * linked stack of frame objects through caller. Many opcodes clear running so that run returns
 * mid-script, and the next run call resumes at the following instruction. While condition is
 * false, instructions are skipped until an 0x0F opcode.
 */
import java.io.DataInputStream;

public final class ScriptRunner {
	// script count
	private static int scriptCount;
	private static short[] scriptOffsets;
	// script data
	private static byte[] opcodes;
	private static byte[] operandsA;
	private static byte[] operandsB;

	public byte[] registers;

	private BattleScene host;
	public int scriptIndex;
	private int pc;
	private ScriptRunner caller;

	private int loopStart, loopCount;
	public boolean ended;
	private boolean running;
	private boolean condition;

	public static void loadScripts(DataInputStream file) {
		scriptOffsets = null;
		opcodes = null;
		operandsA = null;
		operandsB = null;

		try {
			scriptCount = file.readUnsignedShort();
			// There are scriptCount + 1 offsets: script i spans instructions offsets[i] up to
			// offsets[i+1], and the last entry is the total instruction count.
			scriptOffsets = new short[scriptCount + 1];
			for (int i = 0; i <= scriptCount; i++)
				scriptOffsets[i] = file.readShort();

			opcodes = new byte[scriptOffsets[scriptCount]];
			operandsA = new byte[scriptOffsets[scriptCount]];
			operandsB = new byte[scriptOffsets[scriptCount]];
			// Each instruction is three bytes in the order opcode, B operand, A operand, so B is
			// read before A.
			for (int i = 0; i < scriptOffsets[scriptCount]; i++) {
				opcodes[i] = file.readByte();
				operandsB[i] = file.readByte();
				operandsA[i] = file.readByte();
			}
		} catch (Exception e) { /* nothing */
		}
	}

	public ScriptRunner(BattleScene host) {
		registers = new byte[6];
		this.host = host;
		caller = null;
	}

	/**
	 * Used only as a saved frame; its registers and host stay null.
	 */
	private ScriptRunner() { /* 仅用作调用栈帧 */
	}

	public final void start(int index) {
		scriptIndex = index;
		pc = scriptOffsets[scriptIndex];
		loopStart = 0;
		loopCount = 0;
		ended = false;
		condition = true;
	}

	private void pushFrame(ScriptRunner sr) {
		sr.scriptIndex = scriptIndex;
		// Saves pc + 1 so that after a return, execution resumes just past the call instruction.
		sr.pc = pc + 1;
		sr.loopStart = loopStart;
		sr.loopCount = loopCount;
		sr.caller = caller;
		caller = sr;
	}

	/**
	 * Restores the caller's position and loop state. The condition flag is not part of a frame.
	 */
	private void popFrame() {
		scriptIndex = caller.scriptIndex;
		pc = caller.pc;
		loopStart = caller.loopStart;
		loopCount = caller.loopCount;
		caller = caller.caller;
	}

	public final void run() {
		running = true;
		while (running) {
			// Reaching the end of a sub-script returns to its caller. Reaching the end of the
			// outer script leaves ended true.
			ended = pc >= scriptOffsets[scriptIndex + 1];
			if (ended) {
				if (caller != null)
					popFrame();
				else
					return;
				continue;
			}

			if (condition)
				execute(opcodes[pc], operandsA[pc], operandsB[pc]);
			else
				condition = (opcodes[pc] == 0x0F);

			// This also runs after a yielding opcode, so the next run call does not repeat that
			// opcode.
			pc++;
		}
	}

	private void execute(byte opcode, byte a, byte b) {
		switch (opcode) {
		case 0x00: // end script
			running = false;
			break;
		case 0x01: // go to script end
			// Lands on the last instruction, so the following pc++ reaches the end and triggers
			// the ended handling.
			pc = scriptOffsets[scriptIndex + 1] - 1;
			break;
		case 0x02: // sub script
			pushFrame(new ScriptRunner());
			// The index is a 16-bit value with b as the high byte, e.g. a=0x05, b=0x01 gives
			// script 261. start also resets condition, ended and loop state.
			start((0xFF & a) | ((0xFF & b) << 8));
			// Cancels run's pc++ so the sub-script begins at its first instruction.
			pc--;
			break;
		case 0x04: // begin repeat
			loopStart = pc;
			loopCount = (0xFF & a) | ((0xFF & b) << 8);
			// Stores count minus one: a count of 3 leaves 2, so the body runs three times. A count
			// of 0 still runs the body once.
			loopCount--;
			break;
		case 0x06: // end repeat
			if (loopCount > 0) {
				// Jumps back to the begin instruction, and pc++ then moves into the body. Every
				// end-repeat yields, even on the last pass.
				pc = loopStart;
				loopCount--;
			}
			running = false;
			break;
		case 0x0F: // Else
			condition = true;
			break;
		case 0x10: // Set Register
			registers[a] = b;
			break;
		case 0x14: // Unit Action
			host.facing = a;
			if (b == 0) {
				host.walkPhase = 5;
			} else {
				// Each step is a 3-bit field chosen by facing, minus 1, so it can range from -1 to
				// 6. The cursor moves step times b.
				int stepX = ((285770816 >> (host.facing * 3)) & 0x07) - 1;
				int stepY = ((306483200 >> (host.facing * 3)) & 0x07) - 1;
				host.cursorX += stepX * b;
				host.cursorY += stepY * b;
				host.walkPhase++;
				host.walkPhase &= 0x03;
			}
			// walkPhase 5 (standing) gives an offset of 2, and walking phases 0 to 3 give offsets
			// 0, 0, 1, 1.
			host.members[host.selectedUnit].mapFrame = (byte) (((50860032 >> (host.facing * 3)) & 0x07) * 3
					+ (host.walkPhase >> 1));
			break;
		case 0x15: // scroll map
			// Only the values 2, 4, 6 and 8 scroll. Any other value does nothing.
			switch (a) {
			case 2:
				host.tileMap.scrollY(-4);
				break;
			case 4:
				host.tileMap.scrollX(-4);
				break;
			case 6:
				host.tileMap.scrollX(4);
				break;
			case 8:
				host.tileMap.scrollY(4);
				break;
			}
			break;
		case 0x16: // Set Xy
			registers[0] = a;
			registers[1] = b;
			break;
		case 0x17: // cell on registers
			// Registers 0 and 1 hold the x and y cell set by 0x16.
			host.requestMap(a, registers[0], registers[1], b);
			running = false;
			break;
		case 0x18: // add sprite
			host.tileMap.addEntry(registers[0], registers[1], a,
					b * 128);
			break;
		case 0x19: // add sprite partial
			// b=1 gives flags 128 for 0x18 and 192 for this partial variant.
			host.tileMap.addEntry(registers[0], registers[1], a, (b * 128)
					| 64);
			break;
		case 0x1A: // remove sprite
			host.tileMap.removeEntry(a, b);
			break;
		case 0x1B: // set Tile
			// Row-major cell index: x=3, y=2 on a 20-wide map gives 43.
			host.tileMap.tileIds[registers[0] + registers[1]
					* host.tileMap.mapWidth] = a;
			host.tileMap.tileVariants[registers[0] + registers[1]
					* host.tileMap.mapWidth] = b;
			host.tileMap.drawCell(registers[0], registers[1]);
			break;
		case 0x1C: // Idbase set
			host.eventIdBase = a;
			break;
		case 0x1D: // slot set
			host.setEvent(a, registers[0], registers[1], b);
			break;
		case 0x1E: // display dialog relative to id base
			host.showDialog(b - host.eventIdBase, a);
			break;
		case 0x1F: // allocate slot
			host.addItem(a);
			break;
		case 0x20: // dialog with numeric index
			host.showDialog(a, b);
			running = false;
			break;
		case 0x21: // switch screen
			int index;
			// A zero index sets pendingState 37, and any other value opens that shop.
			if ((index = (0xFF & a) | ((0xFF & b) << 8)) == 0)
				host.menu.pendingState = 37;
			else
				host.menu.openShop(index);
			running = false;
			break;
		case 0x22: // slot change
			host.addEncounter(registers[2], a, b);
			break;
		case 0x23: // set slot type
			host.startScripts[a] = b;
			break;
		case 0x25: // set Spawn num
			host.encounterMapId = a;
			break;
		case 0x26: // set level
			host.encounterSteps = a;
			host.encounterCountdown = a;
			break;
		case 0x27: // start battle
			host.startBattle(host.encounterMapId, registers[2], b, a);
			running = false;
			break;
		case 0x29: // test slot flag
			if (b == 0) {
				// Tests bit (a - eventIdBase) of the active slot's flags. A b of 0 asks for the bit to
				// be set, any other value for it to be clear.
				condition = (host.eventHistory[host.mapId] & (1 << (a - host.eventIdBase))) != 0;
			} else {
				condition = (host.eventHistory[host.mapId] & (1 << (a - host.eventIdBase))) == 0;
			}
			break;
		case 0x2B: // set Game State
			if (a == 0) {
				host.statusFlags -= 16;
			} else {
				host.statusFlags |= 17;
			}
			host.selectedUnit = 0;
			break;
		case 0x2C: // set unit state
			// Sets the bit first, so the subtraction for a negative b clears exactly that bit.
			host.statusFlags |= (1 << a);
			if (b < 0)
				host.statusFlags -= (1 << a);
			else
				host.members[a].mapFrame = b;
			break;
		case 0x2D: // move unit
			int stepX = ((285770816 >> (b * 3)) & 0x07) - 1;
			int stepY = ((306483200 >> (b * 3)) & 0x07) - 1;

			// Moves 4 pixels along the direction.
			host.members[a].mapX += stepX * 4;
			host.members[a].mapY += stepY * 4;
			break;
		case 0x2E: // Set Unit Pixel
			if (b < 0) {
				host.members[a].mapX = host.cursorX;
				host.members[a].mapY = host.cursorY;
			} else {
				// Converts cell coordinates to pixels: cell 3 gives 56.
				host.members[a].mapX = registers[0] * 16 + 8;
				host.members[a].mapY = registers[1] * 16 + 8;
				if (a == host.selectedUnit) {
					host.cursorX = host.members[a].mapX;
					host.cursorY = host.members[a].mapY;
				}
			}
			break;
		case 0x2F: // give or take item
			// Register 5 reports success to later instructions and becomes 0 only when the item
			// does not fit.
			registers[5] = 1;
			if (b == 1) {
				if (a > 0) {
					if ((index = host.addItem(a)) >= 0)
						host.showMessage("得到 " + host.menu.itemNames.getSegment(a));
					else {
						registers[5] = 0;
						host.showMessage("拿不下了");
					}
				} else if (a == 0) {
					host.showMessage("宝箱已经空了");
				} else {
					// A negative a gives funds of |a|*10: a=-5 gives 50.
					host.funds += Math.abs(a * 10);
					host.showMessage("得到" + Math.abs(a * 10) + "魂魄");
				}
			} else {
				if (a > 0) {
					host.removeItem(a);
				} else {
					host.funds -= Math.abs(a * 10);
					host.showMessage("失去" + Math.abs(a * 10) + "魂魄");
				}
			}
			break;
		case 0x30:// set ready
			host.scrollEnabled = a;
			break;
		case 0x31: // if slot count == value
			int count = host.countItem(a);

			if (b < 0) // any non-zero
				condition = count > 0;
			else
				condition = (count == b);
			break;
		case 0x32: // Setspeed
			host.endGame(a == 1);
			break;
		case 0x33: // slot == id
			condition = (host.startScripts[a] == b);
			break;
		case 0x34: // start battle with fixed parameters
			host.startBattle(host.encounterMapId, registers[2], 12, 0);
			running = false;
			break;
		}
	}
}
