/*
 * Runs USBMount17 through each way it can mount nothing, checking the count and the reason after
 * every step. Each step keeps the setup of the one before, so the order of the steps matters.
 */
package net.elnotix.usbotg;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ActTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void failureCodesWhereNothingMounts() throws Exception {
		Act act = new Act(RuntimeEnvironment.getApplication());

		StandIns.drives(tmp.getRoot());
		assertEquals(0, act.USBMount17());
		assertEquals(3, act.reason);

		// a partition that is no stand-in drive won't mount
		new File(Act.blockDir, "sda1").createNewFile();
		assertEquals(0, act.USBMount17());
		assertEquals(5, act.reason);

		// the drive folders can't be made under a file
		act.myDir = new File(Act.blockDir, "sda1").getPath();
		assertEquals(0, act.USBMount17());
		assertEquals(4, act.reason);

		// With suOK false the root check fails before anything is listed, which gives reason 9.
		act.shell.suOK = false;
		assertEquals(0, act.USBMount17());
		assertEquals(9, act.reason);
	}
}
