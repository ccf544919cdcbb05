/*
 * Holds the game's shared constants: integer state codes and bit flags, event name strings,
 * endpoint and tracking URLs in a default and a _PT set, format patterns, fixed map coordinates,
 * touch priorities and request codes. Most are compile-time constants that javac copies into each
 * class using them, so changing a value here means recompiling those classes. DPI, DENSITY and the
 * CGPoint coordinates are the exception: they are built when the class is first initialized, and
 * the first two read the running activity's display metrics through CCDirector.
 */
package com.garsanex.android.island;

import org.cocos2d.nodes.CCDirector;
import org.cocos2d.types.CGPoint;

public class Constants {

    /**
     * Same text as the package declaration above; keep the two in step if the package is renamed.
     */
    public static final String PACKAGE_NAME = "com.garsanex.android.island";

    /**
     * Building placement modes 0, 1 and 2; road placement below reuses 0 and 1, so a value only
     * has meaning together with the mode set it came from.
     */
    public static final int PLACE_BUILDING_DISABLED = 0;
    public static final int PLACE_BUILDING_ENABLED = 1;
    public static final int PLACE_BUILDING_FINISHED = 2;

    /**
     * Road placement has only the off and on states, and their numbers equal
     * PLACE_BUILDING_DISABLED and PLACE_BUILDING_ENABLED, so the two sets cannot be told apart by
     * value alone.
     */
    public static final int PLACE_ROAD_DISABLED = 0;
    public static final int PLACE_ROAD_ENABLED = 1;

    public static final String EXPEDITIONS_CHANGED = "expeditionsChanged";

    public static final String IMG_URL = "https://ssl.gstatic.com/android/market/com.garsanex.android.island/hi-124-6";


    public static final String APP_INSTALL_URL = "https://market.android.com/details?id=com.garsanex.android.island";
    /**
     * Each default share entry here has a _PT counterpart below that differs only by ending in
     * _ilha instead of _island.
     */
    public static final String FB_POST_REF_URL = "http://links.example/fbi_island";
    public static final String FB_POST_SCREENSHOT_URL = "http://links.example/fbp_island";
    public static final String FB_POST_ACHI_URL = "http://links.example/fbo_island";
    public static final String FB_POST_AUTH_URL = "http://links.example/fba_island";
    public static final String FB_POST_URL2 = "http://links.example/fbt_island";

    public static final String FB_POST_REF_URL_PT = "http://links.example/fbi_ilha";
    public static final String FB_POST_SCREENSHOT_URL_PT = "http://links.example/fbp_ilha";
    public static final String FB_POST_ACHI_URL_PT = "http://links.example/fbo_ilha";
    public static final String FB_POST_AUTH_URL_PT = "http://links.example/fba_ilha";
    public static final String FB_POST_URL2_PT = "http://links.example/fbt_ilha";

    public static final String FACEBOOK_GROUP_URL = "https://www.facebook.com/IslandGame/community";


    /**
     * Each STAT_ link is STAT_URL with a link code appended; for example STAT_URL followed by
     * fbi_island gives exactly STAT_FB_REF, so a new tracked link can be built the same way.
     */
    public static final String STAT_FB_REF = "http://links.example/action.php?type=post&link=fbi_island";
    public static final String STAT_FB_SCREENSHOT = "http://links.example/action.php?type=post&link=fbp_island";
    public static final String STAT_FB_ACHI = "http://links.example/action.php?type=post&link=fbo_island";
    public static final String STAT_FB_AUTH = "http://links.example/action.php?type=post&link=fba_island";
    public static final String STAT_FB_LVL = "http://links.example/action.php?type=post&link=fbt_island";

    public static final String STAT_FB_REF_PT = "http://links.example/action.php?type=post&link=fbi_ilha";
    public static final String STAT_FB_SCREENSHOT_PT = "http://links.example/action.php?type=post&link=fbp_ilha";
    public static final String STAT_FB_ACHI_PT = "http://links.example/action.php?type=post&link=fbo_ilha";
    public static final String STAT_FB_AUTH_PT = "http://links.example/action.php?type=post&link=fba_ilha";
    public static final String STAT_FB_LVL_PT = "http://links.example/action.php?type=post&link=fbt_ilha";

    public static final String STAT_TW_REF = "http://links.example/action.php?type=post&link=twi_island";
    public static final String STAT_TW_SCREENSHOT = "http://links.example/action.php?type=post&link=twp_island";
    public static final String STAT_TW_ACHI = "http://links.example/action.php?type=post&link=two_island";
    public static final String STAT_TW_AUTH = "http://links.example/action.php?type=post&link=twa_island";
    public static final String STAT_TW_LVL = "http://links.example/action.php?type=post&link=twt_island";

    public static final String STAT_TW_REF_PT = "http://links.example/action.php?type=post&link=twi_ilha";
    public static final String STAT_TW_SCREENSHOT_PT = "http://links.example/action.php?type=post&link=fbp_ilha";
    public static final String STAT_TW_ACHI_PT = "http://links.example/action.php?type=post&link=two_ilha";
    public static final String STAT_TW_AUTH_PT = "http://links.example/action.php?type=post&link=twa_ilha";
    public static final String STAT_TW_LVL_PT = "http://links.example/action.php?type=post&link=twt_ilha";


    /**
     * The email pair capitalizes Island and Ilha in its link code, unlike the lowercase FB and TW
     * codes above.
     */
    public static final String STAT_EMAIL = "http://links.example/action.php?type=post&link=mail_Island";

    public static final String STAT_EMAIL_PT = "http://links.example/action.php?type=post&link=mail_Ilha";

    /**
     * Powers of two (2, 4, 8, 16), so several can be OR-ed into one int and tested with a mask;
     * for example SPECIAL_EVENT_ACTIVE | SPECIAL_EVENT_EASTER is 10, and 10 & SPECIAL_EVENT_XMAS
     * is 0.
     */
    public static final int SPECIAL_EVENT_ACTIVE = 2;

    public static final int SPECIAL_EVENT_XMAS = 4;

    public static final int SPECIAL_EVENT_EASTER = 8;

    public static final int SPECIAL_FAIL_SAVE = 16;

    public static final String FB_GROUP_ID = "IslandAndroid";

    /**
     * Base shared by the STAT_ links above; append a link code to it.
     */
    public static final String STAT_URL = "http://links.example/action.php?type=post&link=";

    /**
     * Format pattern with one %s slot, filled through String.format with a single argument placed
     * before the query string.
     */
    public static final String IMAGE_URL = "http://images.example/images/fb/%s?v=2";

    /**
     * Test-server entries; the URL_ aliases and SERVER_EP_URL below are each bound to a release
     * entry, not to these.
     */
    public static final String DEBUG_URL_ANDROID = "http://test-server.example/ep.php";
    public static final String DEBUG_URL_AMAZON = "http://test-server.example/ep.php";

    public static final String DEBUG_URL = "http://test-server.example/ep.php";

    public static final String RELEASE_URL = "https://api.example/ep.php";

    public static final String RELEASE_URL_ANDROID = "https://api.example/ep.php";
    public static final String RELEASE_URL_AMAZON = "http://amazon-server.example/ep.php";

    /**
     * Each alias is bound to a release entry; pointing a build at another server means reassigning
     * the alias rather than editing the RELEASE_ values it copies.
     */
    public static final String URL_ANDROID = RELEASE_URL_ANDROID;
    public static final String URL_AMAZON = RELEASE_URL_AMAZON;


    public static final String GIGAM_FIRST_RUN_STATISTICS_URL = "https://links.example/install.php?android-64";

    public static final String APP_ICON_IMAGE = "island.png";

    /**
     * Pattern with one %s; for example String.format(LEVEL_UP_IMAGE, "7") yields
     * icon84_levelup_7.png.
     */
    public static final String LEVEL_UP_IMAGE = "icon84_levelup_%s.png";

    /**
     * Same string as RELEASE_URL and RELEASE_URL_ANDROID.
     */
    public static final String SERVER_EP_URL = RELEASE_URL;


    public static final String GI_APP_KEY = "YOUR_APP_KEY";
    public static final String GI_SECRET_KEY = "YOUR_SECRET_KEY";

    /**
     * Used as event names; keep each value distinct so two events never share one name.
     */
    public static final String ACTION_SHOW_CONTEXT = "ActionShowContext";

    public static final String ACTION_TOGGLE_VISIBILITY = "ActionToggleVisibility";

    public static final String ACTION_HIDE_SHOP = "ActionHideShop";
    public static final String ACTION_HIDE_WAREHOUSE = "ActionHideWarehouse";
    public static final String ACTION_SHOW_SHOP = "ActionShowShop";
    public static final String ACTION_NEW_GAME = "ActionNewGame";
    public static final String ACTION_NEXT_ZOOM = "ActionNextZoom";
    public static final String ACTION_BUILDING_BUY = "ActionBuildingBuy";
    public static final String ACTION_CLOSE_CHESTPURSUIT = "ActionCloseChestPursuit";
    public static final String ACTION_CLOSE_DONATPURSUIT = "ActionCloseDonatPursuit";
    public static final String ACTION_CLOSE_WINDOW = "ActionCloseWindow";
    public static final String ACTION_RELOCATE_BUILDING = "ActionRelocateBuilding";

    public static final String ACTION_UPDATE_CHEST_PURSUIT_PACK_WINDOW = "ActionUpdateChestPursuitPackWindow";
    public static final String ACTION_UPDATE_CHEST_PURSUIT_WINDOW = "ActionUpdateChestPursuitWindow";
    public static final String ACTION_UPDATE_DONAT_PURSUIT_PACK_WINDOW = "ActionUpdateDonatPursuitPackWindow";
    public static final String ACTION_UPDATE_DONAT_PURSUIT_WINDOW = "ActionUpdateDonatPursuitWindow";
    public static final String ACTION_UPDATE_RESOURCES_DISCOUNT_WINDOW = "ActionUpdateResourcesDiscountWindow";

    /**
     * Offsets in seconds at 86400 per day: MARATHON_START is 86400 (one day) and MARATHON_END is
     * 172800 (two days).
     */
    public static final int MARATHON_START = 1 * 86400;
    public static final int MARATHON_END = 2 * 86400;

    public static final int MARATHON_MONEY3 = 0;

    public static final int HALLOWEEN_EVENT_SPECFLAG = 1;
    public static final String ACTION_SELECT_BUILDING = "ActionSelectBuilding";
    public static final String ACTION_PLACE_BUILDING = "ActionPlaceBuilding";
    public static final String ACTION_PLACE_ROTATE = "ActionPlaceRotate";
    public static final String ACTION_PLACE_OK = "ActionPlaceOk";
    public static final String ACTION_PLACE_CANCEL = "ActionPlaceCancel";
    public static final String ACTION_PLACE_ROAD = "ActionPlaceRoad";
    public static final String ACTION_REMOVE_STUFF = "ActionRemoveStuff";

    public static final String ACTION_STORE_GIFT_TO_WAREHOUSE = "ActionStoreGiftToWarehouse";

    public static final String ACTION_VALENTINEWINDOW_HIDE = "ActionValentineWindowHide";

    public static final String NOTIFY_PREFIX = "Notify_";

    public static final String NOTIFY_BUFF_COMPLETE = "NotifyBuffComplete";

    public static final String NOTIFY_QUEST_FINISH = "NotifyQuestFinish";
    public static final String NOTIFY_CHECK_TREASURE_MAPS = "NotifyCheckTreasureMaps";
    public static final String NOTIFY_INAPP_BUILDING_SET = "NotifyInAppBuildingSet";
    public static final String NOTIFY_GAME_LOADED = "NotifyGameLoaded";
    public static final String NOTIFY_ISLAND_UNLOADING = "NotifyIslandLoading";
    public static final String NOTIFY_GAME_UPDATED = "NotifyGameUpdated";
    public static final String NOTIFY_MAP_LOADED = "NotifyMapLoaded";
    public static final String NOTIFY_MAP_LOADED_FOR_EXPAND_LABEL = "NotifyMapLoadedForExpandLabel";

    public static final String NOTIFY_BUFF_CHANGED = "NotifyBuffChanged";
    public static final String NOTIFY_ISLAND_SWITCHED = "NotifyMapSwitched";
    public static final String NOTIFY_BUILDING_BUILT = "NotifyBuildingBuilt";
    public static final String NOTIFY_BUILDING_UPGRADE = "NotifyBuildingUpgrade";
    public static final String NOTIFY_BUILDING_REMOVED = "NotifyBuildingRemoved";
    public static final String NOTIFY_PERSON_REMOVED = "NotifyPersonRemoved";
    public static final String NOTIFY_ORIENTATION_CHANGED = "NotifyOrientationChanged";

    public static final String NOTIFY_TIME_CHANGED = "NotifyTimeChanged";
    public static final String NOTIFY_RESOURCES_BOUGHT = "NotifyResourcesBought";
    public static final String NOTIFY_CHEST_PURSUIT_PACK_BOUGHT = "NotifyChestPursuitPackBought";
    public static final String NOTIFY_DONAT_PURSUIT_PACK_BOUGHT = "NotifyDonatPursuitPackBought";
    public static final String NOTIFY_TRADERSHOP_ITEM_BOUGHT = "NotifyTradershopItemBought";
    public static final String NOTIFY_BLUEPRINT_BOUGHT = "NotifyBlueprintBought";
    public static final String NOTIFY_RESOURCES_PACK_BOUGHT = "NotifyResourcesPackBought";
    public static final String NOTIFY_ENERGY_CHANGED = "NotifyEnergyChanged";
    public static final String NOTIFY_RANDOM_CHEST_PACK_BOUGHT = "NotifyRandomChestPackBought";
    public static final String NOTIFY_HOLIDAY_RESOURCES_BOUGHT = "NotifyHolidayResourcesBought";

    public static final String NOTIFY_SELECT_BUILDING = "NotifySelectBuilding";
    public static final String NOTIFY_PLACE_BUILDING = "NotifyPlaceBuilding";
    public static final String NOTIFY_PLACE_ROAD = "NotifyPlaceRoad";
    public static final String NOTIFY_TRADERSHOP_UPDATEGRID_VIEW = "NotifyTraderShopUpdateGridView";


    public static final String NOTIFY_HIDE_SPLASH = "NotifySplashHide";
    public static final String NOTIFY_HIDE_BLOCK_LAYOUT = "NotifyHideBlockLayout";

    public static final String NOTIFY_GPS_STATE_CHANGED = "NotifyGpsStateChanged";
    public static final String NOTIFY_LEVEL_UP = "NotifyLevelUp";

    public static final String NOTIFY_SHINE_ANIMATION_CHANGE = "NotifyShineAnimationChange";

    public static final String NOTIFY_CHEST_OPENED = "NotifyChestOpened";

    public static final String NOTIFY_FACEBOOK_GROUP_VISITED = "NotifyFacebookGroupVisited";

    public static final String NOTIFY_BORDER_DRAW = "NotifyBorderDraw";

    public static final String NOTIFY_RESOURCES_DISCOUNT_WAREHOUSE_WINDOW_OPEN = "NotifyRDWarehouseWindow";

    public static final String NOTIFY_PHAROS_IS_ACTIVE = "NotifyPharosIsActive";
    public static final String NOTIFY_BRIDGE_IS_ACTIVE = "NotifyBridgeIsActive";
    public static final String NOTIFY_BRIDGE_IS_ACTIVE_EXPAND_LABEL = "NotifyBrindgeIsActiveExpandLabel";

    public static final String NOTIFY_REGION_UNLOCK_FOR_QUEST_ACTIVE = "NotifyRegionUnlockForQuestActive";

    /**
     * Posted by ContentManager: NOTIFY_PACK_UNLOCK carries a map with "name" and "timeEnd" as user
     * info, while NOTIFY_PACK_LOCK carries only the pack name string, so observers must read the
     * two differently.
     */
    public static final String NOTIFY_PACK_UNLOCK = "NotifyPackUnLock";
    public static final String NOTIFY_PACK_LOCK = "NotifyPackLock";

    public static final String NOTIFY_WEAPON_WALKER_REMOVE = "NotifyWeaponWalkerRemove";

    public static final String NOTIFY_MAP_NO_PLACE = "NotifyMapNoPlace";

    public static final String NOTIFY_CANCEL_BUILDING = "NotifyCancelBuilding";

    public static final String NOTIFY_TALER_SHOP_UPDATE = "NotifyTalerShopUpdate";

    public static final String NOTIFY_ADMIN_BUFF_COMPLETE = "NotifyAdminBuffComplete";
    
    public static final String NOTIFY_TUTORIAL_STEP_CHANGED = "NotifyTutorialStepChanged";
    public static final String NOTIFY_UPDATE_WINDOWS = "NotifyUpdateWindows";
    
    public static final String NOTIFY_MINIGAME_ENERGY_CHANGED = "NotifyMinigameEnergyChanged";
    public static final String NOTIFY_PVP_ENERGY_CHANGED = "NotifyPvPEnergyChanged";

    public static final String NOTIFY_MINIGAME_DIFFICULTY_CHANGED = "NotifyMinigameDifficultyChanged";

    public static final String NOTIFY_MULTISTAGE_BUILDING_UPDATE = "NotifyMultistageBuildingUpdate";

    public static final String NOTIFY_SUPERHERO_BUILDING_UPDATE = "NotifySuperheroBuildingUpdate";
    public static final String NOTIFY_MAP_ZOOM_CHANGED = "NotifyMapZoomChanged";

    public static final String NOTIFICATION_CLAN_NOTIFY_COUNT_CHANGED = "NotificationNotifyCountChanged";
    public static final String NOTIFICATION_WALL_NOTIFY_COUNT_CHANGED = "NotificationWallCountChanged";
    public static final String NOTIFICATION_GIFT_BOX_CHANGED = "NotificationGiftBoxChanged";

    public static final String NOTIFICATION_EVENTS_CHANGED = "NotificationEventsChanged";

    public static final String NOTIFICATION_FBREGISTRATION_CHANGED = "NOTIFICATION_FBREGISTRATION_CHANGED";
    public static final String NOTIFICATION_TWITTERREGISTRATION_CHANGED = "NOTIFICATION_TWITTERREGISTRATION_CHANGED";
    public static final String NOTIFICATION_VKREGISTRATION_CHANGED = " NOTIFICATION_VKREGISTRATION_CHANGED";

    public static final int TRADER_SHOP_RETURN_TRADER_PRICE = 5;
    public static final int TRADER_SHOP_UPDATE_CONTENT_ALL_PRICE = 5;
    public static final int TRADER_SHOP_ITEMS_COUNT = 4;

    public static final int IMMEDIATELY_LOG_LEVEL = 5;

    /**
     * Not compile-time constants: both are computed once in the static initializer, the first time
     * code reads a non-constant field of this class, so CCDirector must already hold its activity
     * by then; any exception thrown here surfaces as ExceptionInInitializerError and leaves
     * Constants unusable for the rest of the process. densityDpi is an int widened to float, and
     * density is the scale against the 160 dpi baseline, e.g. 1.5 at 240 dpi.
     */
    public static final float DPI = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().densityDpi;
    public static final float DENSITY = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;

    /**
     * Request codes; activity results are told apart by code, so 999 and REQUEST_CODE_IAB's 10001
     * must stay different from each other and from any other code the same activity uses.
     */
    public static final int REQUEST_CODE_ORKUT = 999;

    /**
     * Fixed map positions built once at class initialization; final fixes only the reference, and
     * every user shares the same CGPoint object, so code that needs an adjusted point should copy
     * it first.
     */
    public static final CGPoint BRIDGE_COORD = CGPoint.ccp(49,  104);
    public static final CGPoint PIER_COORD = CGPoint.ccp(42, 65);
    public static final CGPoint ADMIN_COORD = CGPoint.ccp(51, 59);



    public static final String PVP_STELA_BUILDING_NAME = "pvp_stela";

    public static final float SCALE_FOR_DROP = 0.5f;

    /**
     * In the cocos2d touch dispatcher a lower priority number receives touches earlier, so the
     * panel (-50) sees a touch before the map (50), which sees it before the map layer (60).
     */
    public static final int PANEL_TOUCH_PRIORITY = -50;

    public static final int MAP_LAYER_TOUCH_PRIORITY = 60;

    public static final int MAP_TOUCH_PRIORITY = 50;

    public static final int REQUEST_CODE_IAB = 10001;
}
