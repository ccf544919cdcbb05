/*
 * Tracks the player's holdings: resource counts, certificates, recipes, unlocked craft items and
 * purchase tickets, with each item's rules read from the static resource descriptions. Almost
 * every change to a count goes through changeResourceCount, which applies the caps, keeps the
 * matching achievement counters in step and decides whether the amount goes to the resource store
 * or to the recipe map. saveState and restoreState move all of this to and from one map. Tickets
 * are sent to the social service and re-sent every five minutes until each has a number.
 * NotificationCenter messages drive quest counting, a one-time PvP item conversion and the placing
 * of enchants on buildings. Many short alias methods at the end only delegate.
 */
package com.garsanex.android.island;

import android.graphics.Bitmap;
import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.Counters;
import com.garsanex.android.common.GameCounters;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.common.social.SocialManager;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.map.Building;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.WarehouseWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.nodes.CCDirector;

public class ResourceManager {
	/**
	 * Counts keyed by resource name. changeResourceCount removes an entry once its count reaches
	 * zero, so getResourceNames lists held resources rather than every resource ever seen.
	 */
	private Counters resourceStore = new Counters();
	/**
	 * Certificate counts, kept apart from resourceStore. Outside reset and restore, only
	 * removeCert changes them; addCert also goes through removeCert.
	 */
	private Counters certStore = new Counters();
	/**
	 * Maps an order id to a ticket map. That map always has "productId" and gets "number" once the
	 * server returns a ticket id.
	 */
	private HashMap<String, HashMap<String, Object>> tickets = new HashMap<String, HashMap<String, Object>>();
	/**
	 * Maps an item name to a map with "timeStart" (epoch seconds), an optional "timeEnd" and
	 * "count". isItemUnlocked and getCraftsForLevel read it.
	 */
	private HashMap<String, HashMap<String, Object>> unlockedItems = new HashMap<String, HashMap<String, Object>>();
	/**
	 * Maps a recipe name to a map with "count" and "unlocked". Entries are created by
	 * addRecipeCount, and only existing entries can be unlocked.
	 */
	private HashMap<String, HashMap<String, Object>> recipes = new HashMap<String, HashMap<String, Object>>();
	/**
	 * Static resource config, read once when the object is built. Its "desc" entry holds the
	 * per-resource descriptions. Other top-level entries are group dictionaries, which
	 * getCraftText, getCraftList and getAmount look up by name.
	 */
	private HashMap<String, Object> descriptions = StaticInfo.instance().getResources();
	/**
	 * Static, so it is shared by every instance. It is saved and restored, and it is cleared after
	 * the first game update, so the PvP conversion runs at most once per save.
	 */
	private static boolean needRecalcNewWeapon = true;
	/**
	 * Executor that ends the confetti effect. stopBirthdayCake shuts it down and sets it to null.
	 */
	private ScheduledThreadPoolExecutor birthdayScheduler;
	/**
	 * While confetti is running this holds TimeSource.timeStatic() plus 10. startBirthdayCake
	 * compares it with the current time to decide whether an effect is still active.
	 */
	private double birthdayCakeTime;
    /**
     * Set by quest activation. While true, real gains of the matching subtype also feed the
     * counter "count_<subtype>_collected".
     */
    private boolean needIncrementCounter = false;
    private String specialCountResourceType = null;
	/**
	 * Holds at most one building-selection listener at a time. applyBonuses replaces it and
	 * applyEnchantToBuilding removes it.
	 */
	private NotificationObserver notifySelectListener;

	/**
	 * Reads the icon directory listings once. getCondIconPath uses them to choose a folder. If
	 * listing fails, the exception is printed and the lists stay unassigned.
	 */
	public ResourceManager() {
		try {
			resourceIcons = Arrays.asList(ServiceLocator.getContentService().getList("icons/resources"));
            questIcons = Arrays.asList(ServiceLocator.getContentService().getList("icons/quests"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The quest message carries a Boolean flag as its param and an optional subtype name as
        // its sender. A null sender keeps the subtype that was set before.
        questActivatedListener = new NotificationObserver("Notify_quest_activated") {
            @Override
            public void onMessage(Object sender, Object param) {
                needIncrementCounter = (Boolean)param;
                if (sender != null)
                    specialCountResourceType = (String)sender;
            }
        };
        NotificationCenter.defaultCenter().addObserver(questActivatedListener);
		// On each game update, runs the PvP item conversion only while the static flag is set,
		// then clears the flag. restoreState can set the flag again from a save.
		gameUpdatedListener = new NotificationObserver("NotifyGameUpdated") {
			@Override
			public void onMessage(Object sender, Object param) {
				if (needRecalcNewWeapon)
					swapPvpPermItems();
				needRecalcNewWeapon = false;
			}
		};
		NotificationCenter.defaultCenter().addObserver(gameUpdatedListener);
	}

	/**
	 * Both counts are read before anything is added. Example: seastar 3 and jellyfish 2 give
	 * swordfish +3 and seastar +2, so seastar becomes 5. Both adds go through addResource, so caps
	 * and infinite rules apply.
	 */
	private void swapPvpPermItems(){
		long seastarCount = getResourceCount("pvp_perm_seastar");
		long jellyfishCount = getResourceCount("pvp_perm_jellyfish");
		addResource("pvp_perm_swordfish", seastarCount);
		addResource("pvp_perm_seastar", jellyfishCount);
	}


	/**
	 * Returns the "desc" submap. Most lookups by name in this class go through it.
	 */
	public HashMap<String, Object> getDescriptions() {
		return (HashMap<String, Object>) descriptions.get("desc");
	}

	/**
	 * Returns null for a name that has no description. getMaxCount and getTotalMaxCount rely on
	 * that null to report no cap.
	 */
	public HashMap<String, Object> getDescription(String item) {
		return (HashMap<String, Object>) ((HashMap<String, Object>)descriptions.get("desc")).get(item);
	}

        private void registerTicket(String num, String productId) {
        }

	/**
	 * Builds and shows the alert on the UI thread. Its button opens WarehouseWindow with the
	 * argument 2.
	 */
	public void showCertificateWindow(final String certType){
		CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String title = Game.getStringById("gratsTitleText");
				String text = String.format(Game.getStringById("certFindText"),  Game.getStringById("certTitle"));
				String button = Game.getStringById("actionInventoryStoreHint");

				AlertLayer.showAlert(title, text, button, new AlertLayer.OnClickListener() {
					@Override
					public void onClick() {
						WarehouseWindow.show(Integer.valueOf(2));
					}
				});
			}
		});
	}

	/**
	 * Each result entry pairs an orderId with a ticketId. Entries missing either are skipped, and
	 * orderIds not found in tickets are ignored. Each match gets its ticket id stored as "number",
	 * which is what collectUnregisteredTickets checks.
	 */
	private void onTicketsRegistered(ArrayList<HashMap<String, Object>> result) {
		int cnt = 0;
		for (HashMap<String, Object> item : result) {
			String oid = (String)item.get("orderId");
			String tid = (String)item.get("ticketId");

			if ((oid == null) || (tid == null)) {
				continue;
			}

			HashMap<String, Object> existed = getTicket(oid);
			if (existed != null) {
				String productId = (String)existed.get("productId");
				existed.put("number", tid);
				++cnt;

				registerTicket(tid, productId);
			}
		}

		Log.v("ResourceManager", String.valueOf(cnt) + " tickets registered");

		// Tickets the server did not answer stay unnumbered and are sent again after the retry
		// delay.
		if (collectUnregisteredTickets().size() > 0) {
			scheduleTicketRetry();
		}
	}

	/**
	 * A ticket counts as registered only when "number" is a non-empty String. For each other
	 * ticket a new map with just orderId and productId is built, in the form the social request
	 * takes.
	 */
	private ArrayList<HashMap<String, Object>> collectUnregisteredTickets() {
		ArrayList<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
		if (tickets != null) {
			for (String oid : tickets.keySet()) {
				HashMap<String, Object> ticket = tickets.get(oid);
				Object tid = ticket.get("number");
				final boolean registered = (tid != null) && (tid instanceof String) && (((String)tid).length() != 0);
				if (!registered) {
					HashMap<String, Object> data = new HashMap<String, Object>();
					data.put("orderId", oid);
					data.put("productId", ticket.get("productId"));

					result.add(data);
				}
			}
		}

		return result;
	}

	/**
	 * Each call creates its own single-thread executor and runs registerPendingTickets after 5 *
	 * 60 = 300 seconds. By then the pending list is built again, so tickets added in the meantime
	 * are included.
	 */
	private void scheduleTicketRetry() {
		ScheduledThreadPoolExecutor retryScheduler = new ScheduledThreadPoolExecutor(1);
		retryScheduler.schedule(new Runnable() {
			@Override
			public void run() {
				registerPendingTickets();
			}
		}, 5 * 60L, TimeUnit.SECONDS);
	}

	/**
	 * The social call is made on the UI thread. A success whose result is an ArrayList is handled
	 * by onTicketsRegistered, and any other success result is dropped. An error schedules the same
	 * five-minute retry.
	 */
	private void registerTickets(final ArrayList<HashMap<String, Object>> list) {
		Log.v("ResourceManager", "try to register " + String.valueOf(list.size()) + " tickets");

		CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ServiceLocator.getSocial().registerTickets(list, new SocialManager.SocialDelegate() {
					@Override
					public void onSuccess(Object result) {
						if ((result != null) && (result instanceof ArrayList)){
							onTicketsRegistered((ArrayList<HashMap<String, Object>>) result);
						}
					}

					@Override
					public void onError() {
						scheduleTicketRetry();
					}
				});
			}
		});

	}

	/**
	 * Sends a request only when at least one ticket has no number. addTicket and every retry come
	 * through here.
	 */
	private void registerPendingTickets() {
		ArrayList<HashMap<String, Object>> list = collectUnregisteredTickets();
		if ((list != null) && (list.size() > 0)) {
			registerTickets(list);
		}
	}

	public Set<String> getResourceNames() {
		return resourceStore.dictionary().keySet();
	}

	/**
	 * Accepts two formats. A map with both "tickets" and "resources" is a full save. Any other map
	 * is loaded as plain resource counts. A null map changes nothing.
	 */
	public void restoreState(HashMap<String, Object> data) {
		if (data == null) {
			return;
		}

		if (data.containsKey("tickets") && data.containsKey("resources")) {
			resourceStore.loadFromDictionary((HashMap<String, Object>)data.get("resources"));

			if (data.containsKey("certs")) {
				certStore.loadFromDictionary((HashMap<String, Object>) data.get("certs"));
			}

			// Optional keys that are absent keep the values already in memory; they are not reset.
			if (data.containsKey("recipes"))
				recipes = (HashMap<String, HashMap<String, Object>>)data.get("recipes");
			if (data.containsKey("unlocked_items"))
				unlockedItems = (HashMap<String, HashMap<String, Object>>)data.get("unlocked_items");
			if (data.containsKey("_needIncrementCounter"))
				needIncrementCounter = AndroidHelpers.getBooleanValue(data.get("_needIncrementCounter"));
			if (data.containsKey("_resourceTypeForSpecialCount"))
				specialCountResourceType = (String)data.get("_resourceTypeForSpecialCount");

            if(data.containsKey("needToRecal\u0441NewWeaponFor2_7_1")) {
                needRecalcNewWeapon = (Boolean) data.get("needToRecal\u0441NewWeaponFor2_7_1");
            }

			// If "tickets" holds something that is not a map, the cast throws and the previous
			// ticket map is kept.
			try {
				tickets = (HashMap<String, HashMap<String, Object>>)data.get("tickets");
			} catch (ClassCastException e) {
				// ignore
			}
		} else {
			resourceStore.loadFromDictionary(data);
		}

		// update achievement
		int countResourcesTab = 0;
		Set<String> listOfAllResourceTypes = getResourceNames();
		for(String resourceType : listOfAllResourceTypes) {
			int category = getCategory(resourceType);
            String subtype;
            // If getSubtype throws for a name, the item is treated as subtype "none", so one bad
            // description does not stop the recount.
            try {
                subtype = getSubtype(resourceType);
            } catch (Exception e){
                subtype = "none";
            }
			if(!subtype.equals("fabric") && category == 0 && getType(resourceType).equals("resources"))
				if(!isHidden(resourceType))
					countResourcesTab++;
		}
		AchievementsLogic.sharedLogic().setValue(countResourcesTab, "count_types_on_resource_tab_amount");
	}

	/**
	 * The ticket, recipe and unlocked-item maps are put in by reference, so later changes to them
	 * appear in the returned map until it is serialized.
	 */
	public HashMap<String, Object> saveState() {
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("resources", resourceStore.dictionary());
		data.put("tickets", tickets);
		data.put("certs", certStore.dictionary());
		data.put("recipes", recipes);
		data.put("unlocked_items", unlockedItems);
		data.put("_needIncrementCounter", needIncrementCounter);
		data.put("_resourceTypeForSpecialCount", specialCountResourceType);
		data.put("needToRecal\u0441NewWeaponFor2_7_1", needRecalcNewWeapon);

		return data;
	}

	/**
	 * Leaves needRecalcNewWeapon, the registered listeners and any pending ticket retries as they
	 * are.
	 */
	public void reset() {
		resourceStore.reset();
		certStore.reset();
		tickets.clear();
		clearRecipes();
        needIncrementCounter = false;
        specialCountResourceType = null;
	}

	public long getResourceCount(String type) {
		return resourceStore.valueForCounter(type);
	}
	public boolean hasResourceCount(String type, int count) {
		return getResourceCount(type) >= count;
	}
	/**
	 * Negates the count and goes through addResource, so removals follow the same infinite and cap
	 * rules as gains.
	 */
	public void removeResource(String type, long count) {
		addResource(type, -count);
	}

    /**
     * Removes whatever is held, through the normal path, so achievement counters go down by the
     * same amount.
     */
    public void consumeAllResource(String type){
        removeResource(type, getResourceCount(type));
    }

	/**
	 * A result of 0 means no per-resource cap, and that includes names with no description.
	 */
	public int getMaxCount(String type) {
		return getDescription(type) == null ? 0 : AndroidHelpers.getIntValue(getDescription(type).get("max_count"));
	}

	public int getTotalMaxCount(String type) {
		return getDescription(type) == null ? 0 : AndroidHelpers.getIntValue(getDescription(type).get("total_max_count"));
	}


	/**
	 * For enchants, the total adds the "<name>_count_now" achievement counter, which
	 * applyEnchantToBuilding raises. Enchants already placed in buildings therefore count against
	 * the total cap.
	 */
	public long getTotalCount(String resourceName) {
		long totalCount;
		if(!isEnchant(resourceName))
            totalCount = getResourceCount(resourceName);
		else {
			long totalAtWh = getResourceCount(resourceName);
			long totalInBuildings = AchievementsLogic.sharedLogic().valueForCounter(resourceName + "_count_now");
			Log.e("getTotalCount", "totalAtWh = " + totalAtWh);
			Log.e("getTotalCount", "totalInBuildings = " + totalInBuildings);
			totalCount = totalAtWh + totalInBuildings;
		}
		return totalCount;
	}

    /**
     * An infinite resource is held at exactly 1. A positive add passes the delta 1 - current: held
     * 0, add 5 gives delta 1, while held 1 gives delta 0 and changes nothing. Negative adds to an
     * infinite resource are ignored.
     */
    public void addResource(String type, long count) {
		if(isInfinite(type)) {
			if(count > 0)
				changeResourceCount(type, -getResourceCount(type)+1, true);
		} else
        	changeResourceCount(type, count, true);
	}
    public void clearResource(String type) { addResource(type, -getResourceCount(type)); }
	/**
	 * Central change path. isReal gates only the quest-specific counter. The cap is max_count, or
	 * total_max_count when max_count is 0. When total_max_count is set, the amount compared
	 * against the cap is the total including buildings.
	 */
	public void changeResourceCount(String type, long count, boolean isReal) {
		int maxCount = getMaxCount(type);
		int totalMaxCount = getTotalMaxCount(type);

		if(maxCount == 0)
			maxCount = totalMaxCount;
        long resourceCount = getResourceCount(type);
        if(totalMaxCount > 0)
			resourceCount = getTotalCount(type);
		// Clamps the change so it stops at the cap. Example: cap 10, held 8, add 5 gives count
		// max(0, 10 - 8) = 2.
		if (maxCount > 0 && (resourceCount + count > maxCount)) {
			count = Math.max(0, maxCount - resourceCount);
		}
		// A change clamped to zero, or passed as zero, touches neither counters nor storage.
		if (count == 0) {
			return;
		}

		// The counters in this block receive the signed count, so removals lower them as well.
		if(type.equals("taler")){
			AchievementsLogic.sharedLogic().addValue(count, "count_exp_taler_now");
		}

		if(getAchievementCounter(type) != null && !getAchievementCounter(type).equals(""))
			AchievementsLogic.sharedLogic().addValue(count, getAchievementCounter(type));

		// Group counters only grow. A "groups" list takes the place of the single "group", so an
		// item is never counted under both.
		if (count > 0){
			ArrayList<String> groups = getGroups(type);
			if (groups != null) {
				for (String g : groups) {
					AchievementsLogic.sharedLogic().addValue(count, "count_" + g + "_resources_collected");
				}
			} else {
				String group = getGroup(type);
				if(group != null) {
					AchievementsLogic.sharedLogic().addValue(count, "count_" + group + "_resources_collected");
				}
			}
            // The quest counter grows only for real gains whose subtype equals the type the
            // activated quest asked for.
            if(count > 0 && needIncrementCounter && specialCountResourceType != null && specialCountResourceType.equals(getSubtype(type)) && isReal)
                AchievementsLogic.sharedLogic().addValue(count, "count_" + specialCountResourceType + "_collected");
		}

		// Names containing "recipe" go to the recipe map. A name that has no description and no
		// "recipe" in it still moves the achievement counters above but is not stored.
		if(type != null && type.contains("recipe"))
			addRecipeCount(type, count);
		else if (isResource(type)) {

			// previousCount is read before the add. The tab counter rises when the first unit
			// arrives (0 + 3) and falls when the count is emptied exactly (3 - 3).
			long previousCount = getResourceCount(type);
			resourceStore.addValue(count, type);
			if(getType(type).equals("resources")){
				if(previousCount == 0 && count > 0){
					AchievementsLogic.sharedLogic().addValue(1, "count_types_on_resource_tab_amount");
				} else
				if(previousCount > 0 && count < 0 && previousCount + count == 0){
					AchievementsLogic.sharedLogic().addValue(-1, "count_types_on_resource_tab_amount");
				}
			}
			// Fabric resources also report the signed change to the fabric warehouse manager.
			if(getSubtype(type).equals("fabric"))
				ServiceLocator.getFabricWarehouseManager().applyResourceCount(count);

			// Drops entries that reach zero so they vanish from getResourceNames.
			if(getResourceCount(type) == 0)
				resourceStore.removeValue(type);
		}


	}
	public boolean isResource(String name) {
		return getDescriptions().containsKey(name);
	}
	/**
	 * Builds the path from "largeIcon" under "resources/". The name must be described, or the
	 * lookup of its data fails.
	 */
	public String getResourceIcon(String type) {
		HashMap<String, Object> data = (HashMap<String, Object>) ((HashMap<String, Object>) (StaticInfo.resources().get("desc")) ).get(type);
		String icon = (String)data.get("largeIcon");
		return "resources/" + icon;
	}

	public HashMap<String, Object> getResourceDesc(String type) {
		return (HashMap<String, Object>) ((HashMap<String, Object>) (StaticInfo.resources().get("desc")) ).get(type);
	}

	public String getResourceName(String type) {
		return Game.getStringById("res_" + type + "_desc");
	}

	/**
	 * Returns null when the description has no special damage text.
	 */
	public String getDamageSpecialDescription(String resourceId){
		HashMap<String, Object> data = getResourceDesc(resourceId);
		String res = null;
		if(data.containsKey("warehouse_damage_special_description")){
			res = (String)data.get("warehouse_damage_special_description");
		}
		return res;
	}

    /**
     * String.valueOf turns a missing key into the text "null".
     */
    public String getMaxCountAlert(String resName){
        HashMap<String, Object> data = (HashMap<String, Object>) ((HashMap<String, Object>) (StaticInfo.resources().get("desc")) ).get(resName);
        return String.valueOf(data.get("max_count_special_alert"));
    }
    /**
     * Checks the same "res_<type>_desc" string id that getResourceName reads.
     */
    public boolean hasResourceDesc(String type) {
        return AndroidHelpers.isStringResourceExists(CCDirector.sharedDirector().getActivity(), "res_" + type + "_desc");
    }

    /**
     * File names found in icons/resources and icons/quests at construction. Used only to choose a
     * folder for condition icons.
     */
    List<String> resourceIcons;
    List<String> questIcons;

    /**
     * Icon precedence: "resourcesDiscountIcon", then "largeIcon", then "icon", each under
     * "resources/".
     */
    public String getDiscountIconPath(String resName){
        HashMap<String, Object> data = (HashMap<String, Object>) ((HashMap<String, Object>) (StaticInfo.resources().get("desc")) ).get(resName);
        String icon;

        if(data.containsKey("resourcesDiscountIcon")){
            String discountIcon = (String)data.get("resourcesDiscountIcon");
            icon = "resources/" + discountIcon;
        } else if(data.containsKey("largeIcon")){
            String largeIcon = (String)data.get("largeIcon");
            icon = "resources/" + largeIcon;
        } else {
            String smallIcon = (String)data.get("icon");
            icon = "resources/" + smallIcon;
        }
        return icon;
    }

    public String getLargeIconPath(String resName) {
        HashMap<String, Object> data = (HashMap<String, Object>) ((HashMap<String, Object>) (StaticInfo.resources().get("desc")) ).get(resName);
        String largeIcon = (String)data.get("largeIcon");
        String icon = "resources/" + largeIcon;

        return icon;
    }

    /**
     * With no "condIcon" entry a fixed empty NPC icon is used. Otherwise the folder comes from
     * which listing holds the file: resources first, then quests, and resources when neither does.
     */
    public String getCondIconPath(String resName) {
        HashMap<String, Object> data = (HashMap<String, Object>) ((HashMap<String, Object>) (StaticInfo.resources().get("desc")) ).get(resName);
        String icon;

        if (!data.containsKey("condIcon")) {
            icon = "icons/quests/npc-icon-empty.png";
        } else {
            String tmp = (String)data.get("condIcon");

            if (resourceIcons.contains(tmp)) {
                icon = "icons/resources/" + tmp;
            } else if (questIcons.contains(tmp)) {
                icon = "icons/quests/" + tmp;
            } else {
                icon = "icons/resources/" + tmp;
            }
        }

        return icon;
    }

	/**
	 * Prefix for the title, description and enchant text ids below. getResourceName uses the
	 * separate "res_<type>_desc" form.
	 */
	public String getResourceKey(String resName){
		return "resource_" + resName;
	}
	public String getResourceTitle(String resName){
		return Game.getStringById(getResourceKey(resName));
	}

	public String getResourceDescription(String resName){
		return Game.getStringById(getResourceKey(resName)
				+ "_description");
	}

	public String getEnchantDescription(String resName){
		return Game.getStringById(getResourceKey(resName)
				+ "_enchantDesc");
	}

    public HashMap<String,Object> getCustomData(String resName){
        return (HashMap<String, Object>) ((HashMap<String, Object>) getDescriptions().get(resName)).get("custome_data");
    }

	/**
	 * Uses the per-resource string id under "special_enchant_hint_text" when present, otherwise
	 * the shared default. An undescribed name gives "". The next three methods follow the same
	 * pattern with their own keys.
	 */
	public String getEnchantHintText(String resName){
		HashMap<String, Object> resourceData = (HashMap<String, Object>)getDescriptions().get(resName);
		String res = "";
		if(resourceData != null) {
			if (resourceData.containsKey("special_enchant_hint_text")) {
				res = Game.getStringById((String) resourceData.get("special_enchant_hint_text"));
			} else
				res = Game.getStringById(R.string.enchant_hint);
		}
		return res;
	}

	public String getSingleTypeHint(String resName){
		HashMap<String, Object> resourceData = (HashMap<String, Object>)getDescriptions().get(resName);
		String res = "";
		if(resourceData != null) {
			if (resourceData.containsKey("special_enchant_single_type_hint")) {
				res = Game.getStringById((String) resourceData.get("special_enchant_single_type_hint"));
			} else
				res = Game.getStringById(R.string.same_effect_enchant_informer);
		}
		return res;
	}

	public String getSameEffectAlert(String resName){
		HashMap<String, Object> resourceData = (HashMap<String, Object>)getDescriptions().get(resName);
		String res = "";
		if(resourceData != null) {
			if (resourceData.containsKey("special_same_effect_enchant_alert")) {
				res = Game.getStringById((String) resourceData.get("special_same_effect_enchant_alert"));
			} else
				res = Game.getStringById(R.string.same_effect_enchant_alert);
		}
		return res;
	}

	/**
	 * Unlike its neighbours, this has no default text, so a resource without "enchant_info_text"
	 * gives "".
	 */
	public String getEnchantInfoText(String resName){
		HashMap<String, Object> resourceData = (HashMap<String, Object>)getDescriptions().get(resName);
		String res = "";
		if(resourceData != null && resourceData.containsKey("enchant_info_text")) {
			res = Game.getStringById((String) resourceData.get("enchant_info_text"));
		}
		return res;
	}

	public String getRemoveEnchantText(String resName){
		HashMap<String, Object> resourceData = (HashMap<String, Object>)getDescriptions().get(resName);
		String res = "";
		if(resourceData != null) {
			if (resourceData.containsKey("special_remove_enchant_text")) {
				res = Game.getStringById((String) resourceData.get("special_remove_enchant_text"));
			} else
				res = Game.getStringById(R.string.remove_enchant_question);
		}
		return res;
	}

	/**
	 * Looks the name up in the top-level resources map, not in the "desc" submap that getType
	 * uses. A missing entry or key gives category 0.
	 */
	public int getCategory(String resName){
        HashMap<String, Object> data = (HashMap<String, Object>) StaticInfo.resources().get(resName);
        int category = 0;
        if(data != null && data.containsKey("category")) {
            category = (Integer)data.get("category");
        }

        return category;
    }

    /**
     * Gives "none" when the name or its "type" is missing. restoreState and changeResourceCount
     * compare against this safely.
     */
    public String getType(String resName) {
        HashMap<String, Object> data = (HashMap<String, Object>) getDescriptions().get(resName);

        String res = "none";
        if(data != null && data.containsKey("type")) {
            res = data.get("type").toString();
        }
        return res;
    }

	/**
	 * The name must be described. A missing "hidden" key means not hidden.
	 */
	public boolean isHidden(String resourceName) {
		Boolean hidden = (Boolean) ((HashMap<String, Object>) getDescriptions().get(resourceName)).get("hidden");
		return hidden != null && hidden;
	}

	/**
	 * Returns null when the name or its group is missing. changeResourceCount then skips the group
	 * counter.
	 */
	public String getGroup(String type) {
		HashMap<String, Object> data = (HashMap<String, Object>) getDescriptions().get(type);
		if (data == null) {
			return null;
		}

		return (String)data.get("group");
	}

    /**
     * Names the achievement counter that changeResourceCount feeds with every signed change. A
     * null or empty value means none.
     */
    public String getAchievementCounter(String type) {
        HashMap<String, Object> data = (HashMap<String, Object>) getDescriptions().get(type);
        if (data == null) {
            return null;
        }

        return (String)data.get("achievement_counter");
    }

	public ArrayList<String> getGroups(String type) {
		HashMap<String, Object> data = (HashMap<String, Object>) getDescriptions().get(type);
		if (data == null) {
			return null;
		}

		return (ArrayList<String>)(data.get("groups"));
	}

	/**
	 * Addable unless the description sets "noAdd" to true. The name must be described.
	 */
	public boolean isAddable(String resourceName) {
		HashMap<String, Object> res = (HashMap<String, Object>) getDescriptions().get(resourceName);

		if (res.containsKey("noAdd")) {
			return !(Boolean)res.get("noAdd");
		} else {
			return true;
		}
	}

	/**
	 * Falls back to the type, which in turn falls back to "none", so a missing subtype never
	 * yields null.
	 */
	public String getSubtype(String resName) {
		HashMap<String, Object> resourceInfo = (HashMap<String, Object>) getDescriptions().get(resName);

		String res;
		if (resourceInfo != null && resourceInfo.containsKey("subtype")) {
			res = resourceInfo.get("subtype").toString();
		} else {
			res = getType(resName);
		}
		return res;
	}

	/**
	 * The group dictionary sits at the top level of the static config, not under "desc". Helpers
	 * picks a random key from it.
	 */
	public String getCraftText(String resource) {
		HashMap<String, Object> rootDict = (HashMap<String, Object>) descriptions.get(resource);
		return Helpers.getRandomKey(rootDict);
	}

	public ArrayList<String> getCraftList(String resource) {
		HashMap<String, Object> rootDict = (HashMap<String, Object>) descriptions.get(resource);
		return Helpers.getRandomKeys(rootDict);
	}



	/**
	 * Reads config[resource][item]["amount"]. Both levels must exist.
	 */
	public int getAmount(String resource, String item) {
		HashMap<String, Object> craft = (HashMap<String, Object>) descriptions.get(resource);
		HashMap<String, Object> amount = (HashMap<String, Object>) craft.get(item);
		return AndroidHelpers.getIntValue(amount.get("amount"));
	}

	/**
	 * Returns null when the resource is not described, which hasBonuses treats as having no
	 * bonuses.
	 */
	public ArrayList<HashMap<String, Object>> getBonuses(String resource) {
		HashMap<String, Object> dict = (HashMap<String, Object>) ((HashMap<String, Object>)descriptions.get("desc")).get(resource);
		if (dict == null) {
			return null;
		} else {
			return (ArrayList<HashMap<String, Object>>) (dict.get("bonuses"));
		}
	}


	/**
	 * Gives "" when there is no "bonus" entry.
	 */
	public String getBonus(String type) {
		HashMap<String, Object> rootDict = (HashMap<String, Object>) getDescriptions().get(type);
		String res = "";
		if(rootDict != null && rootDict.containsKey("bonus")) {
			res = rootDict.get("bonus").toString();
		}
		return res;
	}


	public boolean hasBonuses(String resource) {
		return getBonuses(resource) != null;
	}


	/**
	 * Non-enchant items apply each bonus entry at once and run the consume callback once per
	 * entry. Certs add -1 through removeCert, recipes add -1, and other items remove one unit.
	 * Enchants apply nothing yet: they wait for a building to be chosen.
	 */
	public void applyBonuses(final String itemName) {
		ArrayList<HashMap<String,Object>> bs = getBonuses(itemName);

		if (bs == null) {
			return;
		}

		for (final HashMap<String,Object> b: bs) {
            Runnable callback = new Runnable() {
                @Override
                public void run() {
                    if (getSubtype(itemName).equals("roll")) {
                        AchievementsLogic.sharedLogic().addValue(1, "count_scrolls_used");
                    } else if (getSubtype(itemName).equals("enchant")) {
						AchievementsLogic.sharedLogic().addValue(1, "count_enchant_apply");
					}

                    if (getType(itemName).equals("cert")) {
                        removeCert(itemName, -1);
                    } else if(getType(itemName).equals("recipe")) {
						addRecipeCount(itemName, -1);
                    } else {
                        removeResource(itemName, 1);
                    }

                }
            };

			// Tags the bonus map with the item name. The map belongs to the static config, so the
			// tag stays there.
			if(getSubtype(itemName).equals("enchant")) {
				b.put("resourcesName", itemName);
			} else {
				ServiceLocator.getBonuses().applyBonus(Bonus.makeBonus(b));
				callback.run();
			}
		}

		// Enchants use the "name" of every bonus entry, so one item can carry several enchants
		// onto the chosen building.
		if(getSubtype(itemName).equals("enchant")) {
			HashMap<String, Object> firstEnchant = bs.get(0);
			final ArrayList<String> names = new ArrayList<String>();
			for(HashMap<String, Object> serverEnchantData : bs) {
				names.add((String)serverEnchantData.get("name"));
			}
			final String enchantName = (String)firstEnchant.get("name");

			// Only one selection listener is tracked; a second enchant started before the first is
			// placed removes the earlier listener before replacing the field.
			if (notifySelectListener != null) {
				NotificationCenter.defaultCenter().removeObserver(notifySelectListener);
			}
			// Reacts only to selection messages whose param map has "placed". A missing "slot"
			// becomes -1. The building from the message, which may be null, goes to
			// applyEnchantToBuilding.
			notifySelectListener = new NotificationObserver("NotifySelectBuilding") {
				@Override
				public void onMessage(Object sender, Object param) {
					HashMap<String, Object> data = (HashMap<String,Object>)param;
					if((null==data) || !data.containsKey("placed")) {
						return;
					}
					Integer slot = (Integer) data.get("slot");
					if(slot == null)
						slot = -1;
					Building targetBuilding = (Building)data.get("building");

					applyEnchantToBuilding(targetBuilding, itemName, names, slot);
				}
			};
			NotificationCenter.defaultCenter().addObserver(notifySelectListener);
		}

	}

	/**
	 * With a building: consume one unit, raise the total and in-building counters (getTotalCount
	 * reads the latter), log, play the sound and apply every enchant name. With a null building
	 * nothing is consumed. The listener is removed in both cases, so one selection ends the wait.
	 */
	public void applyEnchantToBuilding(Building targetBuilding, String itemName, ArrayList<String> names, int slot){
		if (targetBuilding != null) {
			AchievementsLogic.sharedLogic().addValue(1, "count_enchant_apply");

			removeResource(itemName, 1);
			AchievementsLogic.sharedLogic().addValue(1, itemName + "_count_total");
			AchievementsLogic.sharedLogic().addValue(1, itemName + "_count_now");
			LogManager.instance().logEvent("enchant_action_craft",
					"itemId", itemName, "buildingId", targetBuilding.buildingName());

			SoundSystem.playSound(R.raw.upgrade);

			for (String enchantName : names){
				ServiceLocator.getEnchantService().applyEnchant(targetBuilding, enchantName, 0);
			}
		}
		NotificationCenter.defaultCenter().removeObserver(notifySelectListener);
	}


	/**
	 * Starts only when no effect is running: four colour falls of 125 objects each, an end time 10
	 * units ahead, and a 10000 ms timer to stop them. One "confetti" is consumed per start. If an
	 * effect is running, it is stopped and the method calls itself to start again.
	 */
	public void startBirthdayCake() {
		if (birthdayCakeTime < TimeSource.timeStatic()){
			if(AchievementsLogic.sharedLogic().isUnlocked("quest_bridge_upgrade4_5")){
				AchievementsLogic.sharedLogic().addValue(1, "bridge_upgrade_4_5_confetti");
			}
			MainScene.instance().startObjfall("kon_blue.png", 125, 8, "confetti");
			MainScene.instance().startObjfall("kon_green.png", 125, 8, "confetti");
			MainScene.instance().startObjfall("kon_red.png", 125, 8, "confetti");
			MainScene.instance().startObjfall("kon_yellow.png", 125, 8, "confetti");
			birthdayCakeTime = TimeSource.timeStatic() + 10;
			birthdayScheduler = new ScheduledThreadPoolExecutor(1);
			// Fixed-rate scheduling, but the task's first run calls stopBirthdayCake, which shuts
			// this executor down, so the task runs once on the executor thread.
			birthdayScheduler.scheduleAtFixedRate(new Runnable() {
				@Override
				public void run() {
					stopBirthdayCake();

					try {
						if (SoundSystem.isMusicOn()) {
							SoundSystem.playMusic();
						}
					} catch (Exception e) {
						Log.e("BirthdayCake:", "");
						e.printStackTrace();
					}
				}
			}, 10000, 10000, TimeUnit.MILLISECONDS);

			this.removeResource("confetti", 1);

		} else {
			stopBirthdayCake();
			startBirthdayCake();
		}

	}
	/**
	 * Removes every child of the effects node, not only the confetti, and moves birthdayCakeTime
	 * to now so a new start is allowed. Music restarts if it is on and the main theme is not
	 * already playing.
	 */
	private void stopBirthdayCake() {
		if (MainScene.instance().getEffectsNode() != null) {
			try {
				MainScene.instance().getEffectsNode().removeAllChildren(true);
				birthdayCakeTime = TimeSource.timeStatic();
			} catch (Exception e) {
				Log.e("Map: ", "_effectsNode.cleanup() error");
				e.printStackTrace();
			}
		}

		if (!SoundSystem.isMainThemePlaying() && SoundSystem.isMusicOn()) {
			SoundSystem.playMusic();
		}
		shutdownBirthdayScheduler();
	}

	/**
	 * shutdownNow also interrupts a task in progress. Setting the field to null lets the next
	 * start create a fresh executor.
	 */
	private void shutdownBirthdayScheduler() {
		try {
			if (birthdayScheduler != null) {
				birthdayScheduler.shutdownNow();
				birthdayScheduler = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A repeated uid replaces the stored ticket, dropping any number it had. Every call then tries
	 * to register all unnumbered tickets, not only this one.
	 */
	public void addTicket(String productId, String uid) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("productId", productId);
		tickets.put(uid, map);

		registerPendingTickets();
	}

	public HashMap<String, Object> getTicket(String uid) {
		return tickets.get(uid);
	}

	public Set<String> getTicketKeys() {
		return tickets.keySet();
	}
	/**
	 * A product id ending in "2" gets icon 02, and any other gets 01. The uid must exist in
	 * tickets.
	 */
	public String getLottoIconPath(String uid) {
		String productId = (String)getTicket(uid).get("productId");
		boolean isTwo = productId.endsWith("2");
		return "resources/tickets/" + "lotto_icon_" + (isTwo ? "02.png" : "01.png");
	}

    //certificates
	private NotificationObserver questActivatedListener;
	private NotificationObserver gameUpdatedListener;

	/**
	 * True for any stored key, even one whose count is zero.
	 */
	public boolean hasCert(String type) {
        return certStore.dictionary().containsKey(type);
	}

	/**
	 * count is signed. Example: held 1, count -1 gives 0 >= 0, so the removal is allowed.
	 */
	public boolean canRemoveCert(String type, int count) {
        return certStore.valueForCounter(type) + count >= 0;
	}
	/**
	 * Adds the signed count only for described types when the result stays non-negative. A
	 * positive count, as addCert passes, always passes the check.
	 */
	public void removeCert(String type, int count) {
		if (isResource(type) && canRemoveCert(type, count)) {
			certStore.addValue(count, type);
		}
	}
    public Set<String> getCertNames() {
        return certStore.dictionary().keySet();
    }
    public Set<String> getRecipeNames() {
        return recipes.keySet();
    }
    public long getCertCount(String type) { return certStore.valueForCounter(type); }
	public String getCertIcon(String type) {
		return getResourceIcon(type);
	}

    /**
     * True only when the description's "type" is exactly "cert". An undescribed name or missing
     * type gives false.
     */
    public boolean isCertDesc(String type) {
        HashMap<String, Object> data = (HashMap<String, Object>) ((HashMap<String, Object>) (StaticInfo.resources().get("desc")) ).get(type);
        if (data == null) {
            return false;
        }

        String main = (String)data.get("type");
        if (main == null) {
            return false;
        }

        return main.equals("cert");
    }

    /**
     * Linear search of the price list by "name". With no match an empty map is returned. A match
     * returns its "resourcesTrader" value, which can be null.
     */
    public HashMap<String, Object> getResourceTrader(String type) {
		HashMap<String, Object> res = new HashMap<String, Object>();
		ArrayList<HashMap<String, Object>> resList = (ArrayList<HashMap<String, Object>>) (ArrayList) StaticInfo.resourcesPrice();

		for(HashMap<String, Object> resource : resList){
			if(resource.get("name").equals(type)){
				HashMap<String, Object> desc = (HashMap<String, Object>)resource.get("resourcesTrader");
				res = desc;
				break;
			}
		}
		return res;
	}

    //enchants
    public ArrayList<Object> getEnchantItems() {
        ArrayList<Object> result = new ArrayList<Object>();
        for (String name : getDescriptions().keySet()) {
            HashMap<String, Object> res = (HashMap<String, Object>)getDescriptions().get(name);
            if (res.containsKey("subtype")) {
                if (res.get("subtype").equals("enchant")) {
                    HashMap<String, Object> resource = new HashMap<String, Object>();
                    resource.put(name, res);
                    result.add(resource);
                }
            }
        }
        return result;
    }

    /**
     * Returns the config's own list when present, so changes to the result change the static data.
     */
    public ArrayList<Object> getCraftResources(String craft) {
        ArrayList<Object> result = new ArrayList<Object>();
        HashMap<String, Object> resource = getResourceDesc(craft);

        if (resource.containsKey("craft")) {
            HashMap<String, Object> craftInfo = (HashMap<String, Object>)resource.get("craft");
            if (craftInfo.containsKey("resources")) {
                result = (ArrayList<Object>)craftInfo.get("resources");
            }
        }
        return result;
    }

	/**
	 * Keeps only the craft entries whose "type" is "resource". An empty list comes back when the
	 * craft has no resources.
	 */
	public ArrayList<Object> getCraftResourceItems(String craft) {
		ArrayList<Object> result = new ArrayList<Object>();
		ArrayList<Object> dataResult = new ArrayList<Object>();
		HashMap<String, Object> resource = getResourceDesc(craft);

		if (resource.containsKey("craft")) {
			HashMap<String, Object> craftInfo = (HashMap<String, Object>)resource.get("craft");
			if (craftInfo.containsKey("resources")) {
				result = (ArrayList<Object>)craftInfo.get("resources");
			}
		}

		for(Object o : result){
			HashMap r = (HashMap)o;
			if(r.containsKey("type")){
				if(((String)r.get("type")).equals("resource")){
					dataResult.add(o);
				}
			}
		}

		return dataResult;
	}

    /**
     * When several entries share the subtype, the last one's count wins. No match gives 0.
     */
    public long getCraftSubtypeCount(String craft, String subtype) {
        ArrayList<Object> resources = getCraftResources(craft);
        long count = 0;
        for (int i = 0; i < resources.size(); i++) {
            HashMap<String, Object> r = (HashMap<String, Object>)resources.get(i);
            if (r.containsKey("subtype")) {
                if (((String)r.get("subtype")).equals(subtype)) {
                    if (r.containsKey("count")) {
                        count = AndroidHelpers.getLongValue(r.get("count"));
                    }
                }
            }
        }
        return count;
    }

    public int getEnchantLevel(String name) {
        return AndroidHelpers.getIntValue(getResourceDesc(name).get("enchantLevel"));
    }

    public int getRemovePrice(String name) {
        return AndroidHelpers.getIntValue(getResourceDesc(name).get("remove_price"));
    }

    /**
     * One step per 900 seconds, plus one: 0 or 899 seconds give 1, 900 gives 2, and 1800 gives 3.
     */
    public int getTimeSteps(String resource, int seconds) {
        return (seconds / 900) + 1;
    }

    /**
     * Excludes any entry that has a "hidden" key, whatever its value. isHidden, by contrast, reads
     * the value.
     */
    public ArrayList<String> getEnchantsOfLevel(int level){
        ArrayList<Object> all = getEnchantItems();
        ArrayList<String> result = new ArrayList<String>();
        for (HashMap<String, Object> map : (ArrayList<HashMap<String, Object>>)((ArrayList)all)) {
            String key = map.keySet().toArray()[0].toString();
            HashMap<String, Object> res = (HashMap<String, Object>)map.get(key);
            int resLevel = AndroidHelpers.getIntValue(res.get("enchantLevel"));
			boolean isHidden = res.containsKey("hidden");
            if (level == resLevel && !isHidden) {
                result.add(key);
            }
        }

        return result;
    }

    /**
     * Only enchants with a "craft" entry are considered, and locked ones only while unlocked. With
     * shouldContain, levels up to level are kept; inside an enchant building level 0 is left out
     * unless "ignoreFirstLevelLimitation" is set. Example: level 2 in a building keeps levels 1
     * and 2. Without shouldContain, only exactly level is kept.
     */
    public ArrayList<Object> getCraftsForLevel(int level, boolean shouldContain, boolean isEnchantBuilding){
        ArrayList<Object> result = new ArrayList<Object>();
        ArrayList<Object> enchants = (ArrayList<Object>)getEnchantItems().clone();

        for (Object o : new ArrayList<Object>(enchants)) {
            HashMap<String, Object> map = (HashMap<String, Object>)o;
            String key = (String)map.keySet().toArray()[0];
            HashMap<String, Object> res = (HashMap<String, Object>)map.get(key);

            if (res.containsKey("craft")) {

            	if (res.containsKey("locked")) {
                    boolean has = isItemUnlocked(key);
                    if(!has)
                        continue;
                    else{
						// The badge time is "timeEnd" when present, otherwise "timeStart". The
						// badge shows while the GameCounters counter is below 1 or within 2 * 24 *
						// 60 * 60 = 172800 seconds of that time. Each badged pass raises the
						// counter, and the flag is written into the shared description map.
						long timeStart = AndroidHelpers.getLongValue(getUnlockedItem(key).get("timeStart"));
						long currTime = System.currentTimeMillis() / 1000;
						if(getUnlockedItem(key).containsKey("timeEnd"))
							timeStart = AndroidHelpers.getLongValue(getUnlockedItem(key).get("timeEnd"));

						if(timeStart > 0) {
							if(GameCounters.instance().valueForCounter("newCraftsShowedAfterMaking") < 1 || currTime < timeStart + 2 * 24*60*60) {
								GameCounters.instance().addValue(1, "newCraftsShowedAfterMaking");
								res.put("needBadgeNew", true);
							} else {
								if(res.containsKey("needBadgeNew")) {
									res.remove("needBadgeNew");
								}
							}
						}

					}

                }

                int resLevel = AndroidHelpers.getIntValue(res.get("enchantLevel"));
				boolean isToShow = AndroidHelpers.getBooleanValue(res.get("ignoreFirstLevelLimitation"));

                if (shouldContain){
                    if (resLevel <= level){
						if(isToShow) {
							result.add(o);
							continue;
						}
                    	if(isEnchantBuilding){
                        	if(resLevel > 0)
								result.add(o);
						}
                        else
							result.add(o);
                    }
                }
                else {
                    if(resLevel == level){
                        result.add(o);
					}
                }
            }
        }

        ArrayList<Object> needSort = result;
        getEnchantItems();
        // Badged entries sort first. The rest sort by level, with level 0 treated as 1, then by
        // "order".
        Collections.sort(needSort, new Comparator<Object>() {
            @Override
            public int compare(Object s1, Object s2) {
                String key1 = (String)((HashMap<String, Object>)s1).keySet().toArray()[0];
                String key2 = (String)((HashMap<String, Object>)s2).keySet().toArray()[0];

                int level1 = AndroidHelpers.getIntValue(((HashMap<String, Object>)(((HashMap<String, Object>) s1).get(key1))).get("enchantLevel"));
                int level2 = AndroidHelpers.getIntValue(((HashMap<String, Object>)(((HashMap<String, Object>) s2).get(key2))).get("enchantLevel"));

                if (level1 == 0) {
                    level1++;
                }
                if (level2 == 0) {
                    level2++;
                }

				int result;
				if(((HashMap<String, Object>)(((HashMap<String, Object>) s1).get(key1))).containsKey("needBadgeNew"))
                    result = -1;
				else if(((HashMap<String, Object>)(((HashMap<String, Object>) s2).get(key2))).containsKey("needBadgeNew"))
					result = 1;
				else {
					String s1Sort = key1.substring(0, key1.length()-2);
					String s2sort = key2.substring(0, key2.length()-2);

					if (level1 != level2) {
						result = level1 - level2;
					} else {
						int i1 = AndroidHelpers.getIntValue(((HashMap<String, Object>) (((HashMap<String, Object>) s1).get(key1))).get("order"));
						int i2 = AndroidHelpers.getIntValue(((HashMap<String, Object>) (((HashMap<String, Object>) s2).get(key2))).get("order"));
						result = i1 - i2;
					}
				}
				return result;
            }
        });

        // Tests each outer map's key set, which holds only the resource name. An entry is
        // therefore dropped only when its name is one of the four repair-cost keys.
        for (Object obj : (ArrayList<Object>)result.clone()) {
            Set<String> keySet = ((HashMap<String, Object>)obj).keySet();
            if (hasRepairCost(keySet)) {
                result.remove(obj);
            }
        }
        return result;
    }

    private boolean hasRepairCost(Set<String> keySet) {
        return keySet.contains("enchant_repair_cost_0") || keySet.contains("enchant_repair_cost_1") || keySet.contains("enchant_repair_cost_2") || keySet.contains("enchant_repair_cost_3");
    }

	/**
	 * Returns null when the description has no "event".
	 */
	public String getEventName(String rItem) {
		HashMap<String, Object> res = (HashMap<String, Object>)getDescriptions().get(rItem);
		String resStr = null;
		if(res.containsKey("event")){
			resStr = res.get("event").toString();
		}
		return resStr;
	}

	public boolean isInSpecialList(String item){
		boolean res = false;
		ArrayList<String> list = (ArrayList<String>) (ArrayList) StaticInfo.resourcesShopOnly();
		for(String s : list){
			if(s.equals(item)){
				res = true;
				break;
			}
		}
		return res;
	}

	/**
	 * Gives -1 when the description has no "order".
	 */
	public int getOrder(String item){
		HashMap<String, Object> res = (HashMap<String, Object>)getDescriptions().get(item);
		int out = -1;
		if(res.containsKey("order")){
			out = AndroidHelpers.getIntValue(res.get("order"));
		}
		return out;
	}

    /**
     * Only a recipe already in the map can be unlocked. Each of its items is unlocked with the
     * same timeEnd, and the recipe is marked unlocked. Any other name is only logged.
     */
    public void unlockRecipe(String recipeName, long timeEnd) {
        if (recipes.containsKey(recipeName)) {
            HashMap<String, Object> recipe = recipes.get(recipeName);
            ArrayList<String> items = getRecipeItems(recipeName);
            for (String item : items) {
                addUnlockedItem(item, timeEnd);
            }
            recipe.put("unlocked", true);
        } else {
            Log.e("ResourceManger", "no such recipe to learn");
        }
    }

	/**
	 * A timeEnd of 0 or less stores no end, so the unlock is permanent. Unlocking again replaces
	 * the entry and resets timeStart to now, in epoch seconds.
	 */
	public void addUnlockedItem(String name, long timeEnd) {
		long currTime = System.currentTimeMillis() / 1000;
		HashMap<String, Object> m = new HashMap<String, Object>();
		m.put("timeStart", currTime);
		if(timeEnd > 0)
			m.put("timeEnd", timeEnd);
		m.put("count", 1);
		unlockedItems.put(name, m);
	}

	public void removeUnlockedItem(String name) {
		unlockedItems.remove(name);
	}

	/**
	 * A timed unlock expires once the current epoch second reaches timeEnd. The entry stays in the
	 * map and just reads as locked.
	 */
	public boolean isItemUnlocked(String name) {
        if (unlockedItems.containsKey(name)) {
			HashMap<String, Object> item = unlockedItems.get(name);
			if (item.containsKey("timeEnd")) {
				long timeEnd = AndroidHelpers.getLongValue(item.get("timeEnd"));
				long currentTime = System.currentTimeMillis() / 1000;
				if (currentTime < timeEnd) {
					return true;
				} else {
					return false;
				}
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	public HashMap<String, Object> getUnlockedItem(String name){
		return unlockedItems.get(name);
	}

    public boolean isRecipeUnlocked(String recipe) {
        if (recipes.containsKey(recipe)) {
            HashMap<String, Object> rec = recipes.get(recipe);
            if (rec.containsKey("unlocked")) {
                return (Boolean)rec.get("unlocked");
            }
        }
        return false;
    }

    public long getRecipeCount(String recipe) {
        if (recipes.containsKey(recipe)) {
            HashMap<String, Object> rec = recipes.get(recipe);
            if (rec.containsKey("count")) {
                return AndroidHelpers.getLongValue(rec.get("count"));
            }
        }
        return 0;
    }

	/**
	 * count is signed, and an unknown recipe counts as zero held. Example: held 2 with count -3
	 * gives -1, so false.
	 */
	public boolean canAffordRecipe(String recipe, long count) {
        return recipes.containsKey(recipe) ? AndroidHelpers.getLongValue(recipes.get(recipe).get("count")) + count >= 0 : count >= 0;
	}
	public void removeRecipeCount(String recipe, long count) {
		addRecipeCount(recipe, -count);
	}

    /**
     * A new entry starts locked with count as given, even if count is negative.
     */
    public void addRecipeCount(String recipe, long count) {
        if (recipes.containsKey(recipe)) {
            HashMap<String, Object> rec = recipes.get(recipe);
            long c = AndroidHelpers.getLongValue(rec.get("count"));
            rec.put("count", c + count);
        } else {
            HashMap<String, Object> rec = new HashMap<String, Object>();
            rec.put("count", count);
            rec.put("unlocked", false);
            recipes.put(recipe, rec);
        }
    }

    /**
     * Ignores recipes that have no entry yet.
     */
    public void setRecipeCount(String recipe, long count) {
        if (recipes.containsKey(recipe)) {
            HashMap<String, Object> rec = recipes.get(recipe);
            rec.put("count", count);
        }
    }

    /**
     * An undescribed name gives an empty list. Otherwise the config's "items" value is returned as
     * it stands.
     */
    public ArrayList<String> getRecipeItems(String recipe) {
        ArrayList<String> list = new ArrayList<String>();
        if (isResource(recipe)) {
            HashMap<String, Object> res = (HashMap<String, Object>) getDescriptions().get(recipe);
            if (res != null) {
                list = (ArrayList<String>) res.get("items");
            }
        }
        return list;
    }

    /**
     * Clears unlocked items as well, so reset and resetRecipes relock every crafted item.
     */
    public void clearRecipes() {
        recipes.clear();
        unlockedItems.clear();
    }

	public int getExpeditionRepeatCount(String rollType) {
		HashMap<String, Object> resourcesDesc = getResourceDesc(rollType);
		int res = 0;
		if (resourcesDesc != null && resourcesDesc.containsKey("expeditionRepeatCount")) {
			res = AndroidHelpers.getIntValue(resourcesDesc.get("expeditionRepeatCount"));
		}
		return res;
	}

	/**
	 * Applies the roll-energy buff: amount * (1 + mult / 100), truncated, then plus add. Example:
	 * amount 100, mult 25, add 5 gives 125 + 5 = 130. An undescribed roll gives 0.
	 */
	public int getRollEnergy(String rollType) {
		final String mult = "mult";
		final String add = "add";
		HashMap<String, Object> resourcesDesc = getResourceDesc(rollType);
		int res = 0;
		if (resourcesDesc != null && resourcesDesc.containsKey("amount")) {
			final int amount = AndroidHelpers.getIntValue(resourcesDesc.get("amount"));
			final int buffAdd = ServiceLocator.getBonuses().valueForBuffParam("global_increase_roll_energy_amount_buff", add);
			final float buffMult = ServiceLocator.getBonuses().valueForBuffParam("global_increase_roll_energy_amount_buff", mult) / 100f;
			res = (int) (amount * (1f + buffMult)) + buffAdd;
		}


		return res;
	}

	/**
	 * Weapons show "min - max" when both bounds are set, otherwise the single "damage". Example:
	 * min 3, max 7 gives "3 - 7". Other items give "".
	 */
	public String getWeaponDamageText(String resource) {
		if (!isWeapon(resource)) return "";
		HashMap<String, Object> all = getDescriptions();
		if(all.containsKey(resource)){
			HashMap<String, Object> resourceInfo = (HashMap<String, Object>) all.get(resource);
			if (resourceInfo.containsKey("subtype") && ((String)resourceInfo.get("subtype")).equals("weapon")){
				if (resourceInfo.containsKey("min_damage") && resourceInfo.containsKey("max_damage")) {
					int minValue = AndroidHelpers.getIntValue(resourceInfo.get("min_damage"));
					int maxValue = AndroidHelpers.getIntValue(resourceInfo.get("max_damage"));
					return String.format("%1$s - %2$s", minValue, maxValue);
				} else if (resourceInfo.containsKey("damage")) {
					return String.valueOf(resourceInfo.get("damage"));
				}
			}
		}

		return "";
	}

	public Boolean isWeapon(String resource) {
		HashMap<String, Object> all = getDescriptions();
		if(all.containsKey(resource)) {
			HashMap<String, Object> resourceInfo = (HashMap<String, Object>) all.get(resource);
			if (resourceInfo.containsKey("subtype") && ((String)resourceInfo.get("subtype")).equals("weapon")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only weapons can be PvP weapons, and "is_pvp" must be set true.
	 */
	public Boolean isPvpWeapon(String resource) {
		HashMap<String, Object> all = getDescriptions();
		if(all.containsKey(resource)) {
			HashMap<String, Object> resourceInfo = (HashMap<String, Object>) all.get(resource);
			if (resourceInfo.containsKey("subtype") && ((String)resourceInfo.get("subtype")).equals("weapon")) {
				return resourceInfo.containsKey("is_pvp") && AndroidHelpers.getBooleanValue(resourceInfo.get("is_pvp"));
			}
		}
		return false;
	}

	public Boolean hasWeaponType(String resource){
		HashMap<String, Object> all = getDescriptions();
		return all.containsKey(resource) && ((HashMap) all.get(resource)).containsKey("weapon_type") ? true : false;
	}

	/**
	 * Gives "default" when the name or its "weapon_type" is missing.
	 */
	public String getWeaponType(String resource){
		HashMap<String, Object> all = getDescriptions();
		if (all.containsKey(resource)) {
			HashMap resourceInfo = (HashMap) all.get(resource);
			if (resourceInfo.containsKey("weapon_type"))
				return String.valueOf(resourceInfo.get("weapon_type"));
		}
		return "default";
	}

	public HashMap<String, String> getWeaponValues(String resource){
		HashMap<String, Object> all = getDescriptions();
		if (all.containsKey(resource)) {
			HashMap<String, Object> resourceInfo = (HashMap<String, Object>) all.get(resource);
			if (resourceInfo.containsKey("weapon_values"))
				return (HashMap<String, String>) resourceInfo.get("weapon_values");
		}
		return null;
	}

	/**
	 * Returns null, not 0, when no cooldown is configured.
	 */
	public Integer getCooldown(String resource){
		HashMap<String, Object> all = getDescriptions();
		if (all.containsKey(resource)) {
			HashMap resourceInfo = (HashMap) all.get(resource);
			if (resourceInfo.containsKey("cooldown"))
				return AndroidHelpers.getIntValue(resourceInfo.get("cooldown"));
		}
		return null;
	}

	public Boolean isEnchant(String resource) {
		HashMap<String, Object> all = getDescriptions();
		if(all.containsKey(resource)) {
			HashMap<String, Object> resourceInfo = (HashMap<String, Object>) all.get(resource);
			if (resourceInfo.containsKey("subtype") && ((String)resourceInfo.get("subtype")).equals("enchant")) {
				return true;
			}
		}
		return false;
	}

	public Boolean isFabric(String resource) {
		HashMap<String, Object> all = getDescriptions();
		if(all.containsKey(resource)) {
			HashMap<String, Object> resourceInfo = (HashMap<String, Object>) all.get(resource);
			if (resourceInfo.containsKey("subtype") && ((String)resourceInfo.get("subtype")).equals("fabric")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only a literal true under "infinite" counts. addResource uses this to hold the count at 1.
	 */
	public Boolean isInfinite(String resource) {
		HashMap<String, Object> all = getDescriptions();
		if(all.containsKey(resource)) {
			HashMap<String, Object> resourceInfo = (HashMap<String, Object>) all.get(resource);
			if (resourceInfo.containsKey("infinite") && (Boolean)resourceInfo.get("infinite")) {
				return true;
			}
		}
		return false;
	}

	public ArrayList<String> getPossibleAwards(String res){
		HashMap<String, Object> dict = getDescription(res);
		ArrayList<String> result = new ArrayList<String>();
		if(dict != null && dict.containsKey("possible_award")){
			result = (ArrayList<String>)dict.get("possible_award");
		}
		return result;
	}

	public String getBuff(String name){
		HashMap<String, Object> dict = getDescription(name);
		String res = "";
		if(dict != null && dict.containsKey("buff"))
			res = (String)dict.get("buff");
		return res;
	}

	/**
	 * Building names are looked up as string ids directly, and resources through the "resource_"
	 * key. Any other type gives "".
	 */
	public String getResourceTypeName(String name){
		String type = ServiceLocator.getProfileState().determineResourceType(name);
		String res = "";
		if(type.equals("building")){
			res = Game.getStringById(name);
		} else if(type.equals("resources")){
			res = Game.getStringById(getResourceKey(name));
		}
		return res;
	}

	public int getCompetitionPoints(String resource) {
		return AndroidHelpers.getIntValue(getResourceDesc(resource).get("event_competition_points"));
	}

	/**
	 * Zeroes each named resource through addResource. Infinite resources keep their single unit,
	 * because negative adds are ignored for them.
	 */
	public void removeAllResources(ArrayList<String> uncollectedBonuses) {
		for (String name : uncollectedBonuses) {
			addResource(name, -getResourceCount(name));
		}
	}

	public HashMap<String, Object> getMiniGameBonus(String bonusName) {
		HashMap<String, Object> res = new HashMap<String, Object>();
		HashMap<String, Object> bonusResource = getResourceDesc(bonusName);
		if(bonusResource != null && bonusResource.containsKey("miniGameBonus")){
			res = (HashMap<String, Object>)bonusResource.get("miniGameBonus");
		}
		return res;
	}

	public ArrayList<HashMap<String, Object>> getMinigameBoosters(String name) {
		ArrayList<HashMap<String, Object>> res = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> bonusResource = getResourceDesc(name);
		if(bonusResource != null && bonusResource.containsKey("minigameBooster")) {
			res = (ArrayList<HashMap<String, Object>>) bonusResource.get("minigameBooster");
		}
		return res;
	}

	/**
	 * getBooleanValue receives the result of containsKey, so any "html_desc" key makes this true,
	 * whatever its value.
	 */
	public boolean hasHtmlDesc(String rName) {
		HashMap<String, Object> bonusResource = getResourceDesc(rName);
		return bonusResource != null && bonusResource.containsKey("html_desc") ? AndroidHelpers.getBooleanValue(bonusResource.containsKey("html_desc")): false;
	}

	/**
	 * Example: res 4 gives 900000 / 4 = 225000. A res of 0 gives the full 900000.
	 */
	public int getRollDuration(int res){
		return res != 0 ? (100*9*100*100)/res : 100*9*100*100;
	}

    public int getRollDurationShort(int rollLevel){
        return rollLevel != 0 ? 9*100/rollLevel : 9*100;
    }

	/**
	 * Takes the smaller of the level time and the best attack time, skipping attacks of 0 or less.
	 * Example: level 3 gives 300, attacks [2, 5] give 450 and 180, so the result is 180.
	 */
	public int getRollTimeFor(int level, ArrayList<Integer> attacks){
		int resLevel = level > 0 ? (100*9)/level : 100*9;
		int attackBonus = 100*9;
		for(int i : attacks){
			if(i > 0){
				int newBonus = (100*9)/i;
				if(newBonus < attackBonus){
					attackBonus = newBonus;
				}
			}
		}

		return Math.min(resLevel, attackBonus);
	}

	/**
	 * The level time uses the 900000 scale, while each attack time still uses 900 / i. Example:
	 * level 3 gives 300000, and attacks [2] give 450, so the result is 450.
	 */
	public int getRollTimeForLong(int level, ArrayList<Integer> attacks){
		int resLevel = level > 0 ? (100*9*100*100)/level : 100*9*100*100;
		int attackBonus = 100*9*100*100;
		for(int i : attacks){
			if(i > 0){
				int newBonus = (100*9)/i;
				if(newBonus < attackBonus){
					attackBonus = newBonus;
				}
			}
		}

		return Math.min(resLevel, attackBonus);
	}

	/**
	 * Matches names that contain "roll" and split into exactly three parts on "_", comparing the
	 * third part with level. Example: a_roll_3 matches level 3. A third part that is not a number
	 * parses as 0 and so matches level 0.
	 */
	public ArrayList<String> getRollNames(int level) {
		ArrayList<String> names = new ArrayList<String>();
		Set<String> allNames =  getDescriptions().keySet();
		for(String name : allNames){
			if(name.contains("roll")) {
				String[] splitedName = name.split("_");
				if(splitedName.length == 3) {
					int i = 0;
					try {
						i = java.lang.Integer.parseInt(splitedName[2]);
					} catch (Exception ignore) {
					}

					if (i == level) {
						names.add(name);
					}
				}
			}
		}
		return names;
	}

	/**
	 * The methods from here down are aliases that delegate to the methods above.
	 */
	public long resourceCount(String type) { return getResourceCount(type); }
	public boolean checkResource(String type) { return isResource(type); }
	public Set<String> getResNames() { return getResourceNames(); }
	public HashMap<String, Object> resourceDict(String type) { return getResourceDesc(type); }
	public HashMap<String, Object> getResourceInfo(String type) { return getResourceDesc(type); }
	public String resourceNameId(String type) { return getResourceKey(type); }
	public String resourceName(String type) { return getResourceTitle(type); }
	/**
	 * Returns the "res_<type>_desc" text, not the "resource_<type>_description" text that
	 * getResourceDescription reads.
	 */
	public String resourceDesc(String type) { return getResourceName(type); }
	public String resourceType(String type) { return getType(type); }
	public String resourceSubType(String type) { return getSubtype(type); }
	public String resourceGroup(String type) { return getGroup(type); }
	public String resourceIcon(String type) { return getResourceIcon(type); }
	public String resourceIconLarge(String type) { return getLargeIconPath(type); }
	public String resourceIconDiscount(String type) { return getDiscountIconPath(type); }
	public String resourceCondIcon(String type) { return getCondIconPath(type); }
	public HashMap<String, Object> resourceCustomData(String type) { return getCustomData(type); }
	public boolean isResourceHidden(String type) { return isHidden(type); }
	public int maxCount(String type) { return getMaxCount(type); }
	public int totalMaxCount(String type) { return getTotalMaxCount(type); }
	public long getTotalEnchCount(String type) { return getTotalCount(type); }
	public String getMaxCountSpecialDescription(String type) { return getMaxCountAlert(type); }
	public boolean isHtmlDesc(String type) { return hasHtmlDesc(type); }
	public boolean resourceInShop(String type) { return isInSpecialList(type); }
	public int getWarehouseOrder(String type) { return getOrder(type); }
	public String getResourceEvent(String type) { return getEventName(type); }
	public String getResourceStringName(String type) { return getResourceTypeName(type); }

	/**
	 * Keys of the "resource_<name>_description" text that getResourceDescription reads.
	 */
	public boolean resourceHasDescription(String type) {
		return AndroidHelpers.isStringResourceExists(CCDirector.sharedDirector().getActivity(), getResourceKey(type) + "_description");
	}

	/**
	 * count is signed: a cost is passed negative, so the held amount must cover it.
	 */
	public boolean canApplyResource(String type, int count) {
		return getResourceCount(type) + count >= 0;
	}

	public boolean canApplyResource(String type, Integer count) {
		return canApplyResource(type, count.intValue());
	}

	public void applyResource(String type, long count) { addResource(type, count); }
	public void applyResource(String type, int count) { addResource(type, (long)count); }

	/**
	 * Reward drops that are not resources (money, experience) always exist; resource drops must be
	 * described.
	 */
	public boolean itemExist(String type, String name) {
		if (type != null && type.contains("resource")) {
			return isResource(name);
		}
		return true;
	}

	public String getRandomResource(String group) { return getCraftText(group); }
	public ArrayList<String> getRandomResources(String group) { return getCraftList(group); }
	public int getResourceAmount(String group, String name) { return getAmount(group, name); }

	/**
	 * Whole units affordable with money2. Example: 25 money2 at price 10 gives 2. A price of 0 or
	 * less gives 0.
	 */
	public int getMaxResourceCountDueThePrice(int price) {
		return price > 0 ? (int)(ServiceLocator.getProfileState().getMoney2() / price) : 0;
	}

	public int getMaxResourceCountDueThePriceMoney1(int price) {
		return price > 0 ? (int)(ServiceLocator.getProfileState().getMoney1() / price) : 0;
	}

	// The extra resource costs come without their names, so only the money limits the count.
	public int getMaxResourceCountDueThePrice(long price, ArrayList<Integer> resourceCounts) {
		return getMaxResourceCountDueThePrice((int)price);
	}

	public int getMaxResourceCountDueThePriceMoney1(long price, ArrayList<Integer> resourceCounts) {
		return getMaxResourceCountDueThePriceMoney1((int)price);
	}

	//certificates, recipes and tickets
	public void addCert(String type, int count) { removeCert(type, count); }
	public long certCount(String type) { return getCertCount(type); }
	public boolean isCert(String type) { return isCertDesc(type); }
	public String certIcon(String type) { return getCertIcon(type); }
	public ArrayList<String> allCerts() { return new ArrayList<String>(getCertNames()); }
	public void addRecipe(String recipe, int count) { addRecipeCount(recipe, count); }
	public ArrayList<String> allRecipes() { return new ArrayList<String>(getRecipeNames()); }
	public boolean canApplyRecipe(String recipe, int count) { return canAffordRecipe(recipe, count); }
	/**
	 * Subtracts count from the recipe, which may go below zero; callers check canApplyRecipe
	 * first.
	 */
	public void applyRecipe(String recipe, int count) { removeRecipeCount(recipe, count); }
	public ArrayList<String> getTickets() { return new ArrayList<String>(getTicketKeys()); }
	public String ticketIcon(String uid) { return getLottoIconPath(uid); }

	public boolean resourceHasBonuses(String type) { return hasBonuses(type); }
	public ArrayList resourceBonus(String type) { return getBonuses(type); }

	public boolean resourceIsAddictive(String type) {
		HashMap<String, Object> desc = getResourceDesc(type);
		return desc != null && AndroidHelpers.getBooleanValue(desc.get("addictive"));
	}
	public void applyResourceBonuses(String type) { applyBonuses(type); }
	public void startConfetti() { startBirthdayCake(); }

	//enchants
	public ArrayList<Object> getEnchants() { return getEnchantItems(); }
	public long getEnchantResourceCount(String craft, String subtype) { return getCraftSubtypeCount(craft, subtype); }
	public ArrayList<Object> getEnchantRealResources(String craft) { return getCraftResourceItems(craft); }
	public ArrayList<Object> getEnchantsByLevel(int level, boolean shouldContain, boolean isEnchantBuilding) { return getCraftsForLevel(level, shouldContain, isEnchantBuilding); }
	public ArrayList<String> getEnchantsByLevel(int level) { return getEnchantsOfLevel(level); }
	public int getEnchantRemovePrice(String name) { return getRemovePrice(name); }
	/**
	 * Returns the number of 900-second steps as the completion price.
	 */
	public int getEnchantCompletePrice(String name, int seconds) { return getTimeSteps(name, seconds); }
	public String resourceEnchantDesc(String type) { return getEnchantDescription(type); }
	public String resourcesEnchantHint(String type) { return getEnchantHintText(type); }
	public String resourceEnchantSingleTypeHint(String type) { return getSingleTypeHint(type); }
	public String resourceEnchantSameEffect(String type) { return getSameEffectAlert(type); }
	public String resourceEnchantInfoText(String type) { return getEnchantInfoText(type); }
	public String resourcesEnchantRemoveText(String type) { return getRemoveEnchantText(type); }
	public int getRollEnergyAmount(String type) { return getRollEnergy(type); }
	public int getRollExpeditionRepeatCount(String type) { return getExpeditionRepeatCount(type); }

	//weapons
	public boolean isPvPWeapon(String type) { return isPvpWeapon(type); }
	public boolean containsWeaponType(String type) { return hasWeaponType(type); }
	public String getWeaponDamage(String type) { return getWeaponDamageText(type); }
	public String getWeaponSpecialDamageDescription(String type) { return getDamageSpecialDescription(type); }

	//mini games
	public ArrayList<HashMap<String, Object>> miniGameBooster(String name) { return getMinigameBoosters(name); }
	public HashMap<String, Object> miniGameBonus(String name) { return getMiniGameBonus(name); }

	public boolean isFabricResource(String type) { return isFabric(type); }
	public int resourceCategory(String type) { return getCategory(type); }
	public void resetResourceCount(String type) { clearResource(type); }
	public ArrayList<String> getResourcesPossibleAward(String type) { return getPossibleAwards(type); }
	public int getResourcesEventCompetitionPoints(String type) { return getCompetitionPoints(type); }
	public HashMap<String, Object> getTraderPrice(String type) { return getResourceTrader(type); }
	public ArrayList<String> scrollListForLevel(int level) { return getRollNames(level); }
	public void showCertAlert(String certType) { showCertificateWindow(certType); }
	public void resetRecipes() { clearRecipes(); }
	public ArrayList<String> getRecipeUnlockItems(String recipe) { return getRecipeItems(recipe); }
	public void unlockItem(String name, long timeEnd) { addUnlockedItem(name, timeEnd); }
	public void lockItem(String name) { removeUnlockedItem(name); }
	public Integer getWeaponCooldown(String type) { return getCooldown(type); }
	public String getBuffForBuffCert(String type) { return getBuff(type); }
	public HashMap<String, Object> getBuffs(String buffName) { return BuffsManager.getInfoForBuff(buffName); }
	public HashMap<String, Object> getBuffsNameForParam(String param) { return BuffsManager.getBuffsConfigByType(param); }

	/**
	 * Entries are resource names, or maps that carry the name under "name".
	 */
	public void removeResourcesFromWarehouse(ArrayList resources) {
		ArrayList<String> names = new ArrayList<String>();
		for (Object resource : resources) {
			names.add(resource instanceof HashMap ? (String)((HashMap)resource).get("name") : (String)resource);
		}
		removeAllResources(names);
	}

	public int getClanCertValue(String certId) {
		return AndroidHelpers.getIntValue(getResourceDesc(certId).get("amount"));
	}

	public boolean getEnchantReverseRemove(String name) {
		HashMap<String, Object> desc = getResourceDesc(name);
		return desc != null && AndroidHelpers.getBooleanValue(desc.get("reverse_remove"));
	}

	public HashMap<String, Object> save() { return saveState(); }
	public void load(HashMap<String, Object> data) { restoreState(data); }
}
