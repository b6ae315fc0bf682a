/*
 * Parses a JSON manifest asset once into an in-memory map and answers string lookups addressed as
 * "category.field". Each root key of the manifest is a category holding an array of entries. An
 * entry keeps its "name", the value stored under the target key, and children taken from any
 * array-valued key. initialize must run before getInstance returns non-null. The query methods
 * resolve the category with getCategoryAndField, then search that category's entries or their
 * children, and return an empty string (queryAll returns null) when nothing matches.
 */
package com.eltanix.android.engine.bridge;

import com.eltanix.android.debug.BFSDebug;
import com.eltanix.android.engine.io.BFSAssetFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BFSThirdPartyRegistry {
	
	/**
	 * A tree node: top-level entries may gain children, but children never get their own.
	 */
	private static class ThirdPartyServiceEntry {
		
		private String m_name = null;
		/**
		 * Holds the string read under m_target. A top-level entry keeps null when that key is
		 * absent, while children get "" from optString.
		 */
		private String m_value = null;
		private ArrayList<ThirdPartyServiceEntry> m_children = null;
		
		public ThirdPartyServiceEntry() { }
		
		public ArrayList<ThirdPartyServiceEntry> getChildren() { return m_children; }
		
		public String getName() { return m_name; }
		public void setName(String name) { m_name = name; }
		
		public String getValue() { return m_value; }
		public void setValue(String value) { m_value = value; }
		
		/**
		 * Children are created on first add, so getChildren returns null for an entry that has
		 * none.
		 */
		public void addChild(ThirdPartyServiceEntry entry) {
			if (m_children == null) m_children = new ArrayList<ThirdPartyServiceEntry>();
			m_children.add(entry);
		}
	}

	private static BFSThirdPartyRegistry m_instance = null;
	
	/**
	 * The manifest key whose value each entry keeps, e.g. "google" makes
	 * {"name":"x","google":"id1"} store value "id1".
	 */
	private String m_target = null;
	private HashMap<String, ArrayList<ThirdPartyServiceEntry>> m_categories = null;
	
	/**
	 * Only the first call builds the registry; later calls are ignored even with a different file
	 * or target.
	 */
	public static void initialize(String manifestFile, String target) {
		if (m_instance == null) {
			m_instance = new BFSThirdPartyRegistry(manifestFile, target);	
		}
	}
	
	public static BFSThirdPartyRegistry getInstance() {
		return m_instance;
	}
	
	private BFSThirdPartyRegistry(String manifestFile, String target) {
		m_target = target;
		m_categories = new HashMap<String, ArrayList<ThirdPartyServiceEntry>>();
		
		try {
			// A null buffer leaves the category map empty, so every query returns its empty
			// result.
			byte[] manifestBuffer = BFSAssetFile.readContentsOfFile(manifestFile);
			if (manifestBuffer != null) {
				// build a JSON Object from the manifest file
				JSONTokener jsonTokener = new JSONTokener(new String(manifestBuffer));
				JSONObject root = (JSONObject)jsonTokener.nextValue();

				// each root key is a category section in the JSON file
				@SuppressWarnings("unchecked")
				Iterator<String> rootKeys = root.keys();
				while (rootKeys.hasNext() == true) {
					String rootKey = rootKeys.next();
					// A root value that is not an array throws here. The outer catch logs it and
					// stops parsing, and categories stored before that point remain.
					JSONArray categoryEntries = root.getJSONArray(rootKey);
					
					ArrayList<ThirdPartyServiceEntry> serviceList = new ArrayList<ThirdPartyServiceEntry>();
					int length = categoryEntries.length();
					for (int index = 0; index < length; index++) {
						JSONObject level1Item = categoryEntries.optJSONObject(index);
							
						ThirdPartyServiceEntry item = new ThirdPartyServiceEntry();
						
						@SuppressWarnings("unchecked")
						Iterator<String> level1ItemKeys = level1Item.keys();
						while (level1ItemKeys.hasNext() == true) {
							String level1ItemKey = level1ItemKeys.next();
							
							// check for our parent entries values
							if ("name".equals(level1ItemKey)) {
								// The "name" and target keys fill the entry itself; continue keeps
								// them out of the child-array attempt below.
								item.setName(level1Item.getString("name"));
								continue;
							} else if (m_target.equals(level1ItemKey)) {
								item.setValue(level1Item.optString(m_target));
								continue;
							}
							
							// Any other key is tried as an array of child objects. A non-array
							// value throws, and the empty catch skips that key. Children added
							// before a failure inside the array stay attached.
							try {
								// failsafe in case there are no children or the child entries are different types 
								
								JSONArray level1Array = level1Item.getJSONArray(level1ItemKey);
								int arraySize = level1Array.length();
								for (int childIndex = 0; childIndex < arraySize; ++childIndex) {
									JSONObject level2Item = level1Array.getJSONObject(childIndex);
									
									ThirdPartyServiceEntry childitem = new ThirdPartyServiceEntry();
									childitem.setName(level2Item.getString("name"));
									childitem.setValue(level2Item.optString(m_target));
									
									item.addChild(childitem);
								}
							} catch (JSONException e) {}
							
						}
						
						serviceList.add(item);
					}
					
					// Each root key maps to its own list of entries.
					m_categories.put(rootKey, serviceList);
				}
				
			}
		} catch (Exception ex) {
			BFSDebug.e("bfsplatform", "BFSThirdPartyRegistry.BFSThirdPartyRegistry", ex);
		}
		
	}
	
	/**
	 * Splits at the first dot: "ads.value" gives {"ads","value"}, "a.b.c" gives {"a","b.c"}, and a
	 * key with no dot gives null.
	 */
	private String[] getCategoryAndField(String key) {
		String category = null;
		String field = null;
		
		int pos = key.indexOf('.');
		if (pos != -1) {
			category = key.substring(0,pos);
			field = key.substring(pos+1);
			return new String [] {category, field};
		}
		return null;
	}
	
	
	/**
	 * Here the field is an entry name; the value of the first entry with that name is returned.
	 * For {"ads":[{"name":"x","google":"id1"}]} with target "google", "ads.x" returns "id1".
	 */
	public String query(String key) {
		// fetch value key.name 
		String retVal = "";
		
		String[] categoryAndField = getCategoryAndField(key);
		if (categoryAndField == null) return retVal;
		String category = categoryAndField[0];
		String field = categoryAndField[1];
		
		ArrayList<ThirdPartyServiceEntry> categoryList = m_categories.get(category);
		if (categoryList != null) {
			for (ThirdPartyServiceEntry entry : categoryList) {
				if (entry.getName().equals(field)) return entry.getValue();				
			}
		}
		
		return retVal;
	}
	
	/**
	 * The field picks the direction. "value" finds an entry by name and returns its value, so
	 * ("ads.value","x") gives "id1". "name" finds an entry by value and returns its name, so
	 * ("ads.name","id1") gives "x". Any other field returns "".
	 */
	public String query(String key, String value) {
		// fetch value key.name 
		String retVal = "";
		
		String[] categoryAndField = getCategoryAndField(key);
		if (categoryAndField == null) return retVal;
		String category = categoryAndField[0];
		String field = categoryAndField[1];
		
		ArrayList<ThirdPartyServiceEntry> categoryList = m_categories.get(category);
		if (categoryList != null) {
			for (ThirdPartyServiceEntry entry : categoryList) {
				if ("value".equals(field)) {
					if (entry.getName().equals(value)) return entry.getValue();
				} else if ("name".equals(field)) {
					// The null check is needed because top-level entries lacking the target key
					// keep a null value.
					if (entry.getValue() != null && entry.getValue().equals(value)) return entry.getName();
				} 
			}
		}
		
		return retVal;
	}

	
	/**
	 * Same as the two-argument query, but it searches the children of the first entry named parentName
	 * that has children. Matching entries with no children are passed over.
	 */
	public String query(String key, String parentName, String childLookup) {
		// fetch value key.name 
		String retVal = "";
		
		// Example: an entry "x" with child {"name":"banner","google":"u1"};
		// ("ads.value","x","banner") returns "u1" and ("ads.name","x","u1") returns "banner".
		String[] categoryAndField = getCategoryAndField(key);
		if (categoryAndField == null) return retVal;
		String category = categoryAndField[0];
		String field = categoryAndField[1];
		
		ArrayList<ThirdPartyServiceEntry> categoryList = m_categories.get(category);
		if (categoryList != null) {
			for (ThirdPartyServiceEntry entry : categoryList) {
				if (entry.getName().equals(parentName)) {
					ArrayList<ThirdPartyServiceEntry> children = entry.getChildren();
					if (children != null) {
						for (ThirdPartyServiceEntry child : children) {
							if ("value".equals(field)) {
								if (child.getName().equals(childLookup)) return child.getValue();
							} else if ("name".equals(field)) {
								if (child.getValue().equals(childLookup)) return child.getName();
							}
						}
						// only the first matching parent with children is searched
						return retVal;
					}
				}
			}
		}
		
		return retVal;
		
	}
	
	
	/**
	 * Returns null, not an empty array, when there is no dot, no match, or no collected children.
	 * Only the first entry named parentName is used.
	 */
	public String[] queryAll(String key, String parentName) {
		// fetch all the children of key.name and return them as an array of strings
		String[] retVal = null;
		
		// Example: queryAll("ads.name","x") returns {"banner"}. A field other than "value" or
		// "name" collects nothing and yields null.
		String[] categoryAndField = getCategoryAndField(key);
		if (categoryAndField == null) return retVal;
		String category = categoryAndField[0];
		String field = categoryAndField[1];
		
		ArrayList<String> children = new ArrayList<String>();
		
		ArrayList<ThirdPartyServiceEntry> categoryList = m_categories.get(category);
		if (categoryList != null) {
			for (ThirdPartyServiceEntry entry : categoryList) {
				if (entry.getName().equals(parentName)) {
					ArrayList<ThirdPartyServiceEntry> entryChildren = entry.getChildren();
					if (entryChildren != null) {
						for (ThirdPartyServiceEntry child : entryChildren) {
							if ("value".equals(field)) children.add(child.getValue());
							else if ("name".equals(field)) children.add(child.getName());
						}
					}
					// only the first matching parent is used
					break;
				} 
			}
		}
		
		// convert children to a string array
		int size = children.size();
		if (size > 0) {
			retVal = new String[size];
			children.toArray(retVal);			
		}
		
		return retVal;
	}
}
