/*
 * Plain holder of a category's name, count and id, with -1 meaning unset.
 */
package net.velnerel.wotsdis;

class Category {

	public String name;
	public int cuenta;
	public int id;

	Category() {

	}
	
	Category(String n) {
		name = n;
		cuenta = -1;
		id=-1;
	}
	
}
