/*
 * Writes script tables in memory in the stage data's layout, loads them into ScriptRunner's static
 * table and runs script 0 on a BattleScene built with null. Each test then checks the runner's
 * registers, its ended flag or the host's fields. The tests cover a failed test skipping to its
 * end marker, a call into a second script, a repeat that yields once per pass, and energy taken
 * from the funds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * ScriptRunner's conditions, sub-script calls, repeats and energy, run on a BattleScene.
 */
public class ScriptRunnerTest {
    private final BattleScene host = new BattleScene(null);
    private final ScriptRunner runner = new ScriptRunner(host);

    /** Loads scripts of {opcode, A, B} instructions, stored as opcode, B, A like the stage data. */
    private static void load(int[][]... scripts) throws IOException {
        // The layout is the script count, each script's first instruction index, the total
        // instruction count, and then three bytes per instruction. Scripts of 2 and 3 instructions
        // write 2, 0, 2, 5.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(scripts.length);
        int start = 0;
        for (int[][] script : scripts) {
            out.writeShort(start);
            start += script.length;
        }
        out.writeShort(start);
        for (int[][] script : scripts) {
            for (int[] op : script) {
                // The second and third values swap places here, which is why the literals in the
                // tests read opcode, A, B.
                out.write(new byte[] {(byte) op[0], (byte) op[2], (byte) op[1]});
            }
        }
        ScriptRunner.loadScripts(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    public void aFalseTestSkipsToTheNextEndIf() throws IOException {
        load(new int[][] {{0x33, 5, 1}, {0x10, 0, 7}, {0x0F, 0, 0}, {0x31, 42, -1}, {0x10, 1, 8}, {0x0F, 0, 0},
                {0x10, 2, 3}});
        // With startScripts[5] and bag[0] still clear, both tests fail and only the last
        // instruction sets a register, leaving register 2 at 3. Setting them lets registers 0 and
        // 1 get 7 and 8.
        runner.start(0);
        runner.run();
        assertEquals(0, runner.registers[0]);
        assertEquals(0, runner.registers[1]);
        assertEquals(3, runner.registers[2]);
        host.startScripts[5] = 1;
        host.bag[0] = 42;
        runner.start(0);
        runner.run();
        assertEquals(7, runner.registers[0]);
        assertEquals(8, runner.registers[1]);
    }

    @Test
    public void aCallReturnsAfterItsEnd() throws IOException {
        // Script 0 calls script 1, which sets register 0 to 2 and ends at 0x01 before its last
        // instruction; control then returns to script 0, which sets register 1 to 4.
        load(new int[][] {{0x02, 1, 0}, {0x10, 1, 4}}, new int[][] {{0x10, 0, 2}, {0x01, 0, 0}, {0x10, 0, 9}});
        runner.start(0);
        runner.run();
        assertEquals(2, runner.registers[0]);
        assertEquals(4, runner.registers[1]);
        assertTrue(runner.ended);
    }

    @Test
    public void aRepeatRunsItsBodyNTimesYieldingEachTime() throws IOException {
        load(new int[][] {{0x04, 3, 0}, {0x2D, 0, 6}, {0x06, 0, 0}});
        runner.start(0);
        // Each run does one pass of the repeat and stops, with mapX up by 4; a fourth run finishes
        // the script, and mapX stays at 12.
        for (int pass = 1; pass <= 3; pass++) {
            runner.run();
            assertEquals(4 * pass, host.members[0].mapX);
        }
        assertFalse(runner.ended);
        runner.run();
        assertTrue(runner.ended);
        assertEquals(12, host.members[0].mapX);
    }

    @Test
    public void takingEnergyLowersTheFunds() throws IOException {
        load(new int[][] {{0x2F, -3, 0}});
        host.funds = 50;
        runner.start(0);
        runner.run();
        // Taking -3 energy lowers the funds from 50 to 20, a fall of 30.
        assertEquals(20, host.funds);
    }
}
