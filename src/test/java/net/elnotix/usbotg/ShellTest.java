/*
 * Checks Shell's result objects: exit value 119 when a command cannot start, with no output left
 * over from an earlier call. It also checks that mountRW and mountRO succeed, and that mountRW
 * fails once suOK is false.
 */
package net.elnotix.usbotg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Shell's results when a command can't run, and the /system remount through the stand-in su. */
public class ShellTest {

	@Test
	public void commandThatCannotStartFailsWithoutAnEarlierResult() {
		Shell shell = new Shell();
		// The failing command runs both before and after a successful one, so output leaking from
		// the echo would show in the second result.
		assertEquals(119, shell.busyBoxCmd("no-such-command").exitValue);
		assertEquals("hi\n", shell.busyBoxCmd("echo hi").retStr);
		Shell.ShellReturn ret = shell.busyBoxCmd("no-such-command");
		assertEquals(119, ret.exitValue);
		assertFalse(ret.retStr.contains("hi"));
	}

	@Test
	public void systemRemount() {
		// the stand-in lists no read-only /system, so there is nothing to remount or undo
		Shell shell = new Shell();
		assertTrue(shell.mountRW());
		assertTrue(shell.mountRO());

		shell.suOK = false;
		assertFalse(shell.mountRW());
	}
}
