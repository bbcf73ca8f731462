/*
 * A canvas that fills the screen with an RGB colour set by the number keys. A thread started by
 * the constructor flashes the backlight every 150 ms while the lamp is on. Key handling and the
 * thread's tick both lock the canvas, because both use the on/off flags, the colour arrays and the
 * cycle step. While cycling, drawing and stepping use savedColor, so color keeps the user's own
 * choice for when cycling ends.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

final public class LampCanvas extends Canvas implements Runnable
{
	private Display   display;
	private boolean   fullScreen = true;

	private boolean   lampOn = true;
	private boolean   lampJustTurnedOff = false;

	/**
	 * Each channel stays within 0..255 through clampChannel, and the lamp starts white.
	 */
	private int[]     color = { 255, 255, 255 };

	private boolean   colorCycling = false;
	private int       cycleStep    = 0;
	/**
	 * This is a copy of color taken when cycling starts; cycleColor changes it and paint shows it.
	 */
	private int[]     savedColor   = { 0, 0, 0 };

	private Thread    thread;

	public final static String[][] HELP_ENTRIES =
	{
		{ "Luxo", "is just a Lamp that turns on the Backlight if it is allowed to do so." },

		{ "0", "Toggle Backlight On/Off" },
		{ "*", "Darker" },
		{ "#", "Brighter" },
		{ "1", "More Red" },
		{ "2", "More Green" },
		{ "3", "More Blue" },
		{ "4", "Less Red" },
		{ "5", "Less Green" },
		{ "6", "Less Blue" },
		{ "8", "Toggle full Screen On/Off" },
		{ "9", "Toggle Color cycling On/Off" },
	};


	public LampCanvas (Display display)
	{
		this.display = display;
		setFullScreenMode(fullScreen);
		// The thread runs from construction until stop() interrupts it.
		thread = new Thread(this);
		thread.start();
	}

	final public void paint (Graphics g)
	{
		int bgColor = packRgb(colorCycling ? savedColor : color);
		g.setColor(bgColor);
		g.fillRect(0, 0, getWidth(), getHeight());

		String luxoOnOff = lampOn ? "Luxo" : "Luxo Off";
		if (!fullScreen)
		{
			setTitle(luxoOnOff);
		}
		else
		{
			int strHeight = g.getFont().getHeight();
			int strWidth  = g.getFont().stringWidth(luxoOnOff);
			// For example, a 240-pixel-wide screen and a 40-pixel string give x0 = 100.
			int x0 = (getWidth() - strWidth) / 2;
			int y0 = (getHeight() - strHeight) / 2;
			g.setColor(textColorFor(bgColor));
			g.drawString(luxoOnOff, x0, y0, Graphics.LEFT | Graphics.TOP);
		}
	}

	final public void keyRepeated (int keyCode)
	{
		switch (keyCode)
		{
			case Canvas.KEY_POUND:
			case Canvas.KEY_STAR:
			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM3:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM5:
			case Canvas.KEY_NUM6:
				// Keys 0, 8 and 9 are left out, so holding them down does not toggle again and
				// again.
				keyPressed(keyCode);
			default:
		}
	}

	// Locks like the lamp thread's tick, as both write the lamp's state.
	final public synchronized void keyPressed (int keyCode)
	{
		if (Canvas.KEY_NUM0 == keyCode)
		{
			lampOn = !lampOn;
		}
		if (Canvas.KEY_NUM8 == keyCode)
		{
			setFullScreenMode(fullScreen = !fullScreen);
		}
		// This is set on every press while the lamp is off; the next tick gives one short flash
		// and clears it.
		lampJustTurnedOff = !lampOn;
		if (!lampOn)
		{
			repaint();
			return;
		}

		if (Canvas.KEY_NUM9 == keyCode)
		{
			colorCycling = !colorCycling;
			if (colorCycling)
			{
				// The cycle starts from the colour shown at that moment.
				savedColor[0] = color[0];
				savedColor[1] = color[1];
				savedColor[2] = color[2];
			}
		}

		// Colour keys do nothing while cycling.
		if (!colorCycling)
		{
			switch (keyCode)
			{
				case Canvas.KEY_POUND:
					brightenChannel(0);
					brightenChannel(1);
					brightenChannel(2);
					break;
				case Canvas.KEY_STAR:
					dimChannel(0);
					dimChannel(1);
					dimChannel(2);
					break;
				case Canvas.KEY_NUM1:
					brightenChannel(0);
					break;
				case Canvas.KEY_NUM2:
					brightenChannel(1);
					break;
				case Canvas.KEY_NUM3:
					brightenChannel(2);
					break;
				case Canvas.KEY_NUM4:
					dimChannel(0);
					break;
				case Canvas.KEY_NUM5:
					dimChannel(1);
					break;
				case Canvas.KEY_NUM6:
					dimChannel(2);
					break;
				default:
			}
		}

		repaint();
	}

	final public void sizeChanged (int width, int height)
	{
		repaint();
	}

	/**
	 * Ends the lamp thread, so the backlight is no longer flashed.
	 */
	final public void stop ()
	{
		thread.interrupt();
	}

	private static int packRgb (int[] c)
	{
		return makeRgb(c[0], c[1], c[2]);
	}

	private static int makeRgb (int r, int g, int b)
	{
		return (r << 16) | (g << 8) | b;
	}

	// Inverted color while cycling, otherwise white or black depending on background luminance
	private int textColorFor (int bgColor)
	{
		if (colorCycling)
		{
			return bgColor ^ 0x00ffffff;
		}
		else
		{
			int r = (bgColor >> 16) & 255;
			int g = (bgColor >>  8) & 255;
			int b = (bgColor >>  0) & 255;
			// White (255,255,255) gives 255 and black text; pure blue (0,0,255) gives 38 and white
			// text.
			int lum = (30 * r + 55 * g + 15 * b) / 100;
			int k = lum < 112 ? 255 : 0;
			return makeRgb(k, k, k);
		}
	}


	/**
	 * A step of 17 means 15 presses move a channel from 0 to 255.
	 */
	private void brightenChannel (int idx) { color[idx] = clampChannel(color[idx] + 17); }
	private void   dimChannel    (int idx) { color[idx] = clampChannel(color[idx] - 17); }

	// Steps one channel up or down; moves to the next of six phases once the channel hits its limit
	private void cycleColor ()
	{
		// Steps 0 to 5 give red up, green down, blue up, red down, green up, blue down.
		int cyclingIdx = cycleStep % 3;

		int current = savedColor[cyclingIdx];
		int delta   = (cycleStep % 2) == 0 ? +17 : -17;
		current = clampChannel(current + delta);

		// If clamping leaves the value unchanged, the channel is at 0 or 255, so the phase moves
		// on.
		if (savedColor[cyclingIdx] == current)
		{
			cycleStep = (cycleStep + 1) % 6;
		}
		else
		{
			savedColor[cyclingIdx] = current;
		}
	}

	private static int clampChannel (int k)
	{
		if (k < 0) return 0;
		if (k > 255) return 255;
		return k;
	}

	public final void run ()
	{
		while (true)
		{
			try
			{
				// An interrupt during the sleep ends the thread; one that arrives while the thread
				// holds the lock makes the next sleep throw.
				Thread.sleep(150L);
			}
			catch (InterruptedException ex)
			{
				return;
			}

			synchronized (this)
			{
				if (lampOn)
				{
					// The 200 ms flash lasts longer than the 150 ms sleep, so each flash is
					// renewed before it ends.
					display.flashBacklight(200);
					cycleColor();
				}
				else if (lampJustTurnedOff)
				{
					lampJustTurnedOff = false;
					// There is one short flash after switching off, then no more flashes until the
					// lamp is on again.
					display.flashBacklight(10);
				}
				repaint();
			}
		}
	}
}
