/*
 * Catches link clicks whose URL starts with "wd:", decodes the rest as UTF-8, and looks up a wiki
 * id from that title and the current article. If one is found, the tab activity shows the item and
 * the click is consumed.
 */
package net.velnerel.wotsdis;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

class WotsDisWebViewClient extends WebViewClient {
	  @Override
	  public boolean shouldOverrideUrlLoading(WebView view, String url) {
		  if(url.substring(0,3).equals("wd:")) {
			  try {
				url = URLDecoder.decode(url, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			WotsDisTabActivity act = WotsDisTabActivity.singleton;
			Log.v("wotsdis", String.format("jump url %s", url));
			String article = url.substring(3);
			long newIdWiki = WikiItem.wikiFromTitleAndId(article, act.currentIdwiki);
			if(newIdWiki != 0) {
				ItemWiki item = ItemWiki.get(newIdWiki);
				act.setDetailItem(item);
				return true;
			}
		  }
	    // Returning false lets the WebView load the URL itself.
	    return false;
	  }
	}
