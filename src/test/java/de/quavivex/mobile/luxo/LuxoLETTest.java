/*
 * Drives the LuxoLET MIDlet end to end inside MicroEmulator's headless runtime. Before each test,
 * start launches the MIDlet and waits for its first screen. Tests then send key events or fire
 * commands through DisplayAccess, and sync flushes the display's event queue before anything is
 * checked. Colours and text are read by repainting the LampCanvas into an off-screen image: the
 * background is pixel 0, and the text colour is the pixel farthest from it. Timed behaviour such
 * as colour cycling is checked by polling the background between sleeps.
 */
package de.quavivex.mobile.luxo;

import static javax.microedition.lcdui.Canvas.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.*;

import javax.microedition.lcdui.*;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import unnamed.HelpForm;
import unnamed.LampCanvas;

/**
 * Starts LuxoLET in MicroEmulator's headless mode, drives it by key codes and its own commands and
 * reads the painted lamp.
 */
public class LuxoLETTest
{
	private MIDlet        midlet;
	private DisplayAccess access;
	private Displayable   canvas;

	@Before
	public void start () throws Exception
	{
		Headless.main(new String[] { "--appclassloader", "system", LuxoLET.class.getName() });
		midlet = MIDletBridge.getCurrentMIDlet();
		access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		// Polls up to 100 times, 50 ms apart (about 5 s), until the MIDlet has set a current
		// screen.
		for (int i = 0; i < 100 && canvas == null; i++, Thread.sleep(50)) canvas = access.getCurrent();
	}

	// Waits until the display has handled every key and screen change sent before
	private void sync () throws Exception
	{
		final CountDownLatch done = new CountDownLatch(1);
		access.getDisplay().callSerially(new Runnable() { public void run () { done.countDown(); } });
		// Fails the test if the queued runnable has not run within 5 s, instead of hanging.
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	private void press (int... keys) throws Exception
	{
		for (int key : keys) access.keyPressed(key);
		sync();
	}

	private void command (Displayable screen, String label) throws Exception
	{
		// getCommands is not public on Displayable, so reflection with setAccessible reads the
		// commands added to the screen.
		Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
		getCommands.setAccessible(true);
		for (Object c : (Vector<?>) getCommands.invoke(screen))
		{
			// Matches the label exactly and fires every command that carries it; an unknown label
			// fires nothing and raises no error.
			if (((Command) c).getLabel().equals(label)) access.commandAction((Command) c, screen);
		}
	}

	// The lamp's RGB pixels row by row, background at [0]
	private int[] paint ()
	{
		int w = canvas.getWidth(), h = canvas.getHeight();
		Image image = Image.createImage(w, h);
		((LampCanvas) canvas).paint(image.getGraphics());
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		// Masks off alpha so pixels compare against plain 0xRRGGBB constants.
		for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xffffff;
		return rgb;
	}

	private int background ()
	{
		return paint()[0];
	}

	// The pixel farthest from the background
	private static int textColor (int[] rgb)
	{
		int text = rgb[0];
		// Ties keep the earliest pixel; a uniform image returns the background itself.
		for (int p : rgb) if (distance(p, rgb[0]) > distance(text, rgb[0])) text = p;
		return text;
	}

	private void assertShows (String text)
	{
		int[] rgb = paint();
		int w = canvas.getWidth(), min = w, max = -1;
		for (int i = 0; i < rgb.length; i++)
		{
			// Tracks the leftmost and rightmost columns (i % w) with any non-background pixel; the
			// span must be within 2 px of the text's width.
			if (rgb[i] != rgb[0]) { min = Math.min(min, i % w); max = Math.max(max, i % w); }
		}
		assertEquals(Font.getDefaultFont().stringWidth(text), max - min + 1, 2);
	}

	private static int distance (int a, int b)
	{
		int d = 0;
		// Sums the absolute differences of the three 8-bit channels, from 0 to 765; for example,
		// 0xeeffff against 0xffffff gives 17.
		for (int s = 0; s < 24; s += 8) d += Math.abs((a >> s & 255) - (b >> s & 255));
		return d;
	}

	private int awaitBackgroundOtherThan (int color) throws Exception
	{
		int now = background();
		// Polls up to 40 times at 50 ms intervals, about 2 s in all.
		for (int i = 0; i < 40 && now == color; i++, now = background()) Thread.sleep(50);
		assertNotEquals(color, now);
		return now;
	}

	@Test
	public void startShowsLuxoInBlackOnWhiteFullScreen ()
	{
		assertTrue(canvas instanceof LampCanvas);
		assertTrue(access.isFullScreenMode());
		assertEquals(0xffffff, background());
		assertEquals(0x000000, textColor(paint()));
		assertShows("Luxo");
	}

	@Test
	public void key0TurnsLampOffHoldingTheColourAndOnAgain () throws Exception
	{
		press(KEY_NUM9, KEY_NUM0);
		assertShows("Luxo Off");
		int held = background();
		// While the lamp is off, the colour must not change over time or on a colour key.
		Thread.sleep(500);
		press(KEY_NUM4);
		assertEquals(held, background());

		press(KEY_NUM0);
		assertShows("Luxo");
		awaitBackgroundOtherThan(held);
	}

	@Test
	public void colourKeysStep17PerChannelWithinLimitsAndRepeat () throws Exception
	{
		// Each colour key moves one channel by 0x11 and is clamped at 0xff: key 1 leaves red at
		// ff, and key 4 takes it to ee.
		press(KEY_NUM1, KEY_NUM4);
		assertEquals(0xeeffff, background());
		press(KEY_NUM5, KEY_NUM6);
		assertEquals(0xeeeeee, background());
		press(KEY_NUM1, KEY_NUM2, KEY_NUM3);
		assertEquals(0xffffff, background());
		// Fifteen steps of 0x11 take ff to 00, so the sixteenth press checks that the lower limit
		// holds.
		for (int i = 0; i < 16; i++) press(KEY_STAR);
		assertEquals(0x000000, background());
		press(KEY_POUND);
		assertEquals(0x111111, background());

		// Only the repeated key 1 acts, raising red to 0x22; repeated 0, 8 and 9 must not switch
		// off, leave full screen or start cycling.
		for (int key : new int[] { KEY_NUM1, KEY_NUM0, KEY_NUM8, KEY_NUM9 }) access.keyRepeated(key);
		sync();
		assertEquals(0x221111, background());
		assertTrue(access.isFullScreenMode());
		assertShows("Luxo");
		Thread.sleep(500);
		assertEquals(0x221111, background());
	}

	@Test
	public void key8LeavesFullScreenShowingTheTitleAndReturns () throws Exception
	{
		press(KEY_NUM8);
		assertFalse(access.isFullScreenMode());
		paint();
		assertEquals("Luxo", canvas.getTitle());
		press(KEY_NUM0);
		paint();
		assertEquals("Luxo Off", canvas.getTitle());
		press(KEY_NUM8);
		assertTrue(access.isFullScreenMode());
	}

	@Test
	public void key9CyclesOnTheLampsTicksIgnoringColourKeysThenRestores () throws Exception
	{
		press(KEY_NUM4, KEY_NUM9);
		int shown = awaitBackgroundOtherThan(0xeeffff);
		// The first tick leaves the colour within 34, two 17-steps, of where it started.
		assertTrue(distance(shown, 0xeeffff) <= 34);
		awaitBackgroundOtherThan(shown);
		// While cycling, keys 4 and star are ignored, and key 9 stops and restores the colour from
		// before cycling.
		press(KEY_NUM4, KEY_STAR, KEY_NUM9);
		assertEquals(0xeeffff, background());
	}

	@Test
	public void helpCommandShowsEveryEntryAndBackReturns () throws Exception
	{
		command(canvas, "Help");
		sync();
		HelpForm help = (HelpForm) access.getCurrent();
		assertEquals("Luxo's Help", help.getTitle());
		assertEquals(LampCanvas.HELP_ENTRIES.length, help.size());
		for (int i = 0; i < help.size(); i++)
		{
			StringItem item = (StringItem) help.get(i);
			assertEquals(LampCanvas.HELP_ENTRIES[i][0], item.getLabel());
			assertEquals(LampCanvas.HELP_ENTRIES[i][1], item.getText());
		}
		command(help, "Back");
		sync();
		assertSame(canvas, access.getCurrent());
	}

	@Test
	public void exitCommandEndsTheMidletAndItsLamp () throws Exception
	{
		press(KEY_NUM9);
		command(canvas, "Exit");
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		int held = background();
		Thread.sleep(500);
		assertEquals(held, background());
	}

	@Test
	public void textIsBlackOrWhiteByLuminanceAndInvertedWhileCycling () throws Exception
	{
		// Eight star presses give 0x77, which still takes black text; one more press gives 0x66,
		// which flips the text to white.
		for (int i = 0; i < 8; i++) press(KEY_STAR);
		assertEquals(0x777777, background());
		assertEquals(0x000000, textColor(paint()));
		press(KEY_STAR);
		assertEquals(0xffffff, textColor(paint()));
		// Fifteen presses raise blue from 0x66 to its 0xff cap and drop green to 0, so the
		// background is 0x6600ff.
		for (int i = 0; i < 15; i++) press(KEY_NUM3, KEY_NUM5);
		assertEquals(0x6600ff, background());
		assertEquals(0xffffff, textColor(paint()));

		press(KEY_NUM9);
		int[] rgb = paint();
		// While cycling, the text is the exact complement of the background.
		assertEquals(rgb[0] ^ 0xffffff, textColor(rgb));
	}

	@Test
	public void cycleMovesOneChannelATickThroughSixHuesInTurn () throws Exception
	{
		List<Integer> hues = Arrays.asList(0xff0000, 0xff00ff, 0x0000ff, 0x00ffff, 0x00ff00, 0xffff00);
		List<Integer> seen = new ArrayList<Integer>();
		press(KEY_NUM9);
		int last = background();
		// Waits up to 30 s for seven hue sightings, so that the wrap from the sixth hue back to
		// the first is observed.
		for (long end = System.currentTimeMillis() + 30000; seen.size() < 7 && System.currentTimeMillis() < end; )
		{
			int now = background();
			if (now != last)
			{
				int channels = 0;
				for (int s = 0; s < 24; s += 8) if ((now >> s & 255) != (last >> s & 255)) channels++;
				assertEquals(1, channels);
				if (hues.contains(now)) seen.add(hues.indexOf(now));
				last = now;
			}
			Thread.sleep(20);
		}
		assertEquals(7, seen.size());
		// Each sighting must be the next hue in the list, modulo 6.
		for (int i = 1; i < seen.size(); i++) assertEquals((seen.get(i - 1) + 1) % 6, (int) seen.get(i));
	}
}
