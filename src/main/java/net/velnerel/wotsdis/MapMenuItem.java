/*
 * Menu entry with a title and a description. Once set() binds it to a public no-argument method
 * found by name through reflection, invoke() runs that method on the stored receiver.
 */
package net.velnerel.wotsdis;

import android.content.Context;

import java.lang.reflect.Method;

class MapMenuItem {
    String title;
    String description;

    MapMenuItem(String t, String d) {
        title=t; description=d;
    }

    MapMenuItem(Context c, int t, int d) {
        title=c.getString(t); description=c.getString(d);
    }

    Method method;
    Object receptor;
    public MapMenuItem set(Object r, String m) {
        try {
            receptor = r;
            // If the lookup fails, the exception is only printed and method stays unset, so
            // invoke() does nothing.
            method = r.getClass().getMethod(m);
        } catch (Exception e){
            e.printStackTrace();
        }
    	return this;
    }

    public void invoke() {
	    if (method != null) try {
		    method.invoke(receptor);
	    } catch (Exception e){ e.printStackTrace(); }
    }
}
