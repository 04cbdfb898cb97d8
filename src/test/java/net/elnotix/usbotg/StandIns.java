/*
 * Test helpers: one builds a block-device folder under a given root and repoints Act.blockDir at
 * it, and the other polls a condition while draining the main looper.
 */
package net.elnotix.usbotg;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Stand-in drives for the tests, and a wait for work that the app hands to other threads. */
class StandIns {

	/** Points Act at a block-device folder holding a folder for each disk and partition. */
	static void drives(File root, String... partitions) throws IOException {
		File block = new File(root, "block");
		block.mkdirs();
		for (String partition : partitions) {
			// substring(0, 3) names the disk folder, sda for sda1, so Act.sda finds it; each name
			// must have at least three characters.
			new File(block, partition.substring(0, 3)).mkdir();
			File drive = new File(block, partition);
			drive.mkdir();
			new FileWriter(new File(drive, partition + ".txt")).close();
		}
		// blockDir is static, so this redirect holds for every Act, old or new, until the next
		// call.
		Act.blockDir = block.getPath();
	}

	/** Runs the main looper until the condition holds, or fails after 20 seconds. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// 200 tries at 100 ms each make the 20 seconds; idling the looper between checks runs
		// callbacks that other threads posted.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out");
	}
}
