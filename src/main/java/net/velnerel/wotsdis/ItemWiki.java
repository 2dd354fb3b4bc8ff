/*
 * Keeps one shared ItemWiki per wiki id. get() creates an item on a miss, filling title and
 * coordinates from WikiItem, and evicts the least recently touched entry once the cache holds more
 * than 100. Text, HTML and thumbnail load lazily. Each item whose text is loaded joins a list
 * capped at 10; going over the cap clears every lazy field of the oldest item. Both evictions
 * compare the ms stamp that touch() sets on each access.
 */
package net.velnerel.wotsdis;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

class ItemWiki extends Item {

	private String text,html;
	/**
	 * get() evicts before it inserts, and only while size exceeds 100, so the cache can hold 101
	 * entries: at 100 nothing is removed and the new item makes 101.
	 */
	private static final int MaxElementsCache = 100, MaxNumItemsText = 10;

	private ItemWiki (long idwiki) {
		id = idwiki;
		name = WikiItem.wikiTitle(idwiki);
		text = html = null;
		lat = WikiItem.wikiLat(idwiki);
		lon = WikiItem.wikiLon(idwiki);
		touch();
	}
	
	public String title(){
		return name;
	}

	public boolean isWiki(){
		return true;
	}
	private static Hashtable<Long, ItemWiki> cache = new Hashtable<Long, ItemWiki>();
	private static ArrayList<ItemWiki> itemsText = new ArrayList<ItemWiki>();

	/**
	 * hits and fails count only get() lookups. texts and htmls rise on each load and fall in
	 * removeTexts, so they count what is loaded now.
	 */
	public static int fails=0,hits=0,texts=0,htmls =0;

	public long ms;
	@Override
	protected void finalize() {  
		removeTexts();
		removeItemText(this);
	}

	private static void removeItemText(ItemWiki item) {
		for(int i=0;i<itemsText.size();i++) {
			if (itemsText.get(i) == item)
				itemsText.remove(i);
		}
	}

	public void touch() {ms=System.currentTimeMillis();}

	public String getHtml() {
		if (html == null) {
			htmls++;
			html = WikiItem.wikiHtml(id);
			touch();
		}
		return html;
	}

	public String text() {
		if (text == null) {
			texts++;
			text = WikiItem.wikiText(id);
			itemsText.add(this);
			// Touching before the cap check gives this item the newest stamp, so removeOldText
			// picks a different item.
			touch();
			if (itemsText.size() > MaxNumItemsText) {
				removeOldText();
			}
		}
		return text;
	}

	public void removeOldText(){
		// Liberamos el mas viejo
		ItemWiki old_item = null;
		long last_ms = System.currentTimeMillis();
		for(int i=0;i<itemsText.size();i++) {
			ItemWiki item = itemsText.get(i);
			if (item.ms < last_ms){
				old_item = item;
				last_ms = item.ms;
			}
		}
		if (old_item != null)
			old_item.removeTexts();
	}
	
	public void removeTexts() {
		if (text != null){
			removeItemText(this);
			text = null;
			texts--;
		}
		if (html != null) {
			html = null;
			htmls--;
		}
		if (thumb != null)
			thumb = null;
	}

	public Bitmap thumb;
	public Bitmap photo() {
		if (thumb == null) {
			long idphoto = WikiItem.wikiThumb(id);
			if (idphoto != 0) {
				byte[] image = WikiItem.wikiPhoto(idphoto);
				thumb = BitmapFactory.decodeByteArray(image,0,image.length);
			}
		}
		return thumb;
	}
	
	private static void removeOldest() {
		long old_id = 0;
		ItemWiki old_item = null;
		Enumeration<Long> enu = cache.keys();
		while (enu.hasMoreElements()){
			long id = enu.nextElement();
			ItemWiki item = cache.get(id);
			// Key 0 is passed over because an old_id of 0 means no candidate was found.
			if (id != 0 && item != null)
				if (old_item == null || item.ms<old_item.ms) {
					old_id = id; old_item=item;
				}
		}
		if (old_id!=0) cache.remove(old_id);
	}
	
	public static ItemWiki get(long id) {
		ItemWiki item;
		if (cache.containsKey(id)) {
			hits++;
			item = cache.get(id);
		}
		else {
			fails++;
			while (cache.size() > MaxElementsCache) 
				removeOldest(); 
			item = new ItemWiki(id);
			cache.put(id, item);
		}
		item.touch();
		return item;
	}
	
	public static String getTitle(long idext){
		String title;
		if (cache.containsKey(idext)) {
			ItemWiki item = cache.get(idext);
			item.touch();
			title = item.name;
		}
		else {
			title = WikiItem.wikiTitle(idext);
		}
		return title;
	}

}
