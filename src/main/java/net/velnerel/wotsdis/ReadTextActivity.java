/*
 * Shows a full-screen WebView whose content comes from intent extras. A type of "help" has the
 * activity singleton load help into the view, and an html extra is handed to the singleton's
 * setHtmlView. Both extras may be present, with help handled first; with no extras nothing is
 * loaded.
 */
package net.velnerel.wotsdis;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class ReadTextActivity extends Activity{
    private WebView text;

    private void setHelp () {
    	WotsDisTabActivity wotsdis = WotsDisTabActivity.singleton;    	
    	wotsdis.setHelpView(text);
    }
    
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        text = new WebView(this);
        setContentView(text);

        Bundle extra = this.getIntent().getExtras();
        if (extra!=null) {
        	// The extras are cast to String, so a value of any other type throws here.
        	String type = (String) extra.get("type");
        	if (type != null && type.equals("help"))
        		setHelp();
        		
        	String html = (String) extra.get("html");
        	if (html != null){
            	WotsDisTabActivity wotsdis = WotsDisTabActivity.singleton;
            	wotsdis.setHtmlView(text, html);
            }
        }
    }

    public WebView getView() {
    	return text;
    }
}
