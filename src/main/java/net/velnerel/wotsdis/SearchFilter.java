/*
 * Describes one search category: an id, a display name, and either a list of category values or a
 * raw filter string. filterStr prefers the list and builds an in clause from it. Otherwise it
 * returns filter, which is null for the two-argument constructor.
 */
package net.velnerel.wotsdis;

class SearchFilter
{
	public long id;
	public String name;
	public String[] categories;
	public String filter;
	
	public SearchFilter(long _id,  String _name)
	{
		id = _id;
		name = _name;
	}
	
	public SearchFilter(long _id,  String _name, String[] _categories)
	{
		id = _id;
		name = _name;
		categories = _categories;
	}

	public SearchFilter(long _id,  String _name, String _filter)
	{
		id = _id;
		name = _name;
		filter = _filter;
	}
	
	public String filterStr()
	{
		if (categories!=null)
		{
			// For categories {"bar","pub"} this yields " in ('bar','pub')", with a comma only
			// between items.
			StringBuilder s = new StringBuilder(" in (");
			for(int f=0; f < categories.length; f++)
			{
					s.append("'");
					s.append(categories[f]);
					s.append("'");
					if (f<(categories.length-1)) 
						s.append(",");
			}
			s.append(")");
			return s.toString();
		}
		
		return filter;
	}
}
