/*
 * Runs a map building whose trader alternates on a timer between a home phase, when it uses its
 * active symbol, and an away phase, when it uses its inactive symbol, and keeps a saved list of
 * shop offers. update() drives the cycle. While broken, it unlocks the building and starts a
 * repair quest once the player reaches the configured minimum level outside guest mode. While
 * working, it flips mIsHome when the phase length has passed, and regenerates the sold offers on
 * each departure. recalcTime() runs on the GL thread whenever "NotifyTimeChanged" is posted and
 * realigns _stateStartTime to the cycle. getRandomItems() builds a full offer list from
 * StaticInfo.traderShop() data, and updateContent() refills only sold slots from such lists.
 * dictionary() and loadFromDictionary() persist the flags, the buff latch and the offer list.
 */
package com.garsanex.android.island.buildings;

import android.util.Log;

import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.common.TimeSource;
import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.activators.TraderActivator;
import com.garsanex.android.island.bonuses.Bonus;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.map.LogicMap;
import com.garsanex.android.island.quest.QuestActivator;
import com.garsanex.android.island.restrictions.Restriction;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.dealershop.TraderWindow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.cocos2d.nodes.CCDirector;

public class TraderBuilding extends ActivatingBuilding
{
    /**
     * Becomes true once, in update(), when the unlocking conditions hold; onClick() shows a
     * "disabled" alert instead of the normal click while this is false.
     */
    private boolean mIsUnlocked;
    private Random rnd = new Random();
    private boolean magazineGiveOut = false;
    private boolean pharosGiveOut = false;
    /**
     * True during the home phase and false during the away phase; the constructor and activate()
     * start it at true.
     */
    private boolean mIsHome;
    /**
     * Latched on departure while the return-time buff is positive, and cleared on return only if
     * the buff has dropped to zero; while set, inactiveTime() is shortened.
     */
    private boolean mBuffLeoReturnTimeActivated = false;
    /**
     * Offer list of HashMaps carrying at least "name", "isBlueprint", "resources" and "sold",
     * where "sold" is the string "true" or "false". updateContent() treats the first four entries
     * as regular slots and an optional fifth entry as the enchant slot.
     */
    private ArrayList<Object> tradeShopContent = new ArrayList<Object>();

    /**
     * Time-change messages can arrive on any thread, so the work is posted to the GL thread. There
     * the phase is realigned first, then update() can act on it, and the symbol is reapplied for
     * the resulting phase.
     */
    private NotificationObserver mObserver = new NotificationObserver("NotifyTimeChanged") {
        @Override
        public void onMessage(Object arg1, Object arg2) {
            ServiceLocator.getGameService().runOnGlThread(new Runnable() {
                @Override
                public void run() {
                    recalcTime();
                    update();
                    if (_state == STATE_WORKING) {
                        setActivatedSymbol();
                    }
                }
            });
        }
    };

    public boolean isHome() {
        return mIsHome;
    }
    public boolean isUnlock() {
        return mIsUnlocked;
    }

    /**
     * Registers the time-change observer for the lifetime of the building and starts in the home
     * phase.
     */
    public TraderBuilding(LogicMap map, String type)
    {
        super(map, type);
        NotificationCenter.defaultCenter().addObserver(mObserver);
        mIsHome = true;
    }

    @Override
    public QuestActivator createActivator() {
        return new TraderActivator(_map, this);
    }

    @Override
    public void activatedClick() {
        TraderWindow.show(this);
    }

    @Override
    public boolean canBreak() {
        return false;
    }

    @Override
    public void onBroken()
    {
    }

    @Override
    public void onRepaired()
    {
    }

    @Override
    public boolean canMove()
    {
        return false;
    }

    @Override
    public boolean canUpgrade()
    {
        return false;
    }

    @Override
    public boolean canDestroy()
    {
        return false;
    }

    @Override
    public void onClick() {
        // A locked trader shows an alert that quotes minLevel() as the format argument; the sound
        // below plays in both branches.
        if(mIsUnlocked)
            super.onClick();
        else
            AlertLayer.showAlert(CCDirector.theApp.getString(R.string.traderDisabledTitle),
                                 CCDirector.theApp.getString(R.string.traderDisabledText, minLevel()),
                                 CCDirector.theApp.getString(R.string.buttonOkText), null);
        SoundSystem.playSound(R.raw.trader_open);
    }

    @Override
    public boolean canBeCleaned() {
        return false;
    }

    @Override
    public boolean canWarehouseStore() {
        return false;
    }

    @Override
    public boolean canPay()
    {
        return false;
    }

    @Override
    public boolean isBucksBuilding() {
        return false;
    }

    @Override
    public boolean isPiastresProfit() {
        return true;
    }

    @Override
    public void update()
    {
        super.update();

        // Only the broken and working states are handled; any other state leaves the trader
        // untouched.
        switch(_state)
        {
            case STATE_BROKEN:
                // The !mIsUnlocked check makes the repair quest activate only once, even though
                // this runs on every update.
                if (checkUnlockingConditions() && !mIsUnlocked) {
                    Log.e("TraderBuilding", "STATE_BROKEN + time to activate quests");
                    mIsUnlocked = true;
                    ServiceLocator.getQuestService().activateQuest("quest_trader_repair");
                }
                break;

            case STATE_WORKING:
                // Departure needs the home phase, the activated flag and a state time of at least
                // activeTime(). For example, with activeTime 100 and stateTime 100, the trader
                // leaves; at 99 it stays.
                if(stateTime()>=activeTime() && mIsActivated && mIsHome)
                {
                    Log.e("TraderBuilding", "STATE_WORKING + go away");
                    // The state is set again to STATE_WORKING instead of being changed, so only
                    // mIsHome and the symbol distinguish the away phase from the home phase.
                    setState(STATE_WORKING);
                    setSymbol(inactiveSymbol());
                    mIsHome = false;
                    Log.e("TraderBuilding", "updateContent");
                    // Offers are refreshed as the trader leaves, so the replacement for sold items
                    // shows up for the next home phase.
                    updateContent();
                    // The buff is checked only at departure, so a buff gained while the trader is
                    // away does not shorten the current away phase.
                    if (ServiceLocator.getBonuses().valueForBuffParam("global_decrease_leo_time_to_return_buff") > 0) {
                        mBuffLeoReturnTimeActivated = true;
                    }
                    // Tells any open shop grid that the content changed.
                    NotificationCenter.defaultCenter().postNotification("NotifyTraderShopUpdateGridView",null,null);
                }
                else if (stateTime()>=inactiveTime() && mIsActivated && !mIsHome) {

                    Log.e("TraderBuilding", "STATE_WORKING + go home");
                    setState(STATE_WORKING);
                    setSymbol(activeSymbol());
                    mIsHome = true;
                    // The latch is kept while the buff is still positive, so the next away phase
                    // is shortened as well.
                    if (ServiceLocator.getBonuses().valueForBuffParam("global_decrease_leo_time_to_return_buff") == 0) {
                        mBuffLeoReturnTimeActivated = false;
                    }
                }
            break;
        }
    }

    private boolean checkUnlockingConditions() {
        // Both conditions are needed: the level must be at least minLevel(), and guest mode blocks
        // unlocking whatever the level.
        return ( ((ServiceLocator.getProfileState().getLevel()) >= minLevel()) && (!ServiceLocator.getGameService().isGuestMode()) );
    }

    /**
     * Puts an activated trader into its home phase with the active symbol, whatever phase it was
     * in before.
     */
    public void activate() {
        mIsActivated = true;
        setState(STATE_WORKING);
        setSymbol(activeSymbol());
        mIsHome = true;
    }

    public void setHome(boolean isHome) {
        this.mIsHome = isHome;
    }

    @Override
    protected int repairTime()
    {
        return AndroidHelpers.getIntValue(_info.get("repair_time"));
    }

    @Override
    public int repairCost()
    {
        return AndroidHelpers.getIntValue(_info.get("repair_cost"));
    }

    @Override
    public HashMap<String, Object> dictionary() {
        // Adds the trader's own keys on top of the base building's saved fields;
        // loadFromDictionary() reads the same keys back.
        HashMap<String, Object> d = super.dictionary();
        d.put("isUnlocked", mIsUnlocked);
        d.put("isHome", mIsHome);
        d.put("traderShopContent", tradeShopContent);
        d.put("buffLeoReturnTimeActivated", mBuffLeoReturnTimeActivated);
        return d;
    }

    @Override
    public void loadFromDictionary(HashMap<String, Object> dict) {
        super.loadFromDictionary(dict);
        // "isUnlocked", "isHome" and "traderShopContent" are cast without a presence check, so a
        // saved map must contain them; a missing Boolean fails on unboxing.
        mIsUnlocked = (Boolean) dict.get("isUnlocked");
        mIsHome = (Boolean) dict.get("isHome");
        tradeShopContent = (ArrayList<Object>) dict.get("traderShopContent");
        // The buff latch is optional in saved data; when it is absent, the field keeps its current
        // value.
        if (dict.containsKey("buffLeoReturnTimeActivated")) {
            mBuffLeoReturnTimeActivated = (Boolean) dict.get("buffLeoReturnTimeActivated");
        }
        // The symbol is not part of the saved map, so it is rebuilt from the restored phase.
        if (_state == STATE_WORKING) {
            setActivatedSymbol();
        }
    }

    protected void setActivatedSymbol() {
        // A building that is not activated keeps whatever symbol it already has.
        if (mIsActivated && mIsHome) {
            setSymbol(activeSymbol());
        } else if (mIsActivated && !mIsHome) {
            setSymbol(inactiveSymbol());
        }
    }

    /**
     * Realigns _stateStartTime so that stateTime() is the time spent in the current phase, using
     * the phase length for one home-plus-away cycle. For example, with activeTime 100 and
     * inactiveTime 50, the full period is 150; an elapsed time of 370 gives a shift of 70. While
     * home, 70 < 100 keeps the trader home with a state time of 70. A shift of 120 would send the
     * trader away with a state time of 20.
     */
    public void recalcTime() {

        /* Проверка по состояниям */
        long fullPeriod = (activeTime() + inactiveTime());
        double now = TimeSource.timeStatic() - _stateStartTime;
        // A clock moved backwards would make the elapsed time negative; it is clamped to zero so
        // the modulo stays in range.
        if (now < 0) {
            now = 0.0;
        }
        double activateTimeShift = now % fullPeriod;

        /* если пришло время содержимого лавки лео сделать регенерацию */
        if (mIsHome && !(now < (double) activeTime()) ) {
            updateContent();
        }

        if (mIsHome) {
            if (activateTimeShift < activeTime()) {
                _stateStartTime = TimeSource.timeStatic() - activateTimeShift;
            } else {
                mIsHome = false;
                _stateStartTime = TimeSource.timeStatic() - (activateTimeShift - activeTime());
            }
        } else {
            if (activateTimeShift < inactiveTime()) {
                _stateStartTime = TimeSource.timeStatic() - activateTimeShift;
            } else {
                _stateStartTime = TimeSource.timeStatic() - (activateTimeShift - inactiveTime());
                mIsHome = true;
            }
        }
    }

    public void traderShopContentReset() {
        tradeShopContent.clear();
    }

    private int minLevel() {
        // Reads from the global "trader" config; the Integer cast needs the key to be present and
        // numeric.
        return (Integer) traderConfig().get("minLevel");
    }

    public int activeTime() {
        return (Integer) traderConfig().get("activeTime");
    }

    /**
     * Applies a percentage cut while the buff latch is set. For example, a base of 3600 with a
     * buff value of 25 gives a factor of 0.75, so the result is 2700. The compound multiply
     * truncates back to int.
     */
    public int inactiveTime() {
        int result = (Integer) traderConfig().get("inactiveTime");
        if (mBuffLeoReturnTimeActivated) {
            float value = ServiceLocator.getBonuses().valueForBuffParam("global_decrease_leo_time_to_return_buff") / 100.0f;
            if (value > 0) {
                result *= (1.0f - value);
            }
        }

        return result;
    }

    public String activeSymbol() {
        return (String) traderConfig().get("activeSymbol");
    }

    public String inactiveSymbol() {
        return (String) traderConfig().get("inactiveSymbol");
    }

    private HashMap<String, Object> traderConfig() {
        // Every timing, level and symbol value comes from this one config map, which is read again
        // on each call.
        return (HashMap<String, Object>) ServiceLocator.getGlobalConfig().get("trader");
    }



    /* Методы, возвращающие содержимое лавки торговца*/
    //region

    public ArrayList<Object> getTraderShopContent() {
        return tradeShopContent;
    }
    /**
     * Replaces the list reference rather than copying it, and saves the game immediately, so
     * callers should not keep changing the passed list afterwards.
     */
    public void setTraderShopContent(ArrayList<Object> array){
        tradeShopContent = array;
        ServiceLocator.getGameService().saveGame();
    }

    /**
     * Refills sold slots among the first four offers, then fixes the enchant slot and saves. An
     * empty offer list is left as it is, because nothing has been generated to refill yet.
     */
    public void updateContent() {

        StaticInfo.instance();
        HashMap<String, Object> data = StaticInfo.traderShop();
        ArrayList<Object> resources = (ArrayList<Object>) data.get("resources");

        ArrayList<Integer> soldIndexs = new ArrayList<Integer>();
        magazineGiveOut = false;
        pharosGiveOut = false;

        // Decides whether a non-quest blueprint may take slot index 3; any blueprint already in
        // the first four slots turns this off below.
        boolean blueprgiveOutSlot4 = rnd.nextBoolean();

        if (tradeShopContent.size() == 0) {
            return;
        }
        /* сделаем проверку  на проданные позиции и на blueprint */
        /* если слот с  индексом 4 занят blueprint то не будем больше генерить blueprint */
        for (int i = 0; (i < tradeShopContent.size() && i < 4); i ++) {

            HashMap<String, Object> items = (HashMap<String, Object>) tradeShopContent.get(i);
            String iName = (String) items.get("name");
            // "sold" must be present as a String, because equals() is called on it.
            String sold = (String)items.get("sold");

            if (items.containsKey("isBlueprint")) {
                if ( (Boolean)items.get("isBlueprint") ) {
                    blueprgiveOutSlot4 = false;
                }
            }

            /* Запомним индекс проданных позиций, учитываем нужно ли генерить blueprint*/
            if (sold.equals("true")) {
                Log.e("soldindex","true");
                soldIndexs.add(i);
            }
        }

        /* если не указано проданных позиций, то помечаем одну, как проданную */
        if (soldIndexs.size() == 0) {
            soldIndexs.add(new Random().nextInt(4));
        }

        /* теперь в соответствии с индексами проданных позиций генирируем новый итем в соответствии, маппим или быструю генерацию */
        for (int i = 0; i < soldIndexs.size(); i++) {

            int solditemindex = (int) soldIndexs.get(i);

            /* если проданная позиция == 3 и blueprint еще не выдан, поставим на нее случайный неквестовый blueprint */
            if (solditemindex == 3 && blueprgiveOutSlot4 == true) {

                ArrayList<Object> blueprints = getTraderNonQuestBlueprints( (ArrayList<Object>)data.get("blueprint") );

                /* определим случайный blueprint и создадим контейнер */
                int rBlueprintIndex = getRandomIndex(blueprints);
                HashMap<String,Object> randomBlueprint = (HashMap<String,Object>)blueprints.get(rBlueprintIndex);

                // Builds the blueprint from the parts whose restrictions pass. If no part
                // qualifies, it falls back to the slot-3 entry of a freshly generated list, which
                // may be an ordinary resource.
                HashMap<String,Object> bluep = constractQuestBlueprintHashMap(randomBlueprint, false);
                if (bluep == null) {
                    bluep = (HashMap<String, Object>) getRandomItems().get(solditemindex);
                }
                tradeShopContent.set( soldIndexs.get(i) , bluep);
                // Clears the flag so only one blueprint is placed in a single refresh.
                blueprgiveOutSlot4 = false;
            }

            else {

                /* иначе мапим проданные позиции м полученными итемами */
                ArrayList<Object> items = getRandomItems();
                HashMap<String, Object> items1 = (HashMap<String, Object>) items.get(soldIndexs.get(i));

                tradeShopContent.set(soldIndexs.get(i), items1);
            }
        }

        /* проверим  на энчанты */
        HashMap<String, Object> cEnchant = checkEnchant();

        /* если есть энчант, то поставим его на 5 позицию в tradeShopContent */
        if ( cEnchant != null && cEnchant.size() > 0) {
            // Four entries means no enchant slot exists yet, so one is appended; five entries
            // means the old enchant is replaced.
            if (tradeShopContent.size() == 4) {
                tradeShopContent.add(cEnchant);
            }
            else if (tradeShopContent.size() == 5) {
                tradeShopContent.set(4, cEnchant);
            }
        }

        /* если энчанта нет и на 5 позиции обьект то удалим его */
        else if (tradeShopContent.size() == 5) {
            tradeShopContent.remove(4);
        }

        /* сохраним не забывая */
        setTraderShopContent(tradeShopContent);

    }

    /* функия для поиска обьекта в содержимом лавки, для того чтоб убедится что на очередь попадает обьект которого там нет */
    private HashMap<String, Object> getElement(ArrayList<Object> source, String elementName) {

        // Linear search by "name"; returns the first match, or null if none is found.
        for (int i = 0; i < source.size(); i ++) {
            HashMap<String, Object> compareItem = (HashMap<String, Object>) source.get(i);
            if (((String)compareItem.get("name")).equals(elementName)) {
                return compareItem;
            }

        }
        return null;
    }

    /**
     * Collects quest resources from a list of price groups and returns a list with at most one
     * element. Only entries that have "restrictions" are considered. With "oneOfThem", any passing
     * restriction is enough; with the default "all", every restriction must pass.
     */
    private ArrayList<Object> getAllActiveQuestOkRestrictionResources(ArrayList<Object> source) {

        ArrayList<Object> activeQuestItems = new ArrayList<Object>();
        ArrayList<Object> activeQuestItemssFakeProbability = new ArrayList<Object>();

        boolean allActiveRestriction;
        // A single roll from 0 to 100 is shared by every entry in this pass. For example, with
        // chance 30, entries with probability "0.3" or higher pass, and one with "0.25" fails.
        int chance = new Random().nextInt(101);


        for (ArrayList<Object> priceGroup : (ArrayList<ArrayList<Object>>) (ArrayList) source) {

            /* получим все ресурсы в группе, проверим для каждого в массив ли restriction'ов для
               withQuest = true, выберем все quest_items с restriction.count() != 0*/

            for (HashMap<String, Object> item : (ArrayList<HashMap<String, Object>>) (ArrayList) priceGroup) {
                if (item.containsKey("restrictions")) {

                    /* разбираемся с тем или иным типом restriction и проверяем их равномерность */
                    ArrayList<Object> restrictions = (ArrayList<Object>) item.get("restrictions");
                    String restrictionType = "all";
                    if (item.containsKey("restrictionType")) {
                        restrictionType = (String) item.get("restrictionType");
                    }
                    if (restrictionType.equals("oneOfThem")) {

                        /* хоть один true */
                        allActiveRestriction = false;
                        for (String restrictionName : (ArrayList<String>) (ArrayList) restrictions) {
                            if (Restriction.makeRestriction(restrictionName).check()) {
                                allActiveRestriction = true;
                                break;
                            }
                        }
                    }
                    else {
                        /* все true */
                        allActiveRestriction = true;
                        // Under "all", the loop does not stop at the first failure, so every
                        // restriction is still constructed and checked.
                        for (String restrictionName : (ArrayList<String>) (ArrayList) restrictions) {
                            if (!(Restriction.makeRestriction(restrictionName).check())) {
                                allActiveRestriction = false;
                            }
                        }
                    }


                    if (allActiveRestriction) {
                        /* значение resourse - вероятности попадания, в 0.00 - 1.00 формате */
                        if (chance <= (Double.parseDouble((String)item.get("probability"))*100)) {

                            /* окей, этот ресурс станет кандидатом на добавление */
                            HashMap<String, Object> res = constractQuestResourcesHashMap(item);
                            // A group entry with no qualifying member yields null and is skipped.
                            if (res != null) {
                                activeQuestItems.add(res);
                            }
                        }
                    }
                }
            }
        }

        /* теперь из собранных обьекьтов вытыщим только один в соответствии с вероятностями обычными */
        if (activeQuestItems.size() > 0) {
            // Picks one candidate, weighted by the "probability" values carried in the built maps.
            int r = getRandomIndexFakeProb(activeQuestItems);

            /* добавляем новый вариант item'а для продажи */
            activeQuestItemssFakeProbability.add( activeQuestItems.get(r) );
            return activeQuestItemssFakeProbability;
        }
        return activeQuestItems;
    }

    private HashMap<String, Object> constractQuestResourcesHashMap(HashMap<String, Object> data) {

        // Entries with a "group" key are resolved to one of their members instead of being copied.
        if (data.containsKey("group")) {
            return constractQuestGroupResourcesHashMap(data);
        }

        /* случайно выбранный resourse */
        HashMap<String, Object> newElement = new HashMap<String, Object>();

        String name = (String)data.get("name");
        String probability = (String)data.get("probability");
        HashMap<String, Integer> resources = (HashMap<String, Integer>)data.get("resources");
        boolean isQuests = false;
        if (data.containsKey("isQuest")) {
            isQuests = (Boolean)data.get("isQuest");
        }

        newElement.put("name", name);
        newElement.put("isBlueprint", false);
        newElement.put("probability", probability);
        newElement.put("resources", resources);
        // New offers always start unsold, as the string "false", to match the equals("true") check
        // in updateContent().
        newElement.put("sold", "false");
        newElement.put("isQuest", isQuests);

        return newElement;
    }

    /**
     * Picks one member of a group whose listed restrictions all pass. A member without
     * "restrictions" is never a candidate, and null is returned when no member qualifies.
     */
    private HashMap<String, Object> constractQuestGroupResourcesHashMap(HashMap<String, Object> group) {

        /* случайно выбранный resourse */
        HashMap<String, Object> newElement = new HashMap<String, Object>();

        String name = "";
        HashMap<String, Integer> resources;
        ArrayList<Object> arr_restrict;
        ArrayList<Object> groupElements = (ArrayList<Object>)group.get("group");
        ArrayList<Object> arr_f = new ArrayList<Object>();
        boolean activeRestricts;


        /*  Идем по всем resource'ам в группе, проверяем на рисктиропм и пушим в квест массив per */
        for (int i = 0; i < groupElements.size(); i++) {
            HashMap<String, Object> per = (HashMap<String, Object>) groupElements.get(i);
            if (per.containsKey("restrictions")) {
                arr_restrict = (ArrayList<Object>)per.get("restrictions");
                activeRestricts = true;
                for (String actRestrict : (ArrayList<String>) (ArrayList) arr_restrict) {
                    if (!(Restriction.makeRestriction(actRestrict).check())) {
                        activeRestricts = false;
                        break;
                    }
                }
                if (activeRestricts) {
                    arr_f.add(per);
                }
            }
        }

        /* случайно выбрали resource */
        int rI;
        HashMap<String, Object> randElement2;

        /* если неоткого выбирать, уходим */
        if (arr_f.size() < 1) {
            return null;
        }
        /* иначе морфим под формат и вперед */
        else {
            //здесь массив с уже проверенными ресурсами вперед
            rI = getRandomIndexFakeProb(arr_f);
            randElement2 = (HashMap<String, Object>) arr_f.get(rI);

            name = (String) randElement2.get("name");
            resources = (HashMap<String, Integer>) randElement2.get("resources");
        }

        boolean isQuests = false;
        if (randElement2.containsKey("isQuest")) {
            isQuests = (Boolean)randElement2.get("isQuest");
        }

        /* запихиваем все это в результирующую эхн */
        newElement.put("name", name);
        newElement.put("isBlueprint", false);
        newElement.put("resources", resources);
        newElement.put("sold", "false");
        newElement.put("isQuest", isQuests);

        return newElement;
    }


    /**
     * Filters blueprint parts: a part without "restrictions" is kept once; a "oneOfThem" part is
     * added once for each passing restriction. Parts with any other restriction type are not kept.
     */
    private ArrayList<Object> getOnlyRestrictionOkBlueprintPart (ArrayList<Object> source) {

        ArrayList<Object> initScope = new ArrayList<Object>();

        for (Object part : source) {

            /* просто проверим на рестрикшн в зависимости от их типа, вернем только пригодные для  bluprint */
            ArrayList<Object> restrictions;
            String restrictionType;

            /* определим тип ограничения */
            if ( ((HashMap<String, Object>)part).containsKey("restrictionType")) {
                restrictionType = (String) ((HashMap<String, Object>) part).get("restrictionType");
            }
            else {

                /* по умолчанию ограничение считается oneOfThem */
                restrictionType = "oneOfThem";
            }

            /* пропускаем нограничеиваемый blueprint */
            if ( !((HashMap<String, Object>)part).containsKey("restrictions")) {
                initScope.add(part);
                continue;
            }

            /* иначе разбираем тип ограничения в соответствии с тем что он есть */
            restrictions = (ArrayList<Object>) ((HashMap<String, Object>)part).get("restrictions");
            if ( restrictionType.equals("oneOfThem")) {

                /* за каждый true добавляем часть */
                for (String restrictionName : (ArrayList<String>) (ArrayList) restrictions) {
                    // A part that passes two restrictions appears twice, which doubles its weight
                    // in the later weighted pick.
                    if (Restriction.makeRestriction(restrictionName).check()) {
                        initScope.add(part);
                    }
                }
            }
        }

        return initScope;
    }

    /**
     * Returns false when no restrictions are listed. Under "oneOfThem", every listed restriction
     * must pass; any other type returns true without checking.
     */
    private boolean checkRestriction (HashMap<String, Object> source) {

        /* просто проверим на рестрикшн в зависимости от их типа, вернем только пригодные для  bluprint */
        ArrayList<Object> restrictions;
        String restrictionType;

        /* определим тип ограничения */
        if ( source.containsKey("restrictionType") ) {
            restrictionType = (String)source.get("restrictionType");
        }
        else {

            /* по умолчанию ограничение считается oneOfThem */
            restrictionType = "oneOfThem";
        }

        /* пропускаем пустой и нограничеиваемый blueprint */
        if ( !source.containsKey("restrictions") ) {
            return false;
        }

        /* иначе разбираем тип ограничения в соответствии с тем что он есть */
        restrictions = (ArrayList<Object>)source.get("restrictions");
        if ( restrictionType.equals( "oneOfThem" ) ) {

            /* все true */
            for (String restrictionName : (ArrayList<String>) (ArrayList) restrictions) {
                if (!Restriction.makeRestriction(restrictionName).check()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds a blueprint-part offer. With pickRandomPart set, one weighted part is drawn from all
     * parts and null is returned if it fails checkRestriction(). Otherwise the draw is made among
     * the parts left by getOnlyRestrictionOkBlueprintPart(), and null is returned if none remain.
     */
    private HashMap<String,Object> constractQuestBlueprintHashMap(HashMap<String,Object> data, boolean pickRandomPart) {

        HashMap<String, Object> hash = new HashMap<String,Object>();

        String name = (String)data.get("name");
        String partNum = "";
        ArrayList<Object> blueprint = (ArrayList<Object>)data.get("parts");
        HashMap<String, Object> resources;

        //если распределение частей равномерное
        if (pickRandomPart) {

            //случайно выберем номер запчасти и вытащим контейнер по нему
            int ridx = getRandomIndex(blueprint);
            HashMap<String,Object> newPartContainer = (HashMap<String,Object>)blueprint.get(ridx);
            if (!checkRestriction(newPartContainer)) {
                return null;
            }
            /* ну а теперь простая проверка доступности */
            partNum = String.valueOf( (int)newPartContainer.get("partNumber") );
            resources = ServiceLocator.getProfileState().getBlueprintManager().getResources(name,partNum);
        }
        else {
           ArrayList<Object> possibleBlueprintPart = getOnlyRestrictionOkBlueprintPart(blueprint);
           if (possibleBlueprintPart == null || possibleBlueprintPart.size() < 1) {
               return null;
           }
           /* просто возьмем не пустые чертежи */
           int ridx = getRandomIndex(possibleBlueprintPart);
           HashMap<String,Object> newPartContainer = (HashMap<String,Object>)possibleBlueprintPart.get(ridx);
           partNum = String.valueOf( (int)newPartContainer.get("partNumber") );
           resources = ServiceLocator.getProfileState().getBlueprintManager().getResources(name,partNum);
        }

        boolean isQuests = false;
        if (data.containsKey("isQuest")) {
            isQuests = (Boolean)data.get("isQuest");
        }

        hash.put("name", name);
        hash.put("isBlueprint", true);
        hash.put("resources", resources);
        hash.put("partNum", partNum);
        hash.put("sold", "false");
        hash.put("isQuest", isQuests);
        return hash;
    }

    /**
     * Returns at most one quest blueprint. Only blueprints with "restrictions" are considered, all
     * of their restrictions must pass, and each one makes its own roll from 0 to 100 against its
     * probability.
     */
    private ArrayList<Object> getAllActiveQuestOkRestrictionBlueprint(ArrayList<Object> source) {

        ArrayList<Object> activeQuestItems = new ArrayList<Object>();
        ArrayList<Object> activeQuestItemssFakeProbability = new ArrayList<Object>();

        double probability;

        for (HashMap<String,Object> item : (ArrayList<HashMap<String,Object>>) (ArrayList) source) {

            /* если на вещь нет ограничений то идем дальше*/
            if ( !item.containsKey("restrictions") ) {
                continue;
            }
            /* иначе будем проверяьб рестрикшны с едиными правилами для всех итемов купленных под  Leo */

            ArrayList<Object> restrictions = (ArrayList<Object>)item.get("restrictions");
            boolean allActiveRestriction = true;

            /* все true */
            for (String restrictionName : (ArrayList<String>) (ArrayList) restrictions) {
                if (!(Restriction.makeRestriction(restrictionName).check())) {
                    allActiveRestriction = false;
                    break;
                }
            }

            /* blueprint с выполненными ограничениями проходит проверку вероятности */
            if (allActiveRestriction) {
                probability = Double.parseDouble((String) item.get("probability"));
                int chance = new Random().nextInt(101);
                if (chance <= (probability*100)) {

                    /* окей, этот блупринт станет кандидатом на добавление */
                    HashMap<String, Object> conItem = constractQuestBlueprintHashMap(item, true);
                    if (conItem != null && conItem.size() >= 1) {
                        activeQuestItems.add(conItem);
                    }
                }
            }
        }

        /* из собранных обьектов оставим только первый */
        if (activeQuestItems.size() > 1) {

            int r = 0;

            /* добавляем новый вариант item'а для продажи */
            activeQuestItemssFakeProbability.add( activeQuestItems.get(r) );
            return activeQuestItemssFakeProbability;
        }
        return activeQuestItems;
    }

    private ArrayList<Object> getTraderNonQuestBlueprints (ArrayList<Object> source) {

        ArrayList<Object> items = new ArrayList<Object>();

        for (HashMap<String,Object> item : (ArrayList<HashMap<String,Object>>) (ArrayList) source) {
            // Every blueprint entry must carry "isQuest", because a missing value fails when it is
            // unboxed.
            if ( (Boolean)(item.get("isQuest")) == false ) {
                items.add(item);
            }
        }

        return items;
    }


    /**
     * Draws one entry from the "bonus_trader_resources_items" bonus table and appends it to the
     * offer list. apply() is called again until it returns at least one drop.
     */
    public HashMap<String, Object> getRandomItem(boolean total) {

        /* Обавим только базовые из таблицы */
        Bonus stub = Bonus.makeBonus("bonus_trader_resources_items");
        ArrayList<BonusDropItem> is = stub.apply();

        while (is.size() == 0) {
            is = stub.apply();
        }

        BonusDropItem reward = is.get(rnd.nextInt(is.size()));

        /* случайно выбранный resourse */
        HashMap<String, Object> newElement = new HashMap<String, Object>();

        String itemName = reward.getDropName();
        // For a blueprint, the drop amount is used as the part number that selects the price;
        // other items take their trader price from the resource manager.
        boolean itemIsBlueprint = ServiceLocator.getProfileState().getBlueprintManager().isBlueprint(itemName);

        newElement.put("name", itemName);
        newElement.put("isBlueprint", itemIsBlueprint);

        if (itemIsBlueprint) {
            int partNum = reward.getAmount();
            HashMap<String, Object> buffer = ServiceLocator.getProfileState().getBlueprintManager().getResources(itemName, partNum);

            /* добавляем новый вариант item'а для продажи */
            newElement.put("partNum", String.valueOf(partNum));
            newElement.put("resources", buffer);
            newElement.put("sold", "false");

        } else {
            HashMap<String, Object> buffer = ServiceLocator.getProfileState().getResourceManager().getTraderPrice(itemName);
            newElement.put("resources", buffer);
            newElement.put("sold", "false");
        }


        tradeShopContent.add(newElement);
        return newElement;
    }

    private HashMap<String,Object> checkEnchant()
    {

        // Returns a single offer for a random enchant drop, or null when the enchant bonus yields
        // nothing; such offers are never blueprints.
        ArrayList<BonusDropItem> reward = Bonus.makeBonus("bonus_trader_enchants_items").apply();
        if ((reward != null)  &&  (reward.size() != 0) ) {
            int r = rnd.nextInt(reward.size());

            BonusDropItem enchant = reward.get(r);
            /* случайно выбранный resourse */
            HashMap<String, Object> newElement = new HashMap<String, Object>();

            String itemName = enchant.getDropName();

            newElement.put("name", itemName);
            newElement.put("isBlueprint", false);
            HashMap<String, Object> buffer = ServiceLocator.getProfileState().getResourceManager().getTraderPrice(itemName);
            newElement.put("resources", buffer);
            newElement.put("sold", "false");

            return newElement;
        }
        return null;
    }


/**
 * Builds four regular offers plus an optional enchant. The order is: at most one quest resource,
 * then ordinary resources, then at most one quest blueprint, then an optional non-quest blueprint.
 * For example, with one quest resource, no quest blueprint and giveOutSlot4 true, two ordinary
 * resources are added and the blueprint lands at index 3.
 */
public ArrayList<Object> getRandomItems()
{


    StaticInfo.instance();
    HashMap<String, Object> data = StaticInfo.traderShop();
    ArrayList<Object> resources = (ArrayList<Object>)data.get("resources");
    ArrayList<Object> blueprint = (ArrayList<Object>)data.get("blueprint");

    ArrayList<Object> traderShopScope;
    int nextIndex = 0;

    HashMap<String, Object>randElement;
    HashMap<String, Object>newElement;

    /* получим квестовые ресурсы и квестовые blueprints с выполненными ограничениями */
    ArrayList<Object> activeQuestOkRestrictionItems = getAllActiveQuestOkRestrictionResources(resources);
    ArrayList<Object> activeQuestOkRestrictionBlueprints = getAllActiveQuestOkRestrictionBlueprint(blueprint);

    traderShopScope = new ArrayList<Object>();

    /* окей, вшили квестовы обьекты */
    for (HashMap<String,Object> item : (ArrayList<HashMap<String,Object>>) (ArrayList) activeQuestOkRestrictionItems) {
        item.put("sold", "false");
        traderShopScope.add(item);
    }

    /* теперь пихаем обычные обьекты в лавка */
    boolean giveOutSlot4  = rnd.nextBoolean();

    /* если квестовых blueprints нет и выпал обычный blueprint, оставим под него одно место */
    if (activeQuestOkRestrictionBlueprints.size() == 0 && giveOutSlot4 == true) {
        nextIndex++;
    }

    /* добираем случайные обычные ресурсы до 4 позиций */
    while (nextIndex < (4-activeQuestOkRestrictionItems.size()-activeQuestOkRestrictionBlueprints.size())) {

        /* при квестовых blueprints обычный blueprint не выдаем */
        if (activeQuestOkRestrictionBlueprints.size() > 0) {
            giveOutSlot4  = false;
        }

        // The price group is drawn uniformly, and the entry within it is weighted by probability.
        // Quest entries and empty groups lead to a retry without advancing nextIndex.
        ArrayList<Object> priceGroup = (ArrayList<Object>)resources.get(new Random().nextInt(resources.size()));

        randElement = (HashMap<String,Object>)priceGroup.get(getRandomIndex(priceGroup));

        if (randElement.containsKey("isQuest")) {
            if ((Boolean)randElement.get("isQuest") == true) {
                continue;
            }
        }

        // A group entry can return null here; such a pick is skipped and retried.
        newElement = constractQuestResourcesHashMap(randElement);
        if (newElement == null) {
            continue;
        }
        traderShopScope.add(newElement);

        nextIndex++;
    }


    /* вшьем квестовые blueprints*/
    for (Object item : activeQuestOkRestrictionBlueprints) {
        traderShopScope.add(item);
    }


    /* теперь проверим на нетквестовые blueprint */
    if (giveOutSlot4 == true) {

        ArrayList<Object> blueprints = getTraderNonQuestBlueprints(blueprint);

        /* определим случайный blueprint и создадим контейнер */
        int rBlueprintIndex = getRandomIndex(blueprints);
        HashMap<String,Object> randomBlueprint = (HashMap<String,Object>)blueprints.get(rBlueprintIndex);

        HashMap<String,Object> bluep = constractQuestBlueprintHashMap(randomBlueprint, false);
        // If no blueprint part qualifies, the reserved slot is filled with a non-quest resource
        // instead; the loop repeats until it builds a non-null offer.
        while (bluep == null) {
            ArrayList<Object> priceGroup = (ArrayList<Object>)resources.get(rnd.nextInt(resources.size()));
            HashMap<String,Object> alt = (HashMap<String,Object>)priceGroup.get(getRandomIndex(priceGroup));
            if (!(alt.containsKey("isQuest") && (Boolean)alt.get("isQuest"))) {
                bluep = constractQuestResourcesHashMap(alt);
            }
        }
        traderShopScope.add(bluep);
    }

    /* Ставим энчанты */
    HashMap<String, Object> cEnchant = checkEnchant();
    if (cEnchant != null && cEnchant.size() > 0) {

        traderShopScope.add(cEnchant);
    }

    return traderShopScope;
}

//endregion

    public static int getRandomIndex(ArrayList<Object> probabilities) {

        int r = 0;
        double max = 0;
        double rand = Math.random();

        /* генерим случайную вероятность в формате 0.00 - 1.00 */
        for (HashMap<String, Object> element : (ArrayList<HashMap<String, Object>>) (ArrayList) probabilities) {

            double probability = AndroidHelpers.getDoubleValue((String) element.get("probability"));
            max += probability;
            if (rand <= max) {
                return r;
            }
            r++;
        }

        // All-zero weights fall back to a uniform pick; an empty list reaches nextInt(0), which
        // throws IllegalArgumentException.
        if (max == 0) {
            r = new Random().nextInt(probabilities.size());
            return r;
        }
        else {
            // When the weights sum to less than the roll, the last index is returned.
            return (r == 0) ? 0 : r - 1;
        }
    }

    /**
     * Same cumulative draw as getRandomIndex(), but it returns -1 when non-zero weights sum to
     * less than the roll.
     */
    public static int getRandomIndex2(ArrayList<Object> probabilities) {

        int r = 0;
        double max = 0;
        double rand = Math.random();

        /* генерим случайную вероятность в формате 0.00 - 1.00 */
        for (HashMap<String, Object> element : (ArrayList<HashMap<String, Object>>) (ArrayList) probabilities) {

            double probability = AndroidHelpers.getDoubleValue((String)element.get("probability"));
            max += probability;
            if (rand <= max) {
                return r;
            }
            r++;
        }

        if (max == 0) {
            r = new Random().nextInt(probabilities.size());
            return r;
        }
        else {
            return -1;
        }
    }

    /**
     * Scales the roll by the sum of the weights, so the weights need not total 1. For example,
     * weights 2, 1 and 1 give a sum of 4; a roll of 2.5 passes the running sums 2 and 3, so index
     * 1 is returned, and index 0 is chosen half of the time.
     */
    public static int getRandomIndexFakeProb(ArrayList<Object> probabilities) {

        int r = 0;
        double max = 0;

        for (HashMap<String, Object> element : (ArrayList<HashMap<String, Object>>) (ArrayList) probabilities) {
            double probability = AndroidHelpers.getDoubleValue((String) element.get("probability"));
            max += probability;
        }

        /* генерим случайную вероятность в диапазоне от 0 до суммы вероятностей */
        double rand = Math.random() * max;
        max = 0;

        for (HashMap<String, Object> element : (ArrayList<HashMap<String, Object>>) (ArrayList) probabilities) {
            double probability = AndroidHelpers.getDoubleValue((String) element.get("probability"));

            max += probability;
            if (rand <= max) {
                return r;
            }
            r++;
        }


        if (max == 0) {
            r = new Random().nextInt(probabilities.size());
            return r;
        }
        else {
            // This is reached only if rounding leaves the roll just above the final sum, and it
            // returns the last index.
            return (r == 0) ? 0 : r - 1;
            }
    }




    public void resetMagazineFlag() {
        magazineGiveOut = false;
        pharosGiveOut = false;
    }

    public boolean isInTraderContentList(String name) {

        // Searches every offer, including the enchant slot, by exact name.
        for (HashMap<String, Object> current : (ArrayList<HashMap<String, Object>>) (ArrayList) tradeShopContent) {
            if ( ((String)current.get("name")).equals(name) ) {
                return true;
            }
        }
        return false;
    }

    public void clearTraderShopContent() {
        tradeShopContent.clear();
    }

    public void setBuffLeoReturnTimeActivated(boolean buffLeoReturnTimeActivatedI) {
        this.mBuffLeoReturnTimeActivated = buffLeoReturnTimeActivatedI;
    }
}
