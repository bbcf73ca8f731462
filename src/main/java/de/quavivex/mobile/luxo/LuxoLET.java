/*
 * A MIDlet that builds the lamp canvas and the help form, shows the canvas when started, and moves
 * between the two screens as commands arrive. The canvas and the form share this object as their
 * command listener. Exit clears the display, stops the canvas's background thread through
 * destroyApp, and then tells the platform it has ended.
 */
package de.quavivex.mobile.luxo;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.HelpForm;
import unnamed.LampCanvas;

public class LuxoLET extends MIDlet implements CommandListener
{
	private LampCanvas canvas;
	private HelpForm   helpForm;
	private Display    display;
	private Command    exitCommand;
	private Command    helpCommand;

	public LuxoLET ()
	{
		initUi();
	}

	private void initUi ()
	{
		display = Display.getDisplay(this);
		canvas  = new LampCanvas(display);
		helpForm = new HelpForm();
		helpForm.setHelpEntries("Luxo's Help", LampCanvas.HELP_ENTRIES);

		canvas.setCommandListener(this);
		helpForm.setCommandListener(this);

		// Exit has a larger priority number than Help, which asks the device to place Help more
		// prominently.
		canvas.addCommand(exitCommand = new Command("Exit", Command.EXIT, 2));
		canvas.addCommand(helpCommand = new Command("Help", Command.HELP, 1));
		helpForm.addCommand(new Command("Back", Command.BACK, 1));
	}

	public void startApp ()
	{
		display.setCurrent(canvas);
	}

	public void pauseApp  () {}
	public void destroyApp(boolean unconditional) { canvas.stop(); }

	public void commandAction (Command command, Displayable displayable)
	{
		if (canvas == displayable)
		{
			if (exitCommand == command)
			{
				// destroyApp runs before notifyDestroyed, so the lamp thread is interrupted before
				// the MIDlet ends.
				display.setCurrent(null); destroyApp(true); notifyDestroyed();
			}
			if (helpCommand == command)
			{
				display.setCurrent(helpForm);
			}
		}
		// The form only has the Back command, so any command from it returns to the lamp.
		if (helpForm == displayable)
		{
			display.setCurrent(canvas);
		}
	}
}
