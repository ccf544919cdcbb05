/*
 * Tracks which blueprint parts the player owns, using the blueprint definitions read from
 * GameConfig at construction. Definitions are nested maps keyed by blueprint name, and their
 * "parts" list is addressed by 1-based part numbers throughout, so part n lives at list index n -
 * 1. Ownership is a flat list of BlueprintEntry objects with duplicates allowed. The add methods
 * append to it, the count and lookup methods scan it, assembleBlueprint removes one copy of each
 * part, and serializeItems, loadItems and clearItems save, restore and reset it. Other helpers
 * build display strings, image paths and a composed 66-pixel icon.
 */
package com.garsanex.android.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.blueprint.BlueprintEntry;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

public class BlueprintManager {

	/**
	 * Blueprint definitions by name; each value is a HashMap read for the keys "parts", "uniq",
	 * "hidden" and "resources", and each part map is read for "pos", "counterPos" and "resources".
	 */
	HashMap<String, Object> blueprints = new HashMap<String, Object>();
	/**
	 * Owned parts, one BlueprintEntry per copy, so the same name and number can appear many times;
	 * assembleBlueprint removes entries from it.
	 */
	ArrayList<BlueprintEntry> owned;
	
	/**
	 * Replaces the field's initial empty map with GameConfig's blueprint map and starts with no
	 * owned parts.
	 */
	public BlueprintManager () {
		GameConfig.getInstance();
		blueprints = GameConfig.getBlueprintsMap();
		owned = new ArrayList<BlueprintEntry>();
	}
	
	public Set<String> getBlueprintNames() {
		return (blueprints.keySet());
	}
	
	/**
	 * Returns a new list that keeps the first occurrence of each name and number pair, in input
	 * order; null or empty input gives an empty list. For example, entries A1, B1, A1, A2 give A1,
	 * B1, A2. Each entry is compared against every kept one, so the cost grows with the square of
	 * the size.
	 */
	public static ArrayList<BlueprintEntry> removeDuplicates(ArrayList<BlueprintEntry> entries) {
	    ArrayList<BlueprintEntry> result;
        if (entries == null || entries.size() == 0) {
            result = new ArrayList<BlueprintEntry>();
        } else {
            result = new ArrayList<BlueprintEntry>();
            result.add(entries.get(0));
            for (int i = 1; i < entries.size(); i++){
                BlueprintEntry entry = entries.get(i);
                boolean contains = false;
                for (int j=0; j < result.size();j++) {
                    if (sameBlueprint(entry,(BlueprintEntry)result.get(j))) {
                        // Setting j to the result size ends the inner scan at the first match.
                        j = result.size();
                        contains = true;
                    }
                }
                if (!contains){
                    result.add(entry);
                }
            }
        }
        return result;
	}

	/**
	 * Two entries match only when both the blueprint name and the part number are equal.
	 */
	private static boolean sameBlueprint(BlueprintEntry bp1, BlueprintEntry bp2){
		return bp1.getBlueprintName().equals(bp2.getBlueprintName()) && bp1.getNumber() == bp2.getNumber();
	}

	public HashMap<String, Object> getBlueprintData(String blueprintName) {
		return (HashMap<String, Object>) blueprints.get(blueprintName);
	}
	
	public String getBlueprintTitle(String blueprintName) {
		String localizationId = "blueprint_" + blueprintName;
		return (IslandGameController.getLocalizedString(localizationId));
	}
	
	public String getBlueprintDescription(String blueprintName, int count) {
        String result = IslandGameController.getLocalizedStringById(R.string.blueprintShortDescription);
        result = String.format(result, getBlueprintTitle(blueprintName), count);
        return result;
    }
	
	/**
	 * Splits an item name at its last underscore into a blueprint name and a part number:
	 * "house_3" gives blueprint "house" and part 3. When CommonUtils.toInt gives no positive
	 * number for the suffix, the whole item name becomes the blueprint name and the part is
	 * whatever toInt returned. With no underscore, or with one only at the very start, the part
	 * number is 0.
	 */
	public BlueprintEntry parseBlueprintItem(String itemName) {
		BlueprintEntry itemData = null;
		
		int underscorePos = itemName.lastIndexOf("_");
		int partNumber = 0;
		if (underscorePos > 0) {
			partNumber = CommonUtils.toInt(itemName.substring(underscorePos + 1));
			String blueprintName;
			if (partNumber > 0) {
				blueprintName = itemName.substring(0, underscorePos);
			} else {
				blueprintName = itemName;
			}
			itemData = new BlueprintEntry(blueprintName, partNumber);
		} else {
			itemData = new BlueprintEntry(itemName, partNumber);
		}
		
		return (itemData);
	}
	
	/**
	 * Reads the part's "pos" string, written as "x,y", so "12,34" gives the point (12, 34). Part
	 * numbers are 1-based; part 0 is logged as invalid and the point comes back as (0, 0).
	 */
	public Point getPartPosition(String blueprintName, Integer partIndex) {
		Point result = new Point();
		HashMap<String, Object> bpData = getBlueprintData(blueprintName);
		if (partIndex == 0){
			Log.e(getClass().getName(), "invalid bp part: " + partIndex);
		} else {
			String posDescription = (String) ((HashMap<String, Object>) ((ArrayList<Object>) bpData.get("parts")).get(partIndex - 1)).get("pos"); 
			String[] parts = posDescription.split(",");
			result.x = Integer.parseInt(parts[0]);
			result.y = Integer.parseInt(parts[1]);
		}

		return (result); 
	}
	
	/**
	 * Reads "counterPos" the same way as getPartPosition reads "pos", at list index partIndex - 1,
	 * so part numbers start at 1 here too.
	 */
	public Point getPartCounterPosition(String blueprintName, Integer partIndex) {
		Point result = new Point();
		HashMap<String, Object> bpData = getBlueprintData(blueprintName);
		String posDescription = (String) ((HashMap<String, Object>) ((ArrayList<Object>) bpData.get("parts")).get(partIndex - 1)).get("counterPos");
		String[] parts = posDescription.split(",");
		result.x = Integer.parseInt(parts[0]);
		result.y = Integer.parseInt(parts[1]);
		return (result); 
	}
	
	public String getPriceImagePath(String blueprintName) {
		return "resources/blueprint/" + blueprintName + "_price.png";
	}
	
	public Bitmap createBlueprintIcon(String blueprintName, String number) {
		return createBlueprintIcon(blueprintName, number, true, true);
	}

	/**
	 * Draws the layers onto a new 66 by 66 ARGB bitmap in this order: the optional shop border,
	 * the blueprint's own shop icon, the optional blink frame, then a number overlay. Each layer
	 * is stretched to the full square and recycled right after it is drawn. Any exception stops
	 * the remaining layers, and the bitmap is returned with whatever was drawn so far.
	 */
	public Bitmap createBlueprintIcon(String blueprintName, String number, boolean loadShopBorder, boolean loadFrame) {
		int buttonSize = 66;
		Bitmap result = Bitmap.createBitmap(buttonSize, buttonSize, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(result);
		try {
		  if (loadShopBorder) {
			Bitmap border = ServiceLocator.getAssetLoader().loadBitmap("icons/resources/blueprint/shop_border.png");
			c.drawBitmap(border, null, new Rect(0, 0, buttonSize, buttonSize), null);
			border.recycle();
		  }
		
			Bitmap icon = ServiceLocator.getAssetLoader().loadBitmap("icons/resources/blueprint/" + blueprintName + "_shop.png");
			c.drawBitmap(icon, null, new Rect(0, 0, buttonSize, buttonSize), null);
			icon.recycle();
		  if (loadFrame) {
			Bitmap overlay = ServiceLocator.getAssetLoader().loadBitmap("icons/resources/blueprint/shop_blink.png");
			c.drawBitmap(overlay, null, new Rect(0, 0, buttonSize, buttonSize), null);
			overlay.recycle();
		  }
		  
		  // The number overlay is drawn only when the string converts to a positive value; for
		  // example "3" loads blueprint_num_3.png, and a null string draws nothing.
		  if (number != null && CommonUtils.toInt(number) > 0) {
              Bitmap numBitmap = ServiceLocator.getAssetLoader().loadBitmap("icons/resources/blueprint/numbers/blueprint_num_" + number + ".png");
              c.drawBitmap(numBitmap, null, new Rect(0, 0, buttonSize, buttonSize), null);
              numBitmap.recycle();
		  }
		} catch (Exception e) {
		  e.printStackTrace();
		}
		return (result);
	}
	
	public String getPartImagePath(String blueprintName, String partIndex) {
		return "resources/blueprint/" + blueprintName + "_part_" + partIndex + ".png";
	}
	
	/**
	 * Unlike getDefinedPartCount, this does not treat a missing "parts" list as 0; it calls size
	 * on whatever the definition holds.
	 */
	public int getPartCount(String blueprintName) {
		return (((ArrayList<Object>) ((HashMap<String, Object>)blueprints.get(blueprintName)).get("parts")).size());
	}
	
	/**
	 * Builds one entry per defined part, numbered from 1 to the part count; a blueprint with no
	 * parts gives null, not an empty list.
	 */
	public ArrayList<BlueprintEntry> createBlueprintItems(String blueprintName) {
		ArrayList<BlueprintEntry> result = new ArrayList<BlueprintEntry>();
		int partCount = getDefinedPartCount(blueprintName);
		if (partCount > 0) {
			for (int i = 1; i <= partCount; ++i) {
				result.add(new BlueprintEntry(blueprintName, i));
			}
		} else {
			result = null;
		}
		return (result);
	}
	
	/**
	 * Picks a blueprint uniformly by walking the key set to a random position, then picks a random
	 * part of it, and retries until addPart accepts one copy. For unique blueprints, a draw of an
	 * already owned part is rejected and drawn again.
	 */
	public void addRandomPart() {
		boolean added = false;
		do {
			String blueprintName = "";
			Set<String> names = blueprints.keySet();
			int index = 0;
			int r = new Random().nextInt(names.size());
			for (String name : names) {
				if (index == r) {
					blueprintName = name;
				}
				index++;
			}
			
			int pc = getPartCount(blueprintName);
			// Draws a part number from 1 to pc.
			r = new Random().nextInt(pc) + 1;
			
			added = addPart(blueprintName, r, 1);
		} while (added == false);
	}
	
	/**
	 * Adds number copies of each defined part, starting from part 1; for a unique blueprint,
	 * addPart adds at most one of each part regardless of number.
	 */
	public void addBlueprint(String blueprintName, int number) {
		int numParts = getDefinedPartCount(blueprintName);
		if (numParts > 0) {
			for (int i = 1; i <= numParts; ++i) {
				addPart(blueprintName, i, number);
			}
		} else {
			Log.w("", "Empty blueprint.");
		}
	}
	
	/**
	 * Returns false for a part number outside 1 to the part count. Blueprints with "uniq" true get
	 * a single entry only when that part number is not yet owned, and count is ignored. Other
	 * blueprints get count entries that all refer to the same BlueprintEntry object, and the
	 * method reports true even when count is 0 or less.
	 */
	public boolean addPart(String blueprintName, int partNumber, int count) {
		boolean result = false;
		
		if (partNumber < 1 || partNumber > getPartCount(blueprintName)) {
			return (false);
		}
		int i;
		BlueprintEntry bi = new BlueprintEntry(blueprintName, partNumber);
		Boolean isUniq = (Boolean) getBlueprintData(blueprintName).get("uniq");
		if (isUniq != null && isUniq) {
		    boolean contains = false;
		    ArrayList<BlueprintEntry> items = getItemsOf(blueprintName);
		    // getItemsOf returns null when nothing of this blueprint is owned, which here means
		    // the part is not owned.
		    if (items == null) {
		        contains = false;
		    } else {
		        for (i = 0; i < items.size(); ++i) {
		            if (items.get(i).getNumber() == partNumber) {
		                contains = true;
		            }
		        }
		    }
		    if (!contains) {
		        owned.add(bi);
		        result = true;
		    }
		} else {
		    for (i = 0; i < count; ++i) {
		        owned.add(bi);
		    }
		    result = true;
		}
		return (result);
	}
	
	/**
	 * Adds one copy of a randomly chosen part that is not owned yet; it does nothing when every
	 * part is already owned.
	 */
	public void addRandomMissingPart(String blueprintName) {
		ArrayList<Integer> missingParts = getMissingPartIndices(blueprintName);
		
		if (missingParts == null || missingParts.size() == 0) {
			return;
		}
		
		int partIndex = missingParts.get(new Random().nextInt(missingParts.size()));
		
		addPart(blueprintName, partIndex, 1);
	}
	
	/**
	 * Works like addRandomMissingPart but returns false when no part is missing and true
	 * otherwise; the result of addPart is not consulted.
	 */
	public boolean tryAddRandomMissingPart(String blueprintName) {
	    boolean result = false;
	    ArrayList<Integer> missingParts = getMissingPartIndices(blueprintName);

	    if (missingParts == null || missingParts.size() == 0) {
	        return (false);
	    }

	    int partIndex = missingParts.get(new Random().nextInt(missingParts.size()));

	    addPart(blueprintName, partIndex, 1);
	    result = true;
	    
	    return (result);
	}
	
	/**
	 * Collects every owned entry with this blueprint name in list order, duplicates included; it
	 * returns null instead of an empty list when there are none, and callers check for that null.
	 */
	public ArrayList<BlueprintEntry> getItemsOf(String blueprintName){
		ArrayList<BlueprintEntry> result = new ArrayList<BlueprintEntry>();
		
		if (owned == null) {
			result = null;
		} else {
			for (int i=0;i< owned.size();i++){
				if (owned.get(i).getBlueprintName().equals(blueprintName)){
					result.add(owned.get(i));
				}
			}
			
			if (result.size()==0) {
				result = null;
			}
		}
		
		return (result);
	}

	/**
	 * Returns 0 when the definition has no "parts" list; the definition itself must exist.
	 */
	public int getDefinedPartCount(String blueprintName) {
		int result;
		
		ArrayList<Object> blueprintParts = (ArrayList<Object>) ((HashMap<String, Object>)blueprints.get(blueprintName)).get("parts");
		if (blueprintParts == null) {
			result = 0;
		} else {
			result = blueprintParts.size();
		}
		
		return (result);
	}
	
	/**
	 * Counts every owned copy, so owning parts 1, 1 and 2 gives 3, while getDistinctOwnedCount
	 * gives 2.
	 */
	public int getOwnedCount(String blueprintName){
		int result = 0;
		
		ArrayList<BlueprintEntry> blueprintItems = new ArrayList<BlueprintEntry>();
		
		if (owned != null) {
			for (int i=0;i< owned.size();i++) {
				if (((BlueprintEntry) owned.get(i)).getBlueprintName().equals(blueprintName)){
					blueprintItems.add(owned.get(i));
				}
			}
			
			if (blueprintItems.size()!=0){
				result = blueprintItems.size();
			}
		}
		
		return (result);
	}
	
	/**
	 * Counts distinct part numbers by using them as map keys, so repeats of the same part count
	 * once.
	 */
	public int getDistinctOwnedCount(String blueprintName) {
		int result = 0;
		
		if (owned != null) {
			HashMap<Integer, Object> blueprintItems = new HashMap<Integer, Object>();
			
			for (int i = 0; i < owned.size(); i++) {
				BlueprintEntry bi = (BlueprintEntry) owned.get(i);
				if (bi.getBlueprintName().equals(blueprintName)) {
					blueprintItems.put(bi.getNumber(), null);
				}
			}
			
			result = blueprintItems.size();
		}
		
		return (result);
	}
	
	/**
	 * Succeeds only when the number of distinct owned part numbers reaches the part count. It then
	 * removes one owned entry for each distinct part number and returns true; otherwise nothing
	 * changes and it returns false. For owned A1, A1, A2, B1 and a blueprint A with two parts, the
	 * first A1 and the A2 are removed, leaving A1 and B1.
	 */
	public boolean assembleBlueprint(String blueprintName) {
		boolean result = false;

		if (owned != null) {
			ArrayList<Integer> partIndices = new ArrayList<Integer>();
			if (blueprints != null && blueprints.size() != 0) {
				int distinctCount = getDistinctOwnedCount(blueprintName);
				int partCount = getPartCount(blueprintName);
				if (getDistinctOwnedCount(blueprintName) >= getPartCount(blueprintName)) {
					
					// Remove one owned entry of every part number
					for (int i = 0; i < owned.size(); i++) {
                        BlueprintEntry itemData = owned.get(i);
                        if (itemData.getBlueprintName().equals(blueprintName)) {
                            // While no part has been taken yet, the first matching entry is always
                            // removed; the check below then finds its number already recorded, so
                            // it is not removed twice.
                            if (i == 0 && partIndices.size() == 0 || partIndices.size() == 0) {
                                partIndices.add(itemData.getNumber());
                                owned.remove(i);
                                // Stepping i back after a removal keeps the loop on the element
                                // that shifted into position i.
                                i--;
                            }

                            boolean partAlreadyIn = false;

                            for (int j = 0; j < partIndices.size(); j++) {
                                if (itemData.getNumber() == partIndices.get(j)) {
                                    partAlreadyIn = true;
                                }
                            }

                            if (partAlreadyIn == false) {
                                partIndices.add(itemData.getNumber());
                                owned.remove(i);
                                i--;
                            }
                        }
                    }
                    
                    result = true;
                }
			}

		}
		
		return (result);
	}
	
	/**
	 * Lists, in ascending order, the part numbers from 1 to the part count that have no owned
	 * entry. With 4 parts and parts 1 and 3 owned, it returns 2 and 4; with nothing owned, it
	 * returns every number.
	 */
	public ArrayList<Integer> getMissingPartIndices(String blueprintName){
		ArrayList<Integer> result = new ArrayList<Integer>();
		ArrayList<BlueprintEntry> items = getItemsOf(blueprintName);
		
		int requiredCount = getPartCount(blueprintName);
		
		if (items != null) {
			for (int i=1; i< requiredCount + 1;i++){
				boolean isContains = false;
				
				for (int j=0; j< items.size(); j++){
					if (((BlueprintEntry) items.get(j)).getNumber() == i){
						// Moving j past the end stops the scan at the first match.
						j = items.size() + 1;
						isContains = true;
					}
				}
				
				if (isContains == false){
					result.add(i);
				}
			}
		} else {
			for (int i=1 ; i< requiredCount + 1; i++){
				result.add(i);
			}
		}
		
		return result; 
	}
	
	/**
	 * Counts the owned copies of one part number; the count is 0 when none of the blueprint is
	 * owned.
	 */
	public int countPartOwned(String blueprintName, int partIndex){
		int result = 0;
		ArrayList<BlueprintEntry> items = getItemsOf(blueprintName);
		
		if (items != null) {
			Iterator<BlueprintEntry> iterator = items.iterator();
			
			do {
				if (!iterator.hasNext()){
					break;
				}
				
				BlueprintEntry itemData = (BlueprintEntry)iterator.next();
				if (itemData.getNumber() == partIndex){
					result++;
				}
			} while (true);
		}
		
		return result;
	}
	
	/**
	 * Keeps the names whose "uniq" flag equals hideIfUnique and whose "hidden" flag equals
	 * currentHidden, with an absent flag counting as false. So (false, false) lists the blueprints
	 * that are neither unique nor hidden. The order follows the HashMap key set.
	 */
	public ArrayList<String> getBlueprintNamesFiltered(boolean hideIfUnique, boolean currentHidden) {
		ArrayList<String> result = new ArrayList<String>();
		
		Set<String> keys = getBlueprintNames();
		
		for (String key : keys) {
			HashMap<String, Object> blueprintData = getBlueprintData(key);
			Object uniqValue = blueprintData.get("uniq");
			boolean unique = (uniqValue == null) ? false : (Boolean) uniqValue;
			Object hiddenValue = blueprintData.get("hidden");
			boolean hidden = (hiddenValue == null) ? false : (Boolean) hiddenValue;
			if (unique != hideIfUnique || hidden != currentHidden) {
				continue;
			}
			
			result.add(key);
		}
		
		return (result);
	}
	
	/**
	 * Converts itemNumber with CommonUtils.toInt and reads that 1-based part. A part with its own
	 * "resources" map returns that map; otherwise the blueprint's map is returned, which may be
	 * null.
	 */
	public HashMap<String, Object> getResourcesFor(String blueprintName, Object itemNumber) {
		int part = CommonUtils.toInt(itemNumber);
		HashMap<String, Object> blueprintData = getBlueprintData(blueprintName);
		
		// Resources of the part override the blueprint's resources
		HashMap<String, Object> resources = (HashMap<String, Object>) blueprintData.get("resources");
		HashMap<String, Object> partData = ((ArrayList<HashMap<String, Object>>) blueprintData.get("parts")).get(part - 1); 
		if (partData != null && partData.get("resources") != null) {
			resources = (HashMap<String, Object>) partData.get("resources"); 
		}
		
		return (resources);
	}
	
	/**
	 * Scans the key set for an equal name, which gives the same answer as a key lookup in the map.
	 */
	public boolean containsBlueprint(String blueprintName) {
		boolean result = false;
		
		Set<String> names = getBlueprintNames();
		for (String name : names) {
			if (blueprintName.equals(name)) {
				result = true;
				break;
			}
		}
		
		return (result);
	}
	
	
	/**
	 * Converts each owned entry with toMap, keeping duplicates and list order.
	 */
	public ArrayList<HashMap<String, Object>> serializeItems() {
		ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < owned.size(); ++i) {
			result.add(owned.get(i).toMap());
		}
		return (result);
	}
	
	/**
	 * Replaces the owned list; each map must hold the blueprint name as a String under
	 * "blueprint_name" and the part number as an Integer under "number".
	 */
	public void loadItems(ArrayList<HashMap<String, Object>> data) {
		clearItems();
		for (HashMap<String, Object> itemData : data) {
			BlueprintEntry item = new BlueprintEntry((String) itemData.get("blueprint_name"), (Integer) itemData.get("number"));
			owned.add(item);
		}
	}
	
	/**
	 * Drops all owned entries by replacing the list; the blueprint definitions are untouched.
	 */
	public void clearItems() {
		owned = new ArrayList<BlueprintEntry>();
	}
}
