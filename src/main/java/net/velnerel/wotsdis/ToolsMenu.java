/*
 * A ListView that adds only a package-visible constructor taking a Context.
 */
package net.velnerel.wotsdis;

import android.content.Context;
import android.widget.ListView;

class ToolsMenu extends ListView
{
	ToolsMenu(Context c)
	{
		super(c);
	}
}
