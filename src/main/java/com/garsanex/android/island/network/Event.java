/*
 * Represents one server-driven game event: its end time, display flags, options and a
 * type-specific handler picked from the type string. A new event is built with setupEvent, and a
 * saved one is rebuilt with load from a map made by save. Both paths create the handler and then
 * choose a starting status. When the icon has to be fetched over the network, the status is
 * PENDING until the download callback stores the file or falls back to the default icon, and then
 * moves to ACTIVE or DELAYED_START. checkExpiration and setStatus move the event through its
 * lifecycle; a terminal status deletes the downloaded icon file. scheduleNotification registers
 * end-of-event reminders with the game service.
 */
package com.garsanex.android.island.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.BitmapHelpers;
import com.garsanex.android.common.Checksum;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.common.notify.NotificationHelper;
import com.garsanex.android.common.notify.NotificationProhibitionSystem;
import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.vk.VkGroupAccentEventHandler;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.cocos2d.nodes.CCDirector;

/**
 * Times use two units: mTimeEnd and mRunTimeLeft are in seconds, compared against
 * currentTimeMillis()/1000, while mActivationTime keeps raw milliseconds.
 */
public class Event {
    /**
     * Status codes are stored in mStatus and persisted by save. PENDING is never forwarded to the
     * handler, and COMPLETED, EXPIRED and REMOVE_OLD_EVENT trigger cleanup in setStatus.
     */
    public static final int EVENT_STATUS_ACTIVE = 0;
    public static final int EVENT_STATUS_COMPLETED = 1;
    public static final int EVENT_STATUS_EXPIRED = 2;
    public static final int EVENT_STATUS_PENDING = 3;
    public static final int EVENT_STATUS_DELAYED_FINISH = 4;
    public static final int EVENT_STATUS_DELAYED_START = 5;
    public static final int EVENT_STATUS_REMOVE_OLD_EVENT = 6;

    /**
     * Base for icon URLs built from an icon path or a handler icon name, for example the prefix
     * followed by the type and ".png" when there is no handler.
     */
    private static String URL_PREFIX = "https://cdn.example/images/";

    private EventHandlerInterface mHandler;
    /**
     * -1 means no id was given; createEventHandler returns null for negative ids, so such an event
     * gets no handler.
     */
    private int mEventId = -1;
    private int mLifeCounter;
    /**
     * End time in epoch seconds. While mManualActivate is true it holds the event duration
     * instead, and reActivate converts it.
     */
    private long mTimeEnd;
    private long mActivationTime;
    /**
     * Remaining seconds. This acts as a ceiling: fixRunTimeLeft and checkExpiration pull mTimeEnd
     * back so that it is never later than now plus this value.
     */
    private long mRunTimeLeft;
    private String mType;
    private String mSubtype;
    private String mIcon;
    private String mIconUrl;
    private String mIconHash;
    private HashMap<String, Object> mOptions;
    /**
     * Starts at 0, which equals EVENT_STATUS_ACTIVE, until load or setupEvent sets it.
     */
    private int mStatus;
    private boolean mDisplayable;
    private boolean mTimerDisplayable = true;
    private boolean mIsNew = true;
    /**
     * When true, the event does not start counting down until reActivate is called.
     */
    private boolean mManualActivate;

    public Event() {
    }

    public Event(int eventId) {
        mEventId = eventId;
    }

    /**
     * Restores state from a map written by save. Missing keys leave the current field values in
     * place. The handler is created before status is handled because getIconName and the URL
     * fallback both query it. Status logic runs only when the map has a "status" entry.
     */
    @SuppressWarnings("ConstantConditions")
    public void load(HashMap<String, Object> data) {
        Integer id = (Integer)data.get("eventId");
        if(id != null)
            mEventId = id;
        id = (Integer)data.get("lifeCounter");
        if(id != null)
            mLifeCounter = id;

        mType = (String)data.get("type");
        // Reads the same "mSubtype" key that save writes.
        mSubtype = (String)data.get("mSubtype");

        Number n = (Number)data.get("timeEnd");
        if(n != null)
            mTimeEnd = n.longValue();

        mManualActivate = AndroidHelpers.getBooleanValue(data.get("manualActivate"));

        // Manual events keep a duration in mTimeEnd, so the wall-clock clamp is skipped for them.
        if(mTimeEnd != 0 && !mManualActivate) {
            fixRunTimeLeft(data);
        }

        n = (Number)data.get("activationTime");
        if(n != null)
            mActivationTime = n.longValue();

        Boolean bOk = (Boolean)data.get("displayable");
        if(bOk != null)
            mDisplayable = bOk;

        bOk = (Boolean)data.get("isNew");
        if(bOk != null)
            mIsNew = bOk;

        mOptions = (HashMap<String, Object>)data.get("options");
        mIcon = (String)data.get("icon");
        mIconUrl = (String)data.get("mIconUrl");

        mHandler = createEventHandler(mType, mEventId, mOptions);

        Integer status = (Integer)data.get("status");
        // An active or delayed-start event whose icon URL must be fetched is switched to PENDING
        // here, and download starts below.
        if(status != null) {
            mStatus = status;

            // If no icon was saved, this resolves one through getIconName, which may return the
            // default asset path.
            if (mIcon == null)
                mIcon = getIconName();

            // Case for a custom, non-default icon with no URL yet: it gets a URL from the prefix
            // and the icon path. Tutorial events are left out of this case.
            if (mIcon != null && !mIcon.equals("events/event_default.png") && (status == EVENT_STATUS_ACTIVE || status == EVENT_STATUS_DELAYED_START) && !mType.equals("tutorial") && mIconUrl == null) {
                mIconUrl = URL_PREFIX+mIcon;
                mStatus = EVENT_STATUS_PENDING;
            }
            // For the default icon, this case replaces the URL even when one was already saved. It
            // prefers the handler's icon name and otherwise uses the type plus ".png".
            if(mIcon != null && mIcon.equals("events/event_default.png") && (status == EVENT_STATUS_ACTIVE || status == EVENT_STATUS_DELAYED_START)) {
                if(mHandler != null)
                    mIconUrl = URL_PREFIX+mHandler.iconName();
                else
                    mIconUrl = URL_PREFIX+mType+".png";
                mStatus = EVENT_STATUS_PENDING;
            }

            // checkExpiration returns true only after it has already set EXPIRED. In every other
            // case, setStatus re-applies the current status so the handler receives it, except
            // while PENDING.
            if(!checkExpiration())
                setStatus(mStatus);

            // mStatus is tested here rather than the loaded status, because one of the two
            // branches above may have changed it to PENDING.
            if(mStatus == EVENT_STATUS_PENDING)
                downloadIcon();
        }
    }

    /**
     * Clamps the restored end time so the event never runs longer than the saved remaining time.
     * Example: timeEnd is now+500 and the saved runTimeLeft is 300, so mRunTimeLeft becomes 300
     * and mTimeEnd becomes now+300.
     */
    @SuppressWarnings("ConstantConditions")
    protected void fixRunTimeLeft(HashMap<String, Object> data) {
        long currentTime = System.currentTimeMillis() / 1000;
        long runTimeLeft = mTimeEnd - currentTime;

        // If the end is already past, nothing changes; checkExpiration later handles the expiry.
        if(runTimeLeft > 0) {
            Number n = (Number) data.get("runTimeLeft");
            // If there is no saved value, or the saved value is not smaller, the remaining time is
            // taken straight from the wall clock.
            if (n != null && runTimeLeft > n.longValue()) {
                mRunTimeLeft = n.longValue();
                mTimeEnd = currentTime + mRunTimeLeft;
            } else {
                mRunTimeLeft = runTimeLeft;
            }

        }
    }

    /**
     * Starts a manual event from now. Example: a duration of 3600 in mTimeEnd gives mRunTimeLeft =
     * 3600 and mTimeEnd = now in seconds + 3600. Calling it again does nothing, because the flag
     * is cleared.
     */
    public void reActivate() {
        if(mManualActivate) {
            long time = System.currentTimeMillis();
            mActivationTime = time;
            // до активации mTimeEnd хранит длительность события
            mRunTimeLeft = mTimeEnd;
            mTimeEnd = mRunTimeLeft + time/1000;
            mManualActivate = false;
        }
    }

    /**
     * Writes every field that load reads, using the same keys. Options, icon and URL are written
     * only when they are non-null.
     */
    public HashMap<String, Object> save() {
        HashMap<String, Object> data = new HashMap<String, Object>();

        data.put("eventId", new Integer(mEventId));
        data.put("type", mType);
        data.put("mSubtype", mSubtype);
        data.put("timeEnd", new Long(mTimeEnd));
        data.put("activationTime", mActivationTime);
        data.put("lifeCounter", new Integer(mLifeCounter));
        data.put("status", new Integer(mStatus));
        data.put("displayable", new Boolean(mDisplayable));
        data.put("isNew", mIsNew);
        data.put("runTimeLeft", mRunTimeLeft);
        data.put("manualActivate", new Boolean(mManualActivate));
        if(mOptions != null)
            data.put("options", mOptions);
        if(mIcon != null)
            data.put("icon", mIcon);
        if(mIconUrl != null)
            data.put("mIconUrl", mIconUrl);

        return data;
    }

    /**
     * Initialises a new event from server data and returns true only when a handler exists for the
     * type. Without a handler the status is never set. downloadData can supply an explicit icon
     * URL and an MD5 hash, which downloadIcon checks.
     */
    public boolean setupEvent(int eventId, String eventType, long timeEnd, int lifeCounter, boolean displayable, String icon, HashMap<String, Object> options, HashMap<String, Object> downloadData, boolean manualActivate) {
        mEventId = eventId;
        mType = eventType;
        mTimeEnd = timeEnd;
        long time = System.currentTimeMillis();
        mActivationTime = time;
        mManualActivate = manualActivate;
        // A zero timeEnd means there is no end time, and mRunTimeLeft stays untouched.
        if(mTimeEnd != 0) {
            // For a manual event, timeEnd is a duration, so it is copied as-is. reActivate turns
            // it into an absolute time later.
            if(manualActivate) {
                mRunTimeLeft = mTimeEnd;
            } else {
                mRunTimeLeft = mTimeEnd - time/1000;
            }
        }
        mLifeCounter = lifeCounter;
        mDisplayable = displayable;
        mOptions = options;

        if (mOptions == null)
            mOptions = new HashMap<String, Object>();
        // String.valueOf turns a missing subtype into the text "null", which getSubType maps back
        // to "".
        mSubtype = String.valueOf(mOptions.get("eventSubtype"));

        mHandler = createEventHandler(eventType, eventId, mOptions);

        mIcon = icon;

        if(downloadData != null) {
            if(downloadData.containsKey("url")) {
                mIconUrl = (String)downloadData.get("url");
            }
            if(downloadData.containsKey("hash")) {
                mIconHash = (String)downloadData.get("hash");
            }
        }
        // An explicit URL from downloadData takes priority. Otherwise a given icon path becomes a
        // URL under the prefix.
        if(mIcon != null && mIconUrl == null) {
            mIconUrl = URL_PREFIX+mIcon;
        }

        if(mIcon == null)
            mIcon = getIconName();
        // A default icon with no URL falls back to the handler's icon name or to the type plus
        // ".png", the same as in load.
        if(mIcon != null && mIcon.equals("events/event_default.png") && mIconUrl == null) {
            if(mHandler != null)
                mIconUrl = URL_PREFIX+mHandler.iconName();
            else
                mIconUrl = URL_PREFIX+mType+".png";
        }

        if(mHandler != null) {
            int status = EVENT_STATUS_ACTIVE;

            if(manualActivate)
                status = EVENT_STATUS_DELAYED_START;

            // Any URL starting with "http" means the icon must be fetched, so the event waits in
            // PENDING. The later callback moves it to ACTIVE, or to DELAYED_START for manual
            // events.
            if(remoteIconName() != null) {
                status = EVENT_STATUS_PENDING;
                downloadIcon();
            }
            setStatus(status);
        }

        return mHandler != null;
    }

    /**
     * Maps the type string to a concrete handler. A null type or a negative id returns null
     * without logging. An unknown type logs an error and also returns null, which makes setupEvent
     * return false.
     */
    public EventHandlerInterface createEventHandler(String eventType, int eventId, HashMap<String, Object> options) {
        EventHandlerInterface handler = null;
        if(eventType != null && eventId >= 0) {
            if(eventType.equals("luckyStar")) {
                handler = new LuckyStarEventHandler(eventId, options);
            } else if(eventType.equals("purchaseBuilding")) {
                handler = new PurchaseBuildingEventHandler(eventId, options);
            } else if(eventType.equals("purchaseSet")) {
                handler = new PurchaseSetEventHandler(eventId, options);
            } else if(eventType.equals("moneyBonusPack")) {
                handler = new MoneyBonusPackEventHandler(eventId, options);
            } else if(eventType.equals("halloween")) {
                handler = new HalloweenEventHandler(eventId, options);
            } else if(eventType.equals("showEventInfo")) {
                handler = new ShowEventInfoEventHandler(eventId, options);
            } else if(eventType.equals("thanksgiving_day")) {
                handler = new ThanksgivingDayEventHandler(eventId, options);
            } else if(eventType.equals("regionDiscount")) {
                handler = new BuyRegionEventHandler(eventId, options);
            } else if(eventType.equals("discount")) {
                handler = new DiscountEventHandler(eventId, options);
            } else if(eventType.equals("lottery")) {
                handler = new LotteryEventHandler(eventId, options);
            } else if(eventType.equals("lotteryWaitResult")) {
                handler = new LotteryWaitResultEventHandler(eventId, options);
            } else if(eventType.equals("lotteryResult")) {
                handler = new LotteryResultEventHandler(eventId, options);
            } else if(eventType.equals("resourcesDiscount")) {
                handler = new ResourcesDiscountEventHandler(eventId, options);
            } else if(eventType.equals("xmas")) {
                handler = new XmasEventHandler(eventId, options);
            } else if(eventType.equals("valentine_day")) {
                handler = new ValentineEventHandler(eventId, options);
            } else if(eventType.equals("tutorial")) {
                handler = new TutorialEventHandler(eventId, options);
            } else if(eventType.equals("patricks_day")) {
                handler = new PatrickEventHandler(eventId, options);
            } else if(eventType.equals("easter")) {
                handler = new EasterEventHandler(eventId, options);
            } else if(eventType.equals("purchaseGifts")) {
                handler = new PurchaseGiftsEventHandler(eventId, options);
            } else if(eventType.equals("bankInfo")) {
                handler = new BankInfoEventHandler(eventId, options);
            } else if(eventType.equals("storeUpdate")) {
                handler = new StoreUpdateEventHandler(eventId, options);
            } else if(eventType.equals("olympiad")) {
                handler = new OlympiadEventHandler(eventId, options);
            } else if(eventType.equals("superhero")) {
                handler = new SuperHeroEventHandler(eventId, options);
            } else if(eventType.equals("chestPursuit")) {
                handler = new ChestPursuitEventHandler(eventId, options);
            } else if(eventType.equals("sledge")) {
                handler = new SledgeEventHandler(eventId, options);
            } else if(eventType.equals("christmasBuilding")) {
                handler = new ChristmasBuildingEventHandler(eventId, options);
            } else if(eventType.equals("facebookConnect")) {
                handler = new FacebookConnectEventHandler(eventId, options);
            } else if(eventType.equals("waterChest2ndPart")) {
                handler = new WaterChestEventHandler(eventId, options);
            } else if(eventType.equals("inapp_piaster_building")) {
                handler = new InAppPiasterBuildingEventHandler(eventId, options);
            } else if(eventType.equals("variousStuffPack")) {
                handler = new MasterPackEventHandler(eventId, options);
            } else if(eventType.equals("march8")) {
                handler = new March8EventHandler(eventId, options);
            } else if(eventType.equals("donatPursuit")) {
                handler = new DonatPursuitEventHandler(eventId, options);
            } else if(eventType.equals("birthdayBasket")) {
                handler = new BirthdayBasketEventHandler(eventId, options);
            } else if(eventType.equals("birthday13")) {
                handler = new Birthday13EventHandler(eventId, options);
            } else if(eventType.equals("pearlCaravan")) {
                handler = new PearlCaravanEventHandler(eventId, options);
            } else if(eventType.equals("randomChests")) {
                handler = new RandomChestsEventHandler(eventId, options);
            } else if(eventType.equals("bestOfBest")) {
                handler = new BestOfBestEventHandler(eventId, options);
            } else if(eventType.equals("bossBattle")) {
                handler = new BossBattleEventHandler(eventId, options);
            } else if(eventType.equals("blackFriday")) {
                handler = new BlackFridayEventHandler(eventId, options);
            } else if(eventType.equals("christmasBuilding13")) {
                handler = new ChristmasBuildingEventHandler_13(eventId, options);
            } else if(eventType.equals("sledge13")) {
                handler = new SledgeEventHandler_13(eventId, options);
            } else if(eventType.equals("xmas13")) {
                handler = new XmasEventHandler_13(eventId, options);
            } else if(eventType.equals("accentBoss")) {
                handler = new BossAccentEventHandler(eventId, options);
            } else if(eventType.equals("scantyEvent")) {
                handler = new ScantyEventHandler(eventId, options);
            } else if(eventType.equals("cross")) {
                handler = new CrossEventHandler(eventId, options);
            } else if(eventType.equals("pvpArena")) {
                handler = new PvPArenaEventHandler(eventId, options);
            } else if(eventType.equals("auction")) {
                handler = new AuctionEventHandler(eventId, options);
            } else if(eventType.equals("birthday14")) {
                handler = new Birthday14EventHandler(eventId, options);
            } else if(eventType.equals("accentPvP")) {
                handler = new PvPAccentEventHandler(eventId, options);
            } else if(eventType.equals("freeGoldAccent")) {
                handler = new FreeGoldAccentEventHandler(eventId, options);
            } else if(eventType.equals("accentExpedition")) {
                handler = new ExpeditionAccentEventHandler(eventId, options);
            } else if(eventType.equals("accentVk")) {
                handler = new VkGroupAccentEventHandler(eventId, options);
            } else if(eventType.equals("halloween14")) {
                handler = new Halloween14EventHandler(eventId, options);
            } else if(eventType.equals("halloweenResourceCompetition")) {
                handler = new CompetitionForHalloween14EventHandler(eventId, options);
            } else if(eventType.equals("thanksgiving14")) {
                handler = new Thanksgiving14EventHandler(eventId, options);
            } else if(eventType.equals("resourcesCompetition")) {
                handler = new CompetitionForEventHandler(eventId, options);
            } else if(eventType.equals("xmas14")) {
                handler = new Xmas14EventHandler(eventId, options);
            } else if(eventType.equals("valentine_day15")) {
                handler = new Valentine15EventHandler(eventId, options);
            } else if(eventType.equals("patricks_day15")) {
                handler = new Patrick15EventHandler(eventId, options);
            } else if(eventType.equals("easter15")) {
                handler = new Easter15EventHandler(eventId, options);
            } else if(eventType.equals("birthday15")) {
                handler = new Birthday15EventHandler(eventId, options);
            } else if(eventType.equals("independence15")) {
                handler = new IndependenceDayEventHandler(eventId, options);
            } else if(eventType.equals("manyBuildingsPack")) {
                handler = new ManyBuildingsPackEventHandler(eventId, options);
            } else if(eventType.equals("universal_island")) {
                handler = new UniversalEventHandler(eventId, options);
            } else if(eventType.equals("halloween15")) {
                handler = new Halloween15EventHandler(eventId, options);
            } else if(eventType.equals("thanksgiving15")) {
                handler = new Thanksgiving15EventHandler(eventId, options);
            } else if(eventType.equals("xmas15")) {
                handler = new Xmas15EventHandler(eventId, options);
            } else if(eventType.equals("vd16")) {
                handler = new Valentine16EventHandler(eventId, options);
            } else  {
                Log.e("event init error", "no handler for " + eventType);
            }
        }

        return  handler;
    }

    public int status() {
        return mStatus;
    }
    /**
     * Stores the status and forwards it to the handler, except PENDING, which stays internal while
     * the icon downloads.
     */
    public void setStatus(int aStatus) {
        mStatus = aStatus;
        if(mHandler != null && mStatus != EVENT_STATUS_PENDING)
            mHandler.setStatus(aStatus);

        // Terminal statuses log an "eae" event with the type and then delete the downloaded icon
        // file.
        if(aStatus == EVENT_STATUS_COMPLETED || aStatus == EVENT_STATUS_EXPIRED || aStatus == EVENT_STATUS_REMOVE_OLD_EVENT) {
            LogManager.instance().logEvent("eae", "eventType", mType);
            cleanup();
        }
    }

    /**
     * Removes the file written by onGotIcon. The name comes from remoteIconName, so events without
     * an http URL delete nothing.
     */
    private void cleanup() {
        String name = remoteIconName();
        if(name != null)
            ServiceLocator.getGameService().getActivity().deleteFile(name);
    }

    /**
     * Acts only on ACTIVE events. It returns true only when it has just marked the event EXPIRED.
     * Events with no end time (mTimeEnd 0) are never expired here.
     */
    public boolean checkExpiration() {
        if(mStatus != EVENT_STATUS_ACTIVE)
            return false;

        long curTime = System.currentTimeMillis()/1000;

        if(timeEnd() != 0) {
            long runTimeLeft = timeEnd()-curTime;
            if(runTimeLeft < 0) {
                // Past their end, the three competition types go to DELAYED_FINISH instead of
                // EXPIRED and return false. All other types expire.
                if(mStatus != EVENT_STATUS_EXPIRED && !mType.equals("chestPursuit") && !mType.equals("halloweenResourceCompetition") && !mType.equals("resourcesCompetition")) {
                    setStatus(EVENT_STATUS_EXPIRED);
                    return true;
                } else if(mType.equals("chestPursuit") || mType.equals("halloweenResourceCompetition") || mType.equals("resourcesCompetition"))
                    setStatus(EVENT_STATUS_DELAYED_FINISH);
            } else {

                // Keeps the end no later than now plus mRunTimeLeft. Example: mRunTimeLeft is 300
                // but timeEnd is 1000 seconds away, so mTimeEnd is reset to now+300. Otherwise
                // mRunTimeLeft shrinks to the real remaining time.
                if(runTimeLeft > mRunTimeLeft) {
                    mTimeEnd = curTime + mRunTimeLeft;
                } else {
                    mRunTimeLeft = runTimeLeft;
                }
            }
        }

        return false;
    }

    /**
     * The remaining time is counted from activation, not from now. Example: activation at
     * 1,000,000,000 ms is 1,000,000 s, so a new end of 1,003,600 gives mRunTimeLeft = 3600.
     */
    public void setNewEndTime(long newTime) {
        mTimeEnd = newTime;
        mRunTimeLeft = mTimeEnd - mActivationTime/1000;
    }

    public int eventId() {return mEventId;}

    public int lifeCounter() {return mLifeCounter;}
    public void setLifeCounter(int aLife) {
        mLifeCounter = aLife;
    }

    public long timeEnd() {return mTimeEnd;}
    public long activationTime() {return mActivationTime;}

    /**
     * Falls back in order: the stored icon if the asset exists, then the handler's icon name if
     * that asset exists, then the default event icon.
     */
    public String getIconName() {
        String result = mIcon;
        if(result != null) {
            if(BitmapHelpers.iconExists(result))
                return result;
        }

        if(mHandler != null)
            result = mHandler.iconName();

        if(result != null) {
            if(BitmapHelpers.iconExists(result))
                return result;
        }

        return "events/event_default.png";
    }

    /**
     * Prefers the downloaded "<id>.png" file. If the URL is not http, or the file cannot be
     * decoded, it uses the asset chosen by getIconName.
     */
    public Bitmap getIcon() {
        Bitmap image = null;

        String name = remoteIconName();
        if(name != null)
            image = AndroidHelpers.decodeImage(BitmapHelpers.readDownloadedIcon(name));
        if(image == null)
            image = AndroidHelpers.decodeImage(BitmapHelpers.readIconFromAssets(getIconName()));

        return image;
    }

    /**
     * Notifies the events list so the new icon can be shown.
     */
    public void setIcon(String aIcon) {
        mIcon = aIcon;

        ServiceLocator.getEvents().notifyEvents();
    }

    public boolean displayable() {return mDisplayable;}
    public void setDisplayable(boolean aDisplayable) {
        mDisplayable = aDisplayable;
    }

    public boolean isTimerDisplayable() {return mTimerDisplayable;}
    public void setTimerDisplayable(boolean aDisplayable) {
        mTimerDisplayable = aDisplayable;
    }

    public void setOption(HashMap<String, Object> aOptions) {
        mOptions = aOptions;
    }

    public EventHandlerInterface handler() {
        return mHandler;
    }

    public String getType() {
        return mType;
    }

    /**
     * Returns "" both for a missing subtype and for the literal text "null" that setupEvent stores
     * when the option is absent.
     */
    public String getSubType() {
        if (mSubtype == null)
            return "";

        if (mSubtype.equals("null"))
            return "";

        return mSubtype;
    }

    /**
     * Returns the "label" option cast to String, or null when there are no options or no label.
     */
    public String iconLabel() {
        if(mOptions != null && mOptions.containsKey("label")) {
            Object object = mOptions.get("label");
            if(object != null)
                return (String)object;
        }
        return null;
    }

    public HashMap<String, Object> getOptions() {
        return mOptions;
    }

    public boolean isNew() {
        return mIsNew;
    }

    public void setIsNew(boolean isNew) {
        mIsNew = isNew;
    }

    /**
     * Produces a summary only for handlers implementing EventHandlerInterfaceEx: the handler type,
     * the activation time in milliseconds, and the handler's conditions. Returns null for all
     * other handlers.
     */
    public HashMap<String, Object> getStatus() {
        if(mHandler instanceof EventHandlerInterfaceEx) {
            HashMap<String, Object> status = new HashMap<String, Object>();

            status.put("name", mHandler.type());
            status.put("startTime", mActivationTime);

            Object conditions = ((EventHandlerInterfaceEx)mHandler).getStatus();
            status.put("conditions", conditions);

            return status;
        }
        return null;
    }

    /**
     * Fetches mIconUrl. Success hands off to the OpenGL thread to check the hash and store the
     * file. Failure resets the icon to the default and moves a PENDING event back to its starting
     * status.
     */
    private void downloadIcon() {
        RequestManager.instance().sendGetRequest(mIconUrl, "", 15000, 1, new RequestManager.RequestAdapter() {
            @Override
            public void onSuccess(final int responseCode, final byte[] fData) {
                // The hash check and status change run queued on the Cocos2d OpenGL thread instead
                // of inside the network callback.
                CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        // The MD5 check happens only when a hash came with setupEvent's
                        // downloadData. Otherwise any received data is accepted.
                        if (mIconHash != null) {
                            String hash = Checksum.calcMD5Hash(fData);
                            if (mIconHash.equals(hash)) {
                                onGotIcon(fData);
                                LogManager.instance().logEvent("eae", "type", "loadingImageCompleted","itemId", mIconUrl);
                            } else {
                                // On a hash mismatch, nothing is written. mIconUrl still points to
                                // http, so getIcon finds no file and falls back to the assets.
                                mIcon = "events/event_default.png";
                                if (mStatus == EVENT_STATUS_PENDING) {

                                    if(mManualActivate)
                                        setStatus(EVENT_STATUS_DELAYED_START);
                                    else
                                        setStatus(EVENT_STATUS_ACTIVE);

                                    ServiceLocator.getEvents().notifyEvents();
                                }
                                LogManager.instance().logEvent("eae", "type", "loadingImageFailed","itemId", mIconUrl);
                            }
                        } else {
                            onGotIcon(fData);
                            LogManager.instance().logEvent("eae", "type", "loadingImageCompleted","itemId", mIconUrl);
                        }
                    }
                });
            }

            @Override
            public void onFailure() {
                mIcon = "events/event_default.png";
                if (mStatus == EVENT_STATUS_PENDING) {
                    if(mManualActivate)
                        setStatus(EVENT_STATUS_DELAYED_START);
                    else
                        setStatus(EVENT_STATUS_ACTIVE);

                    ServiceLocator.getEvents().notifyEvents();
                }
                LogManager.instance().logEvent("eae", "type", "loadingImageFailed", "itemId", mIconUrl);
            }

            @Override
            public void onDataReceived(ByteArrayOutputStream result) {

            }

            @Override
            public boolean getCancelFlag() {
                return false;
            }
        });

    }

    /**
     * Builds the local file name from the event id, for example event 42 gives "42.png". It
     * returns null when the URL is missing or does not start with "http".
     */
    private String remoteIconName() {
        if (mIconUrl != null && mIconUrl.startsWith("http"))
            return String.valueOf(mEventId + ".png");

        return null;
    }

    /**
     * Saves the icon bytes in app-private storage, then points mIcon at the URL. If an IO
     * exception occurs, it returns early: the status stays PENDING and no notification is sent.
     */
    private void onGotIcon(byte[] iconData) {
        GameService gameService = ServiceLocator.getGameService();
        Context ctx = gameService.getActivity();

        try {
            FileOutputStream outputStream = ctx.openFileOutput(remoteIconName(), Context.MODE_PRIVATE);
            outputStream.write(iconData);
            outputStream.close();
            mIcon = mIconUrl;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Only a waiting event is moved on. An event whose status changed during the download
        // keeps that status.
        if (mStatus == EVENT_STATUS_PENDING) {
            if(mManualActivate)
                setStatus(EVENT_STATUS_DELAYED_START);
            else
                setStatus(EVENT_STATUS_ACTIVE);
        }
        ServiceLocator.getEvents().notifyEvents();
    }

    /**
     * Schedules up to two reminders, one hour (3600 s) and one day (86400 s) before the end. Each
     * task is keyed by type plus interval, for example "xmas3600", so scheduling again for the
     * same type uses the same keys.
     */
    public void scheduleNotification() {
        final long curTime = (long) TimeSource.timeStatic();
        final long eventEndTime = timeEnd();
        long[] intervals = new long[2];
        intervals[0] = 3600;
        intervals[1] = 86400;
        for (int i = 0; i < 2; i++) {
            long endTimeDiff = eventEndTime - curTime;
            // delay is the time until the reminder fires. Only positive delays are scheduled, so a
            // reminder whose time has already passed is skipped.
            final long delay = endTimeDiff - intervals[i];
            // The day-before reminder is removed when the hour-before one would fire. Example: the
            // end is 100000 s away, so the hour reminder has delay 96400 and remove 100000, and
            // the day reminder has delay 13600 and remove 96400.
            if (i == 1) endTimeDiff -= 3600;
            final long removeDelay = endTimeDiff;
            if (delay > 0) { // если есть от чего отсчитывать
                GameService.NotificationTask task = new GameService.NotificationTask() {
                    @Override
                    public void schedule(NotificationHelper notificationHelper) {
                        String tickerText = CCDirector.sharedDirector().getActivity().getResources().getString(R.string.notify_tickerText);
                        String eventTitle;
                        if (getOptions().containsKey("title")) {
                            eventTitle = (String) getOptions().get("title") + " ";
                        } else {
                            eventTitle = Game.getStringById(getType() + "_eventName");
                        }

                        if (eventTitle.contains(getType() + "_eventName")) // Не смогли достать название события
                            eventTitle = "";

                        HashMap<String, Object> data = notificationHelper.getNotificationByType("event_ending");
                        String title = Game.getStringById((String) data.get("title"));
                        String text = Game.getStringById((String) data.get("text"));
                        text = String.format(text, eventTitle);

                        if (NotificationProhibitionSystem.isLocalNotificationOn(11)) {
                            notificationHelper.scheduleLocalNotification(tickerText, NotificationHelper.notificationIcon(), title, text, delay * 1000, removeDelay * 1000);
                        }
                    }
                };
                // The seconds values captured here are multiplied by 1000 only when the game
                // service runs the task and calls schedule.
                ServiceLocator.getGameService().addNotificationTask(getType() + intervals[i], task);
            }
        }
    }
}
