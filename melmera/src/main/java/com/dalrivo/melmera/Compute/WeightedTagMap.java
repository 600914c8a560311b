package com.dalrivo.melmera.Compute;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/**
 * Utility class to index Tag weights
 */
public class WeightedTagMap implements Set<clTag> {
	
	/**
	 * Marks an unknown level. Levels derived from it stay unknown, and it counts as deep, above 1,
	 * in put.
	 */
	public final static int UNKNOWN_LEVEL = Short.MAX_VALUE;
	/**
	 * Coeficient indicating the weight of parent/related choices compared to
	 * its child/linked node
	 */
	private final float parental_weight;
	/**
	 * A map that holds tags and their associated weight and level
	 */
	Map<clTag, TagDetail> infos = new HashMap<>();

	// Logger
	public static final Logger logger = Logger.getLogger(WeightedTagMap.class);

	/**
	 * Create a new Map to hold weighted tags
	 */
	public WeightedTagMap () {
		// Float.valueOf accepts the trailing "f" in the default "0.9f". With 0.9, a weight of 1.0
		// gives 0.9 on a parent and 0.81 on a grandparent.
		parental_weight = Float.valueOf(MyApp.getInstance().getPreference("tags.parentweight", "0.9f"));
	}
	
	/**
	 * Get the weight assigned to a given tag
	 * @param tag
	 * @return the weight of the tag or null
	 */
	public Float get(clTag tag) {
		TagDetail info = infos.get(tag);
		return info != null ? info.weight : null;
	}

	/**
	 * Get the details currently associated with the key
	 * @param tag
	 * @return 
	 */
	public TagDetail getDetail(clTag tag) {
		return infos.get(tag);
	}
	
	/**
	 * Put a new tag and its weight with an unknown level
	 * @param tag key indicating the tag
	 * @param weight associated weight
	 * @return see {@link #put(clTag, Float, int)}
	 */
	public Float put(clTag tag, Float weight) {
		return put (tag, weight, UNKNOWN_LEVEL);
	}
	
	/**
	 * Add or modify the weight of the current tag
	 * replacing it if weak weight but smaller level
	 * @param tag
	 * @param weight
	 * @param level
	 * @return 0 if no other tag already existed. The preceding weight, null if its currently bigger (so not updated)
	 */	
	public Float put(clTag tag, Float weight, int level) {
		TagDetail orig = infos.get(tag);
		if (logger.isTraceEnabled()) logger.trace("Inserting ["+TagDetail.toString(tag, weight, level)+"] into "+infos.values().toString());
		Float res = null;
		// A new tag is always stored. A lower weight replaces the existing entry only when the new
		// level is 0 or 1 and shallower than the stored one. An equal or higher weight replaces it
		// unless the stored level is 0 or 1 and the new one is deeper. For example, stored (0.8,
		// level 2) followed by (0.5, level 1) is replaced and returns 0.8. Stored (0.5, level 0)
		// followed by (0.9, level 2) is refused and returns null.
		if (!((orig != null) && (weight < orig.weight) && ((level >1) || (level >= orig.level))) && !((orig != null) && (weight >= orig.weight) && (orig.level <= 1) && (level > orig.level))) {
			infos.put(tag, new TagDetail(tag, weight, level));		
			// Returns 0 for a new tag and the previous weight for a replacement. A refusal leaves
			// res null.
			res =  orig != null ? orig.weight : 0f;
		}
		if (logger.isTraceEnabled()) logger.trace("==> "+infos.values().toString()+"["+(res == null? "refused" : "added" )+"]");
		return res;
	}
	
	/**
	 * For each tag : 
	 * Add to the collection all tags that are associated to the tag as its parent, unless they have already been added
	 * This method is recursive, i.e. parents of parents will be added too
	 * Each parent will receive its child reduced weight (parental_weight)
	 * @param tag
	 * @param weight 
	 * @return number of items added or -1 if a db error occured
	 */
	public int addAllParents (clTag tag, float weight) {
		return addAllParents(tag, weight, UNKNOWN_LEVEL);
	}
	
	/**
	 * For each tag : 
	 * Add to the collection all tags that are associated to the tag as its parent, unless they have already been added
	 * This method is recursive, i.e. parents of parents will be added too
	 * Each parent will receive its child reduced weight (parental_weight), and an increased level
	 * @param tag
	 * @param weight 
	 * @param level 
	 * @return number of items added or -1 if a db error occured
	 */
	public int addAllParents (clTag tag, float weight, int level) {
		int added=0;
		clTag parent = null;
		try {
			 parent = tag.getParentTag();
		} catch (SQLException ex) {
			return -1;
		}
		if (parent != null) {
			// Each step up adds one level and multiplies the weight by parental_weight, unless the
			// level is unknown.
			int plevel = ((UNKNOWN_LEVEL == level) ? UNKNOWN_LEVEL : level+1);
			float pweight = weight *parental_weight;
			// A parent that is not selectable is not stored, but its own parents are still
			// visited.
			if (parent.isSelectable() && (put(parent, pweight, plevel) !=null)) {
				added++;
			}
			int parentsAdded = addAllParents(parent, pweight, plevel);
			// A database error anywhere up the chain makes the whole call return -1. Tags stored
			// before the error stay in the map.
			if (parentsAdded == -1) return -1;
			added += parentsAdded;
		}
		// return the number added 
		return added;
	}
	
	/**
	 * For each tag : 
	 * Add to the collection all tags that are associated to the tag as a child, unless they have already been added
	 * This method is recursive, i.e. children of children will also be addeed
	 * Each child will receive its parent reduced weight (parental_weight)
	 * @param tag
	 * @param weight 
	 * @return number of items added or -1 if a db error occured
	 */
	public int addAllChildren (clTag tag, float weight) {
		return addAllChildren(tag, weight, UNKNOWN_LEVEL);
	}
	
	/**
	 * For each tag : 
	 * Add to the collection all tags that are associated to the tag as a child, unless they have already been added
	 * This method is recursive, i.e. children of children will also be addeed
	 * Each child will receive its parent reduced weight (parental_weight) and an increased level
	 * @param tag
	 * @param weight 
	 * @param level 
	 * @return number of items added or -1 if a db error occured
	 */
	public int addAllChildren (clTag tag, float weight, int level) {
		int added=0;
		java.util.Set<clTag> children = null;
		try {
			children = tag.getChildrenTags();
		} catch (SQLException ex) {
			return -1;
		}
		for (clTag child : children)  {
			int plevel = ((UNKNOWN_LEVEL == level) ? UNKNOWN_LEVEL : level+1);
			float pweight = weight *parental_weight;
			if (put(child, pweight, plevel) !=null) {
				added++;
			}
			// Recursion runs even when the child was refused, so its descendants are still
			// offered.
			int childrenAdded = addAllChildren(child, pweight, plevel);
			if (childrenAdded == -1) return -1;
			added += childrenAdded;
		}
		// return the number added 
		return added;
	}
	
	/**
	 * For a tag, add to the collection itself and its similar tags.
	 * Each similar tag will receive a designated weight.
	 * For a Similar tag, the designated weight happens to be the parent's designated weight
	 * multiplied by the compatibility ration between the similar tag and its parent.
	 * @param t
	 * @param weight 
	 * @param minweight 
	 * @return number of items added
	 * @throws java.sql.SQLException
	 * @throws java.lang.InterruptedException
	 */
	public int addAllSimilars (clTag t, float weight, float minweight) throws SQLException, InterruptedException {
		return addAllSimilars(t, weight, minweight, UNKNOWN_LEVEL);
	}
	
	/**
	 * For a tag, add to the collection itself and its similar tags.
	 * Each similar tag will receive a designated weight and level.
	 * For a Similar tag, the designated weight happens to be the parent's designated weight
	 * multiplied by the compatibility ration between the similar tag and its parent.
	 * @param t
	 * @param weight 
	 * @param minweight 
	 * @param level 
	 * @return number of items added
	 * @throws java.sql.SQLException
	 * @throws java.lang.InterruptedException
	 */
	public int addAllSimilars (clTag t, float weight, float minweight, int level) throws SQLException, InterruptedException {
		int added=0;
		// The tag itself is stored first at the given weight and level, and it is not counted in
		// the result.
		put (t, weight, level);
		Collection<clTag.Similar> similars = null;
		similars = t.getSimilarTagsExpanded();
		for (clTag.Similar sim : similars)  {
			// Checked once per similar tag. This also clears the thread's interrupt flag before
			// throwing.
			if (Thread.interrupted())  throw new InterruptedException("Interrupted in addAllSimilars");
			// For example, weight 0.8 and factor 0.5 give 0.4. The level grows by the similar's
			// own level, not by one.
			if (sim.getFactor() < minweight) {
				continue;
			}
			int plevel = ((UNKNOWN_LEVEL == level) ? UNKNOWN_LEVEL : level+sim.getLevel());
			float pweight = weight *sim.getFactor();
			if (put(sim.getTag(), Float.valueOf(pweight), plevel) !=null) {
				added++;
			}
		}
		// return the number added 
		return added;
	}
		
	/**
	 * Returns an iterator over the elements in this collection.  There are no
	 * guarantees concerning the order in which the elements are returned
	 * (unless this collection is an instance of some class that provides a
	 * guarantee).
	 *
	 * @return an <code>Iterator</code> over the elements in this collection
	 */
	@Override
	public Iterator<clTag> iterator() {
		return infos.keySet().iterator();
	}

	/**
	 * Returns an iterator over the details in this collection.  There are no
	 * guarantees concerning the order in which the elements are returned
	 * (unless this collection is an instance of some class that provides a
	 * guarantee).
	 *
	 * @return an <code>Iterator</code> over the details in this collection
	 */
	public Iterator<TagDetail> iteratorDetails() {
		return infos.values().iterator();
	}

	/**
	 * Returns a stream over the details in this collection.
	 *
	 * @return a <code>Stream</code> over the details in this collection
	 */
	public Stream<TagDetail> streamDetails() {
		return infos.values().stream();
	}

	/**
	 * Returns whether the collection is empty
	 *
	 * @return a <code>true</code> if the collection is empty <code>false</code> otherwise
	 */
	@Override
	public boolean isEmpty() {
		return infos.isEmpty();
	}

	/**
	 * Returns whether the key exists in the collection
	 *
	 * @return a <code>true</code> if the collection contains the key <code>false</code> otherwise
	 */
	@Override
	public boolean contains(Object o) {
		return infos.keySet().contains(o);
	}

	/**
	 * Returns an array containing all the elements in this collection.
	 *
	 * @return an array containing all the elements in this collection
	 */
	@Override
	public Object[] toArray() {
		return infos.keySet().toArray();
	}

	/**
	 * Returns an array containing all the elements in this collection,
	 * using the provided <code>T[] a</code> as a prototype.
	 * If <code>a</code> is an array of <code>TagDetail</code>, the details are
	 * returned instead of the tags.
	 *
	 * @param <T> the type of the elements in this collection
	 * @param a the array
	 * @return an array containing the elements in this collection
	 */
	@Override
	public <T> T[] toArray(T[] a) {
		// A TagDetail[] prototype returns the details instead of the tags.
		if (a instanceof TagDetail[]) {
			return infos.values().toArray(a);
		} else {
			return infos.keySet().toArray(a);
		}
	}

	/**
	 * Not supported.
	 */
	@Override
	public boolean add(clTag e) {
		// Entries need a weight and level, so they are added through put instead.
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * If the collection contains the key, it is removed from the collection.
	 * @param o key to remove
	 * @return <code>true</code> if the key exists in the collection <code>false</code> otherwise
	 */
	@Override
	public boolean remove(Object o) {
		// Details stored by put are never null, so a true result means the key was present.
		return Objects.nonNull(infos.remove(o));
	}

	/**
	 * Not supported.
	 */
	@Override
	public boolean containsAll(Collection<?> c) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Not supported.
	 */
	@Override
	public boolean addAll(Collection<? extends clTag> c) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Not supported.
	 */
	@Override
	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * Not supported.
	 */
	@Override
	public boolean removeAll(Collection<?> c) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
	/**
	 * Removes all of the elements from this collection (optional operation).
	 * This collection will be empty after this method returns.
	 */
	@Override
	public void clear() {
		infos.clear();
	}
		
	/**
	 * Get the number of elements
	 *
	 * @return the number of associations currently defined
	 */
	@Override
	public int size() {
		return infos.size();
	}
	
	/**
	 * Produce a readable text (String ) output of this
	 */
	@Override
	public String toString() {
		return infos.values().toString();
	}
	
	/**
	 * Type containing the details of an association
	 */
	public static class TagDetail {
		public final clTag tag;
		public final float weight;
		public final int level;

		/**
		 * Build a detail
		 * @param tag matching tag
		 * @param weight weight
		 * @param level level
		 */
		public TagDetail(clTag tag, float weight, int level) {
			assert(tag != null);
			// The weight must lie from 0 to 1 inclusive, and the level must not be negative. These
			// asserts only run with assertions enabled.
			assert(weight >= 0) && (weight <= 1);
			assert(level >= 0);
			this.tag=tag;
			this.weight=weight;
			this.level=level;
		}

		/**
		 * Print a text representation
		 * @return 
		 */
		@Override
		public String toString() {
			return toString (tag, weight, level);
		}

		/**
		 * Print a text representation
		 * @param tag
		 * @param weight weight
		 * @param level level
		 * @return 
		 */
		public final static String toString(clTag tag, float weight, int level) {
			// The arguments are indexed so the weight prints before the level. An unknown level
			// prints as -1, for example "tag [0.81, -1]".
			return String.format("%1$s [%3$.2f, %2$d]", Objects.toString(tag), level == UNKNOWN_LEVEL ? -1 : level, weight);
		}
	}

}
