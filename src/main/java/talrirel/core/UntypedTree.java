package talrirel.core;

import java.util.Map;

import talrirel.antlr.Location;

/**
 * The one generic node class: a language name and its items, which are the node's id, its label
 * and then its children. Nodes of one parse share one table from id to Location.
 */
public class UntypedTree {
	private final String language;
	private final Object[] items;
	private final Map<Integer, Location> locations;

	/**
	 * locations may be null for a node that no parse made, such as one a template builds.
	 */
	public UntypedTree(final String language, final Object[] items,
			final Map<Integer, Location> locations) {
		this.language = language; this.items = items; this.locations = locations;
	}

	public String getLanguage() {return language;}
	public Object[] getItems() {return items;}

	public Location getLocationFromID(Integer id) {
		return locations.get(id);
	}

	/**
	 * The pattern form, such as (%FUN 4 num 5%).
	 */
	public String toString() {
		var s = new StringBuilder("(%").append(language);
		for (Object item : items)
			s.append(' ').append(item);
		return s.append("%)").toString();
	}
}
