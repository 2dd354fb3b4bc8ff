/*
 * List entry with a fixed title and text whose click calls a stored no-argument method on its
 * target instead of opening the detail view.
 */
package net.velnerel.wotsdis;

import android.graphics.Bitmap;

import java.lang.reflect.Method;

class ItemStatic extends Item
{
    public String text;
    private Method delegate;
    private Object target;

    ItemStatic(String _title, String _text, Object _o, Method _m)
    {
        name = _title;
        text = _text;
        target = _o;
        delegate = _m;
    }
    
    void invoke(){
        try {
            // Any exception from the call, including a null method, is discarded.
            delegate.invoke(target);
        } catch (Exception e){
        }
    }

    public void click(WotsDisTabActivity act){
        invoke();
    }
    
    @Override
    public String text(){ return text; }
    
    public Bitmap photo(){ return null; }
}
