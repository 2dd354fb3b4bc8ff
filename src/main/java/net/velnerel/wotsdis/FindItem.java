/*
 * Plain holder of public fields describing one found item.
 */
package net.velnerel.wotsdis;

class FindItem {
	public int iddb;

	public int x, y;
	public int entid;

	public int[] ids;
	public int nameid;

	public String name;
	public String desc;
	public String category;

}
