/*
 * Runs JUnit checks against a live sketch by routing every input and every read through the Probe
 * registered as the sketch's pre and post hooks, so each check runs on the animation thread
 * between frames. A test hands frame() a supplier and some events. pre() posts the events as the
 * next frame begins, and post() evaluates the supplier at that frame's end and wakes the waiting
 * test. waitUntil and framesPass repeat frame() until a condition holds. A daemon thread collects
 * what the sketch writes to the pseudo-terminal into fromSketch, and send() writes frames back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import processing.core.PApplet;
import processing.event.Event;
import processing.event.KeyEvent;
import processing.event.MouseEvent;
import processing.serial.Serial;

/**
 * Starts the sketch once, as main() does, under the display in $DISPLAY, with the device stand-in
 * (a socat pseudo-terminal) made first, since setup() reads the port list once, and named to come
 * last in it. The panel tests run in name order: the port is chosen only after Connect has been
 * tried without one.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BotbaitFishingTest {
	static BotbaitFishing		sketch;
	static Process				device;
	static String				devicePort;
	/**
	 * StringBuffer's methods are synchronized, so the pump thread can append while the test thread
	 * reads its length and substrings.
	 */
	static final StringBuffer	fromSketch	= new StringBuffer();
	static final Probe			probe		= new Probe();

	/** Posts input at the start of a frame, as a user's arrives, and reads the sketch at its end, on its own thread. */
	public static class Probe {
		/**
		 * These three fields are shared by the test thread and the animation thread and are only
		 * touched under the probe's lock.
		 */
		Event[]		input;
		Supplier<?>	check;
		Object		result;

		public synchronized void pre() {
			if (input != null)
				for (Event e : input)
					sketch.postEvent(e);
			input = null;
		}

		public synchronized void post() {
			// Requiring input to be null means that when frame() is called between a pre() and a
			// post(), the check waits one more frame, until pre() has posted its events.
			if (check != null && input == null) {
				result = check.get();
				check = null;
				notifyAll();
			}
		}

		@SuppressWarnings("unchecked")
		synchronized <T> T frame(Supplier<T> check, Event... input) throws InterruptedException {
			this.input = input;
			this.check = check;
			long end = System.currentTimeMillis() + 20000;
			// wait() releases the lock so pre() and post() can run. The loop ends once post()
			// clears check, or after 20 s, which the assertion below reports.
			while (this.check != null && System.currentTimeMillis() < end)
				wait(100);
			assertNull("the sketch stopped drawing", this.check);
			return (T) result;
		}
	}

	static <T> T frame(Supplier<T> check, Event... input) throws InterruptedException {
		return probe.frame(check, input);
	}

	static void waitUntil(String what, Supplier<Boolean> condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		// Each pass costs at least one frame. The assertion only fails once the deadline has
		// passed with the condition still false.
		while (!frame(condition))
			assertTrue(what, System.currentTimeMillis() < end);
	}

	static void framesPass(int n) throws InterruptedException {
		int from = frame(() -> sketch.frameCount);
		// For example, with from = 100 and n = 30, it waits for frameCount to exceed 130.
		waitUntil("frames keep coming", () -> sketch.frameCount > from + n);
	}

	static KeyEvent key(char c) {
		return new KeyEvent(null, System.currentTimeMillis(), KeyEvent.PRESS, 0, c, 0);
	}

	static MouseEvent mouse(int action, int x, int y) {
		return new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, PApplet.LEFT, 1);
	}

	static void click(int x, int y) throws InterruptedException {
		frame(() -> null, mouse(MouseEvent.PRESS, x, y), mouse(MouseEvent.RELEASE, x, y));
	}

	@BeforeClass
	public static void start() throws Exception {
		int n = 0;
		// Picks the lowest unused number. If ttyUSB0 and ttyUSB1 exist, the link becomes
		// /dev/ttyUSB2.
		while (new File("/dev/ttyUSB" + n).exists())
			n++;
		devicePort = "/dev/ttyUSB" + n;
		device = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + devicePort, "STDIO").start();
		Thread pump = new Thread(() -> {
			try (InputStream in = device.getInputStream()) {
				for (int c; (c = in.read()) >= 0;)
					fromSketch.append((char) c);
			} catch (Exception e) {
			}
		});
		pump.setDaemon(true);
		pump.start();
		// Waits at most 100 × 50 ms = 5 s for socat to create the link, which must exist before
		// setup() lists the ports.
		for (int i = 0; i < 100 && !new File(devicePort).exists(); i++)
			Thread.sleep(50);

		sketch = new BotbaitFishing();
		// Registered before runSketch so the probe sees the very first frames.
		sketch.registerMethod("pre", probe);
		sketch.registerMethod("post", probe);
		PApplet.runSketch(new String[] { "--full-screen", "--bgcolor=#666666", "--stop-color=#cccccc", "BotbaitFishing" }, sketch);
		waitUntil("the sketch draws", () -> sketch.frameCount > 20);
	}

	@AfterClass
	public static void stop() {
		device.destroy();
	}

	static float dye(int cell) {
		// Total dye in one cell, across the three colour channels.
		return sketch.fluidSolver.r[cell] + sketch.fluidSolver.g[cell] + sketch.fluidSolver.b[cell];
	}

	@Test
	public void job1_startFillsTheOceanWithDyeAndTheFishSwim() throws Exception {
		float[] before = frame(() -> fishPositions());
		waitUntil("the ocean is stirred from its edges ten times", () -> sketch.initedOcean);
		waitUntil("the fish move", () -> !Arrays.equals(before, fishPositions()));
		float total = frame(() -> {
			float sum = 0;
			for (int i = 0; i < sketch.fluidSolver.getNumCells(); i++)
				sum += dye(i);
			return sum;
		});
		assertTrue("the fluid holds dye", total > 1);
	}

	static float[] fishPositions() {
		float[] p = new float[BotbaitFishing.numFish * 2];
		for (int i = 0; i < BotbaitFishing.numFish; i++) {
			p[2 * i] = sketch.particleSystem.fishParticles[i].x;
			p[2 * i + 1] = sketch.particleSystem.fishParticles[i].y;
		}
		return p;
	}

	@Test
	public void job2_rKeySwitchesTheRenderModeAndFramesKeepComing() throws Exception {
		assertTrue(frame(() -> sketch.renderUsingVA, key('r')));
		assertEquals("GL reads the arrays in the machine's byte order", ByteOrder.nativeOrder(), sketch.particleSystem.posArray.order());
		framesPass(30);
		assertFalse(frame(() -> sketch.renderUsingVA, key('r')));
		framesPass(30);
	}

	static int cellAt(int x, int y) {
		// Converts pixels to the 0..1 range, which the solver clamps to an inner grid cell.
		return sketch.fluidSolver.getIndexForNormalizedPosition(x * sketch.invWidth, y * sketch.invHeight);
	}

	@Test
	public void job3_mouseMoveAddsDyeFlowAndParticlesThatMoveOnAndFade() throws Exception {
		int x = 640, y = 500;
		float[] added = frame(() -> {
			int cell = cellAt(x, y);
			// Holds the dye and x flow added at the pointer's cell, then the furthest of the ten
			// newest particles. The pointer moved 20 px to the right, so uOld should be positive.
			float[] a = { sketch.fluidSolver.rOld[cell] + sketch.fluidSolver.gOld[cell] + sketch.fluidSolver.bOld[cell], sketch.fluidSolver.uOld[cell], 0 };
			for (int i = 1; i <= 10; i++) {
				// The particles form a ring of 5000. Adding 5000 keeps the index non-negative, so
				// with curIndex 3 and i 5 it gives 4998.
				BotbaitFishing.Particle p = sketch.particleSystem.particles[(sketch.particleSystem.curIndex + 5000 - i) % 5000];
				// Chebyshev distance, so a particle counts as within 15 px only if both its x and
				// y offsets are.
				a[2] = Math.max(a[2], Math.max(Math.abs(p.x - x), Math.abs(p.y - y)));
			}
			return a;
		}, mouse(MouseEvent.MOVE, x - 20, y), mouse(MouseEvent.MOVE, x, y));
		assertTrue("dye is added under the pointer", added[0] > 1);
		assertTrue("the flow follows the pointer", added[1] > 0);
		assertTrue("ten particles appear within 15 px", added[2] <= 15);

		framesPass(60);
		// After 60 frames, the cell must hold less than a quarter of the dye that was added.
		assertTrue("the dye moves on and fades", frame(() -> dye(cellAt(x, y))) < added[0] / 4);
	}

	// the panel's places on the sketch: the Connect button, the dropdown's bar and its first item
	static final int	CONNECT_X	= 625, PANEL_Y = 40, LIST_X = 460, FIRST_ITEM_Y = 70;

	@Test
	public void job4_hKeyTogglesThePanelAndConnectNeedsAPort() throws Exception {
		assertTrue(frame(() -> sketch.guiVisible, key('h')));
		assertFalse(frame(() -> sketch.guiVisible, key('h')));
		assertTrue(frame(() -> sketch.guiVisible, key('h')));
		click(CONNECT_X, PANEL_Y);
		assertFalse("no port is chosen yet", frame(() -> sketch.connected));
	}

	@Test
	public void job5_choosingAPortStoresItsIndex() throws Exception {
		// Dropdown items sit 30 px apart below FIRST_ITEM_Y, so index 2 is clicked at y = 130.
		int index = Arrays.asList(Serial.list()).indexOf(devicePort);
		click(LIST_X, PANEL_Y);
		click(LIST_X, FIRST_ITEM_Y + 30 * index);
		assertEquals(index, (int) frame(() -> sketch.port));
	}

	static void send(String frame) throws Exception {
		// getBytes uses the platform charset. The frames sent here are plain ASCII.
		device.getOutputStream().write(frame.getBytes());
		device.getOutputStream().flush();
	}

	@Test
	public void job6_connectedDeviceDisturbsAndHearsTheFishCount() throws Exception {
		click(CONNECT_X, PANEL_Y);
		assertTrue(frame(() -> sketch.connected));

		// a '~' heard before any '!', as when the device is joined mid-frame, is skipped
		send("~");
		framesPass(5);
		// Every disturbance flips disturbanceDir, so comparing against this value counts flips
		// modulo two.
		boolean dir = frame(() -> sketch.disturbanceDir);
		send("!DS:1~");
		waitUntil("!DS:1~ disturbs once", () -> sketch.receivedValue == 1 && sketch.disturbanceDir != dir);
		send("!DS:~");
		waitUntil("!DS:~ repeats the last count", () -> sketch.disturbanceDir == dir);
		// both frames arrive before one draw
		send("!DS:12345678~!DS:2~");
		waitUntil("!DS:2~ is read after the frame before it", () -> sketch.receivedValue == 2);
		// Only the flips from !DS:1~ and !DS:~ should remain, because an even number of flips
		// leaves the direction unchanged.
		assertEquals("two disturbances, none from the frame too long for the buffer", dir, frame(() -> sketch.disturbanceDir));

		// in vertex-array mode the fish stay where they are, so their count holds still
		int inBand = frame(() -> {
			int n = 0;
			for (int i = 0; i < BotbaitFishing.numFish; i++) {
				float fx = sketch.particleSystem.fishParticles[i].x * sketch.invWidth;
				n += fx >= 0.25f && fx <= 0.75f ? 1 : 0;
			}
			return n;
		}, key('r'));
		int from = fromSketch.length();
		Matcher m = Pattern.compile("!FF:(\\d+)~").matcher("");
		// the first report heard may have left before the fish stopped
		for (int i = 0; i < 50 && !(m.reset(fromSketch.substring(from)).find() && m.find()); i++)
			Thread.sleep(100);
		assertEquals(inBand, Integer.parseInt(m.group(1)));
		// Switches back out of vertex-array mode.
		frame(() -> null, key('r'));

		// Pressing Connect while connected closes the port.
		click(CONNECT_X, PANEL_Y);
		assertFalse(frame(() -> sketch.connected));

		// the chosen port is gone, so it cannot be opened
		device.destroy();
		device.waitFor();
		click(CONNECT_X, PANEL_Y);
		assertFalse(frame(() -> sketch.connected));
		// The failed open must not stop the sketch from drawing.
		framesPass(30);
	}
}
