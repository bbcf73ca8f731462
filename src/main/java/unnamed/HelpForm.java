/*
 * A form that lists help text as label and text pairs. Each call to setHelpEntries replaces what
 * was listed before.
 */
package unnamed;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

final public class HelpForm extends Form
{
	public HelpForm ()
	{
		super("");
	}

	final public void setHelpEntries (String title, String[][] entries)
	{
		// This drops any earlier entries, so a second call does not add to them.
		deleteAll();
		setTitle(title);

		StringItem[] entryItems = createItems(entries);
		for (int i = 0; i < entryItems.length; i++)
		{
			append(entryItems[i]);
		}
	}

	private static StringItem[] createItems (String[][] entries)
	{
		StringItem[] items = new StringItem[entries.length];
		for (int i = 0; i < items.length; i++)
		{
			// Each row needs at least two strings: the label first, then the text.
			items[i] = new StringItem(entries[i][0], entries[i][1]);
		}
		return items;
	}
}
