/*
 * Holds one timed game event: its id, type, end time, status and icon. Type-specific behaviour
 * goes to an EventHandler that createHandler picks from the type string. An event is built either
 * by init from separate values or by updateFromMap from a map that toMap writes. Both paths may
 * set status 3 and call loadImage, which downloads the icon, optionally checks its MD5 hash, saves
 * it as a private file and moves the status to 5 for manual activation or to 0 otherwise. timeEnd
 * is an absolute time in seconds, except while manualActivate is set, when activate still has to
 * turn that duration into an end time. checkEnded moves a status-0 event to 2 or 4 once its time
 * has passed, and setStatus forwards every status except 3 to the handler.
 */
package com.garsanex.android.island.events;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.common.GameTimer;
import com.garsanex.android.common.Md5Util;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.common.notify.NotificationHelper;
import com.garsanex.android.island.IslandGameController;
import com.garsanex.android.island.R;
import com.garsanex.android.island.services.GameController;
import com.garsanex.android.island.services.ServiceLocator;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class GameEvent {
    private EventHandler handler;
    private String type;
    private int eventId;
    /**
     * End time in seconds since the epoch, or 0 for no end. While manualActivate is set it holds
     * the run duration instead.
     */
    private long timeEnd;
    /**
     * Set from System.currentTimeMillis, so it is in milliseconds, unlike timeEnd.
     */
    private long activationTime;
    private boolean active;
    private int lifeCounter;
    /**
     * Status code. 3 waits for the icon download, 5 follows manual activation, 0 is the only value
     * checkEnded examines, 2 is set when time runs out, and 4 is set for expired competition
     * types.
     */
    private int status;
    private HashMap<String, Object> options;
    private String icon;
    private boolean displayable;
    private String subtype;
    private boolean isNew;
    /**
     * Remaining run time in seconds, used by adjustTimeLeft and checkEnded to cap timeEnd.
     */
    private long runTimeLeft;
    /**
     * When true, the event has not been activated yet and timeEnd is a duration; activate clears
     * it.
     */
    private boolean manualActivate;
    private String iconUrl;
    /**
     * Prefix joined with relative icon paths to form download URLs.
     */
    private static String imageBaseUrl = "http://cdn.example/images/";
    /**
     * Expected MD5 text of the downloaded icon, set only from init's itemExtra.
     */
    private String hash;

    /**
     * An id of -1 stops createHandler from building a handler until init or updateFromMap supplies
     * an id.
     */
    public GameEvent() {
        eventId = -1;
        active = true;
        isNew = true;
    }

    public GameEvent(int id) {
        eventId = id;
        active = true;
        isNew = true;
    }

    /**
     * Restores the event from a map written by toMap, then re-creates the handler and works out
     * the status again. Integer, Number and Boolean fields keep their current value when their key
     * is absent. type, mSubtype, options, icon and mIconUrl are overwritten, even with null.
     */
    public void updateFromMap(HashMap<String, Object> map) {
        Integer iObj = (Integer)map.get("eventId");
        if (iObj != null) {
            eventId = iObj;
        }
        iObj = (Integer)map.get("lifeCounter");
        if (iObj != null) {
            lifeCounter = iObj;
        }

        type = (String) map.get("type");
        subtype = (String) map.get("mSubtype");
        Number tObj = (Number)map.get("timeEnd");
        if (tObj != null) {
            timeEnd = tObj.longValue();
        }

        manualActivate = CommonUtils.toBoolean(map.get("manualActivate"));

        // A manually activated event stores a duration in timeEnd, so only absolute end times are
        // clamped against the stored runTimeLeft.
        if (timeEnd != 0 && manualActivate == false) {
            adjustTimeLeft(map);
        }

        tObj = (Number)map.get("activationTime");
        if (tObj != null) {
            activationTime = tObj.longValue();
        }

        Boolean dObj = (Boolean)map.get("displayable");
        if (dObj != null) {
            displayable = dObj;
        }
        dObj = (Boolean)map.get("isNew");
        if (dObj != null) {
            isNew = dObj;
        }

        options = (HashMap) map.get("options");
        icon = (String) map.get("icon");
        iconUrl = (String) map.get("mIconUrl");

        // The handler must exist before the status block, because getIcon and the default-icon
        // branch below fall back to its ignoreEvent() string. A null type or a negative id leaves
        // it null.
        handler = createHandler(type, eventId, options);

        // Nothing after this runs when the map has no status, so no download starts and setStatus
        // is not called.
        iObj = (Integer)map.get("status");
        if (iObj != null) {
            status = iObj;

            if (icon == null) {
                icon = getIcon();
            }
            // A custom icon on a non-tutorial event with status 0 or 5 and no stored URL gets a
            // download URL built from imageBaseUrl, and the event is parked at status 3.
            if (icon != null && !icon.equals("events/event_default.png") && (iObj == 0 || iObj == 5) && !type.equals("tutorial")) {
                if (iconUrl == null) {
                    iconUrl = imageBaseUrl + icon;
                    status = 3;
                }
            }
            // When only the default icon resolved, the download path becomes the handler's
            // ignoreEvent() string, or the type plus ".png" when there is no handler, replacing
            // any stored URL. For example, a type "foo" with no handler gives imageBaseUrl +
            // "foo.png".
            if (icon != null && icon.equals("events/event_default.png") && (iObj == 0 || iObj == 5)) {
                if (handler != null)
                    iconUrl = imageBaseUrl + handler.ignoreEvent();
                else
                    iconUrl = imageBaseUrl + type + ".png";
                status = 3;
            }

            // checkEnded only acts on status 0. When it reports the event as ended it has already
            // set status 2, so this call is skipped; otherwise the current status is forwarded,
            // which also reaches the handler.
            if (!checkEnded()) {
                setStatus(status);
            }

            // The loadImage callbacks later move status 3 to 5 or 0, once the image is saved or
            // given up on.
            if (status == 3) {
                loadImage();
            }
        }
    }

    /**
     * Caps the remaining time with the map's runTimeLeft. Example: timeEnd is now+7200 and
     * runTimeLeft is 3600, so runTimeLeft stays 3600 and timeEnd is pulled in to now+3600. With
     * runTimeLeft 9000 or absent, runTimeLeft becomes 7200 and timeEnd is kept. An end already in
     * the past changes nothing.
     */
    protected void adjustTimeLeft(HashMap<String, Object> map) {
        long timeNow = System.currentTimeMillis() / 1000;
        long timeLeft = timeEnd - timeNow;
        if (timeLeft > 0) {
            Number maxRunningTime = (Number) map.get("runTimeLeft");
            if (maxRunningTime != null && timeLeft > maxRunningTime.longValue()) {
                runTimeLeft = maxRunningTime.longValue();
                timeEnd = timeNow + runTimeLeft;
            } else {
                runTimeLeft = timeLeft;
            }
        }
    }

    /**
     * Turns the stored duration into an absolute end time in seconds. Example: timeEnd 3600 and
     * activation at 5,000,000 ms give runTimeLeft 3600 and timeEnd 8600. Clearing manualActivate
     * makes later calls do nothing.
     */
    public void activate() {
        if (manualActivate) {
            activationTime = System.currentTimeMillis();
            runTimeLeft = timeEnd;
            timeEnd += activationTime / 1000;
            manualActivate = false;
        }
    }

    /**
     * Writes the keys that updateFromMap reads, so the map can restore the event later. options,
     * icon and mIconUrl are left out when null, and hash is not among the keys.
     */
    public HashMap<String, Object> toMap() {
        HashMap<String,Object> result = new HashMap<String, Object>();

        result.put("eventId", new Integer(eventId));
        result.put("type", type);
        result.put("mSubtype", subtype);
        result.put("timeEnd", new Long(timeEnd));
        result.put("activationTime", new Long(activationTime));
        result.put("lifeCounter", new Integer(lifeCounter));
        result.put("status", new Integer(status));
        result.put("displayable", new Boolean(displayable));
        result.put("isNew", isNew);
        result.put("runTimeLeft", new Long(runTimeLeft));
        result.put("manualActivate", new Boolean(manualActivate));

        if (options != null)
            result.put("options", options);
        if (icon != null)
            result.put("icon", icon);
        if (iconUrl != null) {
            result.put("mIconUrl", iconUrl);
        }

        return result;
    }

    /**
     * Sets up a new event from separate values and returns whether a handler exists for the type.
     * itemEnd is an absolute end time in seconds, or a duration when useManualActivate is true.
     */
    public boolean init(int itemId, String itemType, long itemEnd, int itemLifeCount, boolean applyEvent, String itemIcon, HashMap<String,Object> itemOptions, HashMap<String,Object> itemExtra, boolean useManualActivate) {
        eventId = itemId;
        type = itemType;
        timeEnd = itemEnd;
        activationTime = System.currentTimeMillis();
        manualActivate = useManualActivate;

        // An itemEnd of 0 leaves runTimeLeft unset. Example: itemEnd 8600 with activation at
        // 5,000,000 ms gives runTimeLeft 3600.
        if (timeEnd != 0) {
            if (manualActivate) {
                runTimeLeft = timeEnd;
            } else {
                runTimeLeft = timeEnd - activationTime / 1000;
            }
        }

        lifeCounter = itemLifeCount;
        displayable = applyEvent;
        options = itemOptions;
        if (options == null)
            options = new HashMap<String, Object>();

        // String.valueOf turns a missing key into the text "null", which getSubtype reports as an
        // empty string.
        subtype = String.valueOf(options.get("eventSubtype"));

        handler = createHandler(type, eventId, options);

        icon = itemIcon;

        // itemExtra may supply the download URL and an MD5 hash that onRawResponse compares with
        // the downloaded bytes.
        if (itemExtra != null) {
            if (itemExtra.containsKey("url"))
                iconUrl = (String) itemExtra.get("url");
            if (itemExtra.containsKey("hash"))
                hash = (String) itemExtra.get("hash");
        }

        // An icon name given without an explicit url is downloaded from imageBaseUrl.
        if (icon != null) {
            if (iconUrl == null)
                iconUrl = imageBaseUrl + icon;
        }

        if (icon == null)
            icon = getIcon();
        // iconUrl can still be null here only when neither an icon nor an extra url was given. In
        // that case the handler's string, or the type plus ".png", becomes the download path.
        if (icon != null && icon.equals("events/event_default.png") && iconUrl == null) {
            if (handler != null)
                iconUrl = imageBaseUrl + handler.ignoreEvent();
            else
                iconUrl = imageBaseUrl + type + ".png";
        }

        // Without a handler the status is never set and no image is downloaded. The false return
        // tells the caller the type is unknown.
        if (handler != null) {
            int defaultStatus = 0;

            if (manualActivate)
                defaultStatus = 5;

            // status 3 holds the event until its icon has been downloaded
            if (getImageFileName() != null) {
                // getImageFileName is non-null only when iconUrl begins with "http", so a local or
                // missing URL keeps status 0 or 5 and starts no download.
                defaultStatus = 3;
                loadImage();
            }
            setStatus(defaultStatus);
        }

        return handler != null;
    }

    /**
     * Maps the type string to its handler class, passing the id and the options map. For example,
     * "xmas13" gives XmasEvent2 while "xmas" gives XmasEvent. An unknown type returns null after
     * logging.
     */
    public EventHandler createHandler(String itemType, int id, HashMap<String,Object> destList)
    {
        // The default constructor's id of -1 lands here, so such an event has no handler until an
        // id is supplied.
        if (itemType == null || id < 0)
            return null;

        EventHandler handler = null;
        if (itemType.equals("luckyStar")) {
            handler = new LuckyStarEvent(id, destList);
        } else if (itemType.equals("purchaseBuilding")) {
            handler = new PurchaseBuildingEvent(id, destList);
        } else if (itemType.equals("purchaseSet")) {
            handler = new PurchaseSetEvent(id, destList);
        } else if (itemType.equals("moneyBonusPack")) {
            handler = new MoneyBonusPack(id, destList);
        } else if (itemType.equals("halloween")) {
            handler = new HalloweenEvent(id, destList);
        } else if (itemType.equals("showEventInfo")) {
            handler = new ShowEventInfoAction(id, destList);
        } else if (itemType.equals("thanksgiving_day")) {
            handler = new ThanksgivingDayEvent(id, destList);
        } else if (itemType.equals("regionDiscount")) {
            handler = new RegionDiscountEvent(id, destList);
        } else if (itemType.equals("discount")) {
            handler = new BuildingDiscountEvent(id, destList);
        } else if (itemType.equals("lottery")) {
            handler = new LotteryEvent(id, destList);
        } else if (itemType.equals("lotteryWaitResult")) {
            handler = new LotteryWaitResultEvent(id, destList);
        } else if (itemType.equals("lotteryResult")) {
            handler = new LotteryResultEvent(id, destList);
        } else if (itemType.equals("resourcesDiscount")) {
            handler = new ResourcesDiscountAction(id, destList);
        } else if (itemType.equals("xmas")) {
            handler = new XmasEvent(id, destList);
        } else if (itemType.equals("valentine_day")) {
            handler = new ValentineDayEvent2(id, destList);
        } else if (itemType.equals("tutorial")) {
            handler = new TutorialEvent(id, destList);
        } else if (itemType.equals("patricks_day")) {
            handler = new PatrickDayEvent(id, destList);
        } else if (itemType.equals("easter")) {
            handler = new EasterEvent2(id, destList);
        } else if (itemType.equals("purchaseGifts")) {
            handler = new PurchaseGiftsEvent(id, destList);
        } else if (itemType.equals("bankInfo")) {
            handler = new BankInfoEvent(id, destList);
        } else if (itemType.equals("storeUpdate")) {
            handler = new StoreUpdateEvent(id, destList);
        } else if (itemType.equals("olympiad")) {
            handler = new OlympiadEvent(id, destList);
        } else if (itemType.equals("superhero")) {
            handler = new SuperheroEvent(id, destList);
        } else if (itemType.equals("chestPursuit")) {
            handler = new ChestPursuitEvent(id, destList);
        } else if (itemType.equals("sledge")) {
            handler = new SledgeEvent(id, destList);
        } else if (itemType.equals("christmasBuilding")) {
            handler = new ChristmasBuildingEvent(id, destList);
        } else if (itemType.equals("facebookConnect")) {
            handler = new FacebookConnectEvent(id, destList);
        } else if (itemType.equals("waterChest2ndPart")) {
            handler = new WaterChestSecondPartEvent(id, destList);
        } else if (itemType.equals("inapp_piaster_building")) {
            handler = new BuildingHelper(id, destList);
        } else if (itemType.equals("variousStuffPack")) {
            handler = new VariousStuffPack(id, destList);
        } else if (itemType.equals("march8")) {
            handler = new March8Pack(id, destList);
        } else if (itemType.equals("donatPursuit")) {
            handler = new DonatPursuitEvent(id, destList);
        } else if (itemType.equals("birthdayBasket")) {
            handler = new BirthdayBasketEvent(id, destList);
        } else if (itemType.equals("birthday13")) {
            handler = new BirthdayEvent13(id, destList);
        } else if (itemType.equals("pearlCaravan")) {
            handler = new PearlCaravanEvent(id, destList);
        } else if (itemType.equals("randomChests")) {
            handler = new RandomChestsEvent(id, destList);
        } else if (itemType.equals("bestOfBest")) {
            handler = new MasterPackEvent(id, destList);
        } else if (itemType.equals("bossBattle")) {
            handler = new BossBattleEvent(id, destList);
        } else if (itemType.equals("blackFriday")) {
            handler = new BlackFridayEvent(id, destList);
        } else if (itemType.equals("christmasBuilding13")) {
            handler = new ChristmasBuildingEvent2(id, destList);
        } else if (itemType.equals("sledge13")) {
            handler = new Sledge13Event(id, destList);
        } else if (itemType.equals("xmas13")) {
            handler = new XmasEvent2(id, destList);
        } else if (itemType.equals("accentBoss")) {
            handler = new AccentBossEvent(id, destList);
        } else if (itemType.equals("scantyEvent")) {
            handler = new ShowMessageAction2(id, destList);
        } else if (itemType.equals("cross")) {
            handler = new CrossEvent(id, destList);
        } else if (itemType.equals("pvpArena")) {
            handler = new PvpArenaWalkers(id, destList);
        } else if (itemType.equals("auction")) {
            handler = new AuctionEvent(id, destList);
        } else if (itemType.equals("birthday14")) {
            handler = new BirthdayEvent14(id, destList);
        } else if (itemType.equals("accentPvP")) {
            handler = new AccentPvPEvent(id, destList);
        } else if (itemType.equals("freeGoldAccent")) {
            handler = new FreeGoldAccentEvent(id, destList);
        } else if (itemType.equals("accentExpedition")) {
            handler = new AccentExpeditionEvent(id, destList);
        } else if (itemType.equals("halloween14")) {
            handler = new Halloween14Event(id, destList);
        } else if (itemType.equals("halloweenResourceCompetition")) {
            handler = new HalloweenResourceEvent(id, destList);
        } else if (itemType.equals("thanksgiving14")) {
            handler = new ThanksgivingMonsterEvent(id, destList);
        } else if (itemType.equals("resourcesCompetition")) {
            handler = new ResourcesCompetitionEvent(id, destList);
        } else if (itemType.equals("xmas14")) {
            handler = new Xmas14Event(id, destList);
        }else if (itemType.equals("valentine_day15")) {
            handler = new ValentineDayEvent(id, destList);
        }else if (itemType.equals("patricks_day15")) {
            handler = new PatricksDayEvent(id, destList);
        }else if (itemType.equals("easter15")) {
            handler = new EasterEvent(id, destList);
        }else if (itemType.equals("birthday15")) {
            handler = new BirthdayEvent15(id, destList);
        } else if (itemType.equals("independence15")) {
            handler = new IndependenceEvent(id, destList);
        } else if (itemType.equals("manyBuildingsPack")) {
            handler = new ManyBuildingsPack(id, destList);
        }
        else {
            Log.e("event init error", "no handler for " + itemType);
        }
        return handler;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Stores the status and, when a handler exists, forwards every value except 3 to it.
     */
    public void setStatus(int status) {
        this.status = status;
        if (handler != null && status != 3)
            handler.setStatus(this.status);
        // Statuses 1 and 2 write an "eae" EventLogger entry and remove the cached icon file, after
        // which getBitmap falls back to the bundled icon.
        if (status == 1 || status == 2) {
            EventLogger.getInstance().logEvent("eae", "eventType", type);
            deleteImageFile();
        }

    }


    /**
     * Deletes the private file named by getImageFileName, for example "42.png" for event 42.
     * Nothing happens for a non-http URL.
     */
    private void deleteImageFile() {
        String imageFileName = getImageFileName();
        if (imageFileName != null)
            ServiceLocator.getGameController().getActivity().deleteFile(imageFileName);

    }

    /**
     * Returns true only when it moved a status-0 event to status 2 because timeEnd has passed.
     * Competition types move to 4 and return false. Any other status, or a timeEnd of 0, leaves
     * the event untouched.
     */
    public boolean checkEnded()
    {
        boolean eventFound = false;

        if (status == 0)
        {
            long currentTime = System.currentTimeMillis() / 1000;
            if (getTimeEnd() != 0)
            {
                long timeLeft = getTimeEnd() - currentTime;
                if (timeLeft < 0)
                {
                    if (status != 2)
                    {
                        // competition events are not completed when their time runs out
                        if (type.equals("chestPursuit") || type.equals("halloweenResourceCompetition") || type.equals("resourcesCompetition")) {
                            setStatus(4);
                        } else {
                            setStatus(2);
                            eventFound = true;
                        }
                    }
                } else if (timeLeft > runTimeLeft) {
                    // When more time is left than the recorded remainder, the end is pulled in.
                    // For example, with runTimeLeft 600 and timeEnd 900 s away, timeEnd becomes
                    // now+600.
                    timeEnd = currentTime + runTimeLeft;
                } else {
                    // Otherwise the remainder follows the clock, so the next call compares against
                    // the updated value.
                    runTimeLeft = timeLeft;
                }
            }
        }
        return eventFound;
    }

    /**
     * Sets an absolute end in seconds and recomputes runTimeLeft from the activation time, which
     * is in milliseconds. For example, time 8600 with activationTime 5,000,000 gives 3600.
     */
    public void setEndTime(long time) {
        timeEnd = time;
        runTimeLeft = timeEnd - activationTime / 1000;
    }

    public int getEventId() {
        return eventId;
    }

    public int getLifeCounter() {
        return lifeCounter;
    }

    public void setLifeCounter(int lC) {
        lifeCounter = lC;
    }

    public long getTimeEnd() {
        return timeEnd;
    }

    public long getActivationTime() {
        return activationTime;
    }

    /**
     * Picks an icon that exists as a resource, trying in order the stored icon, the handler's
     * ignoreEvent() string, and the default event icon.
     */
    public String getIcon() {
        String result = icon;
        if (result == null || !ResourceHelper.resourceExists(result)) {
            if (handler != null)
                result = handler.ignoreEvent();
            if (result == null || !ResourceHelper.resourceExists(result))
                result = "events/event_default.png";
        }
        return result;
    }

    /**
     * Prefers the downloaded file when the URL is http. If that yields no bitmap, it decodes the
     * resource from getIcon instead.
     */
    public Bitmap getBitmap() {
        Bitmap res;

        res = null;
        if (getImageFileName() != null)
            res = CommonUtils.decodeBitmap(ResourceHelper.openInternalFile(getImageFileName()));

        if (res == null)
            res = CommonUtils.decodeBitmap(ResourceHelper.openResource(getIcon()));

        return res;
    }


    public boolean isDisplayable() {
        return displayable;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean act) {
        active = act;
    }

    public void setOptions(HashMap<String,Object> opt) {
        options = opt;
    }

    public EventHandler getHandler() {
        return handler;
    }

    public String getType() {
        return type;
    }

    /**
     * Maps both a null subtype and the literal "null" stored by init to an empty string.
     */
    public String getSubtype() {
        return subtype == null ? "" : subtype.equals("null") ? "" : subtype;
    }

    public HashMap<String,Object> getOptions() {
        return options;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean value) {
        isNew = value;
    }

    /**
     * Returns null unless the handler is a ConditionalEventHandler. Otherwise the map holds its
     * getName2 value, the activation time and its conditions.
     */
    public HashMap<String, Object> getStateMap()
    {
        HashMap<String, Object> state = null;
        if (this.handler instanceof ConditionalEventHandler) {
            state = new HashMap<String, Object>();
            state.put("name", handler.getName2());
            state.put("startTime", activationTime);
            state.put("conditions", ((ConditionalEventHandler)handler).getConditions());
        }
        return state;
    }

    /**
     * Starts the icon download for iconUrl. The listener either saves the bytes or falls back to
     * the default icon. After a successful save or a fallback, a status still at 3 moves to 5 for
     * manual activation or to 0 otherwise, and the ItemRepository is reset.
     */
    private void loadImage() {
        RequestManager.getInstance().requestGet(iconUrl, "", 15000, 1, new RequestManager.RequestListener() {
            @Override
            public void onProgress(ByteArrayOutputStream stream) {
            }

            @Override
            public boolean isCancelled() {
                return false;
            }

            // This callback takes the path logged as loadingImageFailed: the event keeps the
            // default icon and is released from status 3.
            @Override
            public void getUidList() {
                icon = "events/event_default.png";

                // The check leaves the status alone when another call has already moved it off 3.
                if (status == 3) {
                    if (manualActivate)
                        setStatus(5);
                    else
                        setStatus(0);

                    ServiceLocator.getItemRepository().reset();
                }

                EventLogger.getInstance().logEvent("eae","type","loadingImageFailed","itemId", iconUrl);
            }

            @Override
            public void onRawResponse(int failCount, final byte[] imageData) {
                // The hash check, the file write and the status changes run in the Runnable handed
                // over here, not in the callback itself.
                org.cocos2d.h.c.h().f().a(new Runnable() {
                    @Override
                    public void run() {
                        // With a hash, bytes are saved only when their MD5 text equals it, and a
                        // mismatch is handled like a failed download. Without a hash, any response
                        // is saved.
                        if (hash != null) {
                            String hashStr = Md5Util.md5(imageData);
                            if (hash.equals(hashStr)) {
                                saveImage(imageData);
                                EventLogger.getInstance().logEvent("eae", "type", "loadingImageCompleted", "itemId", iconUrl);
                            } else {
                                icon = "events/event_default.png";

                                if (status == 3) {
                                    if (manualActivate)
                                        setStatus(5);
                                    else
                                        setStatus(0);

                                    ServiceLocator.getItemRepository().reset();
                                }

                                EventLogger.getInstance().logEvent("eae","type","loadingImageFailed","itemId", iconUrl);
                            }
                        } else {
                            saveImage(imageData);
                            EventLogger.getInstance().logEvent("eae", "type", "loadingImageCompleted", "itemId", iconUrl);
                        }
                    }
                });
            }
        });
    }

    /**
     * Cache file name for downloaded icons: the event id plus ".png" (for example "42.png"), and
     * only for URLs starting with "http". It is null otherwise, which callers read as no download.
     */
    private String getImageFileName() {
        String result = null;

        if (iconUrl != null) {
            if (iconUrl.startsWith("http"))
                result = String.valueOf(eventId + ".png");
        }

        return result;
    }

    /**
     * Writes the bytes to the app-private file, points icon at the URL, releases status 3 and then
     * resets the ItemRepository.
     */
    private void saveImage(byte [] imageData) {
        Context context = ServiceLocator.getGameController().getActivity();

        FileOutputStream fos;
        try {
            fos = context.openFileOutput(getImageFileName(), Context.MODE_PRIVATE);
            fos.write(imageData);
            fos.close();

            // Set only after a complete write, so a failed write leaves the previous icon.
            icon = iconUrl;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // An early return leaves the status at 3 and skips the repository reset.
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }


        if (status == 3) {
            if (manualActivate)
                setStatus(5);
            else
                setStatus(0);
        }

        // The reset runs after every successful save, whatever the status.
        ServiceLocator.getItemRepository().reset();
    }
    /**
     * Registers up to two reminders with the GameController before timeEnd. The first starts an
     * hour before the end and lasts until the end; the second starts a day before and lasts until
     * the first begins. Example: with 172800 s left, the first triggers in 169200 and expires at
     * 172800, and the second triggers in 86400 and expires at 169200.
     */
    public void scheduleNotifications()
    {
        long currentTime = (long) GameTimer.getCurrentTime();
        long timeEnd = getTimeEnd();

        long[] intervals = {3600, 24*3600};

        for (int i = 0; i < 2; i++)
        {
            long startDelta = timeEnd - currentTime - intervals[i];
            long endDelta = (i == 1) ? (timeEnd - currentTime - 3600) : (timeEnd - currentTime);

            // A reminder whose start has already passed is skipped, so with 5000 s left only the
            // hour reminder is registered.
            if (startDelta > 0) {
                final long triggerDelta = startDelta;
                final long expiryDelta = endDelta;

                GameController.Listener listener = new GameController.Listener() {
                    @Override
                    public void onNotify(NotificationHelper notify) {
                        String tickerText = org.cocos2d.h.c.h().b().getResources().getString(R.string.notify_tickerText);
                        String typeString;
                        // An options title is used with a trailing space added. Otherwise the text
                        // is the localized "<type>_eventName" string.
                        if (getOptions().containsKey("title")) {
                            typeString =(String)getOptions().get("title") + " ";
                        } else {
                            typeString = IslandGameController.getLocalizedString(getType() + "_eventName");
                        }
                        // If the text still contains the key, the event title is left empty in the
                        // notification text.
                        String title = typeString.contains(getType()+"_eventName") ? "" : typeString;

                        // The title and text keys come from a random "event_ending" entry and are
                        // localized. The text is a format string filled in with the event title.
                        HashMap<String,Object> text = notify.pickRandomEntry("event_ending");
                        String notifyTitle = IslandGameController.getLocalizedString((String)text.get("title"));
                        String notifyText = String.format(IslandGameController.getLocalizedString((String)text.get("text")),title);

                        // Both deltas are multiplied by 1000 before being passed to
                        // showWithExpiry.
                        notify.showWithExpiry(tickerText, R.drawable.icon, notifyTitle, notifyText, triggerDelta *1000, expiryDelta *1000);
                    }
                };

                // The key is the type plus the interval, for example "xmas3600" and "xmas86400",
                // so each event type has one key per reminder.
                ServiceLocator.getGameController().registerListener(getType() + intervals[i], listener);
            }
        }
    }
}
