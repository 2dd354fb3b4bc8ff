/*
 * Pairs a menu title and description with an action bound by reflection. set looks up a public
 * method by name on the receiver, taking no argument when the parameter is null and one Object
 * argument otherwise, and invoke calls it with that parameter. Failures in lookup or in the call
 * are printed and swallowed.
 */
package net.velnerel.wotsdis;

import android.content.Context;

import java.lang.reflect.Method;

class ToolsMenuItem
{
	String title;
	String description;
	Method method;
	Object receptor;
	Object param;
	boolean close;

	ToolsMenuItem(String t, String d)
	{
		title=t;
		description=d;
	}
	
	ToolsMenuItem(Context c, int t, int d)
	{
		title=c.getString(t);
		description=c.getString(d);
	}
	
	public ToolsMenuItem set(Object r, String m)
	{
		return set(r,m,null);
	}
		
	public ToolsMenuItem set(Object r, String m, Object p)
	{
		return set(r,m,p,false);
	}
	
	public ToolsMenuItem set(Object r, String m, Object p, boolean c)
	{
		try {
			receptor = r;
			if (p==null)
				method = receptor.getClass().getMethod(m);
			else
				method = receptor.getClass().getMethod(m, Object.class);
			param=p;
			close=c;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return this;
	}
	
	public void invoke()
	{
		// Does nothing if set was never called or its method lookup failed.
		if (method!=null)
			try {
				if (param==null)
					method.invoke(receptor);
				else
					method.invoke(receptor, param);
			} catch (Exception e) 
			{
				e.printStackTrace();
			}		
	}
}
