package com.garsanex.android.island;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.util.Log;
import com.google.gson.Gson;
import com.garsanex.android.common.AndroidHelpers;
import com.garsanex.android.common.GuaranteedRequestSender;
import com.garsanex.android.common.Installation;
import com.garsanex.android.common.LogManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.island.bonuses.BonusDropItem;
import com.garsanex.android.island.bonuses.BonusManager;
import com.garsanex.android.island.bonuses.PurchaseBonus;
import com.garsanex.android.island.network.Event;
import com.garsanex.android.island.services.GameService;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.IslandSocialManager;
import com.garsanex.android.island.state.ProfileState;
import com.garsanex.android.island.ui.PurchaseProductWindow;
import com.garsanex.android.island.ui.WarehouseWindow;
import com.garsanex.android.island.util.GIStatHelper;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import org.cocos2d.nodes.CCDirector;

public class Game implements AchievementsLogic.AchievementsDelegate, GameService {

    private float _purchaseMult;
    private float _speed;
    private int _specialFlags;
    private boolean _isGuestMode = false;
    private int _buySumm; //цена покупки, используется для оповещения

    private ArrayList<HashMap<String, Object>> _payments;

    private BonusManager _bonusManager;
    private HashMap<String, Object> _eventPiastrePurchases;
    private HashMap<String, PurchaseBonus> mPurchaseBonuses;
    private ProfileState mCommonState;
    private float mPurchaseMultMoney1;
    private float mPurchaseMultMoney2;

    private GuaranteedRequestSender mSender;
    private IslandSocialManager _socialManager;

    @Override
    public void resetSpecialFlags(int v)
    {
        _specialFlags = _specialFlags & (~v);
    }

    @Override
    public void setSpecialFlags(int val) {
        _specialFlags = _specialFlags | val;
    }
    @Override
    public int specialFlags() {return _specialFlags;}

    @Override
    public float purchaseMult() {return _purchaseMult;}
    @Override
    public void setPurchaseMult(float val) {_purchaseMult = val;}

    @Override
    public float purchaseMultMoney1() {
        return mPurchaseMultMoney1;
    }

    @Override
    public void setPurchaseMultMoney1(float mPurchaseMultMoney1) {
        this.mPurchaseMultMoney1 = mPurchaseMultMoney1;
    }

    @Override
    public float purchaseMultMoney2() {
        return mPurchaseMultMoney2;
    }

    @Override
    public void setPurchaseMultMoney2(float mPurchaseMultMoney2) {
        this.mPurchaseMultMoney2 = mPurchaseMultMoney2;
    }

    public ArrayList<HashMap<String, Object>> payments()
    {
        return _payments;
    }
    @Override
    public int paymentsCount()
    {
        return (_payments != null) ? _payments.size() : 0 ;
    }

    public void addPaymentMoney(int price, int type, String productId, String orderId, float signatureStatus, String signedData, String signature, String developerPayload)
    {
        if (type == 2) {
            mCommonState.applyMoney2(price, true);
        } else {
            mCommonState.applyMoney1(price, true);
        }

        GIStatHelper.realPayment(productId, signature, developerPayload, orderId, signatureStatus, signedData);

        ArrayList<BonusDropItem> addBonus = null;
        if (mPurchaseBonuses != null) {
            PurchaseBonus bonus = mPurchaseBonuses.get(productId);
            if (bonus != null) {
                addBonus = _bonusManager.applyBonus(bonus);
                Event event = ServiceLocator.getEvents().getActiveEventByType("luckyStar");
                if (event == null) {
                    AchievementsLogic.sharedLogic().addValue(1L, "count_bonus_bank");
                }
            }
        }

        if (addBonus != null && addBonus.size() > 0) {
            int textId = R.string.addedIslandBucksWithGiftText;
            if (type == 2) {
                textId = R.string.addedGoldenPiastresWithGiftText;
            }
            CCDirector director = CCDirector.sharedDirector();
            Activity activity = director.getActivity();
            Resources res = activity.getResources();
            String text = String.format(res.getString(textId), price);
            PurchaseProductWindow.show(productId, text, addBonus);
        } else {
            String request = CCDirector.theApp.getString(R.string.depositMoneyText);
            int textId;
            if (type == 2) {
                textId = R.string.addedGoldenPiastresText;
            } else {
                textId = R.string.addedIslandBucksText;
            }
            String msg = CCDirector.theApp.getString(textId, price);
            String ok = CCDirector.theApp.getString(R.string.buttonOkText);
            if (price > 0)
                AlertLayer.showAlert(request, msg, ok, null);
        }
    }

    @Override
    public boolean paymentInList(String orderId)
    {
        for (int i = 0; i < _payments.size(); ++i) {
            HashMap<String, Object> payment = _payments.get(i);
            String val = (String)payment.get("orderid");
            if (val != null && val.equals(orderId))
                return true;
        }
        return false;
    }

    @Override
    public void addPaymentToList(String productId, String orderId, long date, String originalString, String signature)
    {
        HashMap<String, Object> data = new HashMap<String, Object>(10);
        data.put("date", date);
        data.put("orderid", orderId);

        data.put("exp", ServiceLocator.getProfileState().getExp());

        data.put("money1", ServiceLocator.getProfileState().getMoney1());
        data.put("money2", ServiceLocator.getProfileState().getMoney2());

        HashMap<String, Object> purchase = PurchaseData.sharedData().info(productId);
        float i_mult = (purchase != null && purchase.containsKey("custom")) ? 1 : _purchaseMult;
        data.put("mult", i_mult);

        purchase = PurchaseData.sharedData().info(productId);
        float i_mult1 = (purchase != null && purchase.containsKey("custom")) ? 1 : mPurchaseMultMoney1;
        data.put("mult1", i_mult1);

        purchase = PurchaseData.sharedData().info(productId);
        float i_mult2 = (purchase != null && purchase.containsKey("custom")) ? 1 : mPurchaseMultMoney2;
        data.put("mult2", i_mult2);

        data.put("time", (int) AchievementsLogic.sharedLogic().valueForCounter("summ_online_time"));

        try {
            HashMap<String, Object> info = PurchaseData.sharedData().info(productId);
            if (info != null) {
                Object price = info.get("price");
                data.put("price", ((Number)price).doubleValue());
            }

        } catch (Exception ex)
        {

        }
        data.put("productid", productId);
        data.put("signature", signature);
        data.put("signedData", originalString);

        synchronized (this)
        {
            _payments.add(data);
        }
    }

    @Override
    public void addPaymentToList(HashMap<String, Object> payment) {
        synchronized (this) {
            _payments.add(payment);
        }
    }

    private void copyValue(HashMap<String, Object> to, HashMap<String, Object> from, String key)
    {
        if (from.containsKey(key))
            to.put(key, from.get(key));
        else
            to.put(key, "");
    }

    private void copyValue(HashMap<String, Object> to, HashMap<String, Object> from, String fromKey, String toKey)
    {
        if (from.containsKey(fromKey))
            to.put(toKey, from.get(fromKey));
        else
            to.put(toKey, "");
    }

    private String checkOrderId(String orderId, Object dateObject)
    {
        String result = orderId;

        if (result == null || result.length() == 0)
        {
            if (dateObject != null && dateObject instanceof Number)
            {
                long tmp = ((Number)dateObject).longValue();
                result = "unknown_" + String.valueOf(tmp);
            } else
            {
                result = "unknown_" + "nodate";
            }
        }
        return result;
    }

    private void sendPaymentsFromUIThread() {
        if (mSender != null)
            return;

        ArrayList<HashMap<String, Object>> tmpPayments = new ArrayList<HashMap<String, Object>>();
        synchronized (this) {
            for (HashMap<String, Object> payment : _payments) {
                Boolean sent = (Boolean) payment.get("sent");
                if (sent != null && sent.booleanValue() == true)
                    continue;

                HashMap<String, Object> data = new HashMap<String, Object>(10);
                data.put("orderID", checkOrderId((String)payment.get("orderid"), payment.get("date")));
                data.put("playTime", payment.get("time"));
                data.put("packName", payment.get("productid"));
                data.put("purchaseDate", payment.get("date"));
                data.put("exp", payment.get("exp"));

                copyValue(data, payment, "money1");
                copyValue(data, payment, "money2");

                HashMap<String, Object> purchase = PurchaseData.sharedData().info((String) payment.get("productid"));
                if (purchase != null && purchase.containsKey("type")) {
                    int type = AndroidHelpers.getIntValue(purchase.get("type"));
                    if (type == 1) {
                        copyValue(data, payment, "mult1", "mult");
                    } else if (type == 2) {
                        copyValue(data, payment, "mult2", "mult");
                    }
                } else {
                    copyValue(data, payment, "mult");
                }

                copyValue(data, payment, "price");
                copyValue(data, payment, "currency");
                copyValue(data, payment, "signature");
                copyValue(data, payment, "signedData");

                if (payment.containsKey("amountGJB"))
                    copyValue(data, payment, "amountGJB");

                if (tmpPayments.size() < 20) {
                    tmpPayments.add(data);
                } else {
                    break;
                }
            }
        }

        if (tmpPayments.size() > 0) {
            Gson gson = new Gson();
            String json = gson.toJson(tmpPayments);

            String url = "";
            try {
                url = java.net.URLEncoder.encode(json, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            StringBuilder sb = new StringBuilder(200);
            sb.append("staticAndroid").append("&data=").append(url);

            String senderUrl = _socialManager.getAppUrl();

            GuaranteedRequestSender.GuaranteedRequestListener listener = new GuaranteedRequestSender.GuaranteedRequestListener() {
                @Override
                public void onSuccess(Object param) {
                    Game.this.onPaymentsSendSuccess(param);
                }

                @Override
                public void onFailure() {
                    Game.this.onPaymentsSendFailure();
                }
            };
            mSender = new GuaranteedRequestSender(CCDirector.sharedDirector().getActivity(),
                    senderUrl, sb.toString(),
                    3, listener);
        }
    }

    @Override
    public void addFakePayment(String itemId) {
        Log.i("Game.addFakePayment", "itemId = " + itemId);
        addPaymentToList(itemId, String.valueOf(AndroidHelpers.random_int(10000, 100000)),
                System.currentTimeMillis() - AndroidHelpers.random_int(10000, 100000), "", "");
    }

    @Override
    public void sendPayments()
    {
        CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendPaymentsFromUIThread();

            }
        });
    }

    private void onPaymentsSendSuccess(Object param) {
        if (param == null || !(param instanceof HashMap)) {
            onPaymentsSendFailure();
            return;
        }
        mSender = null;

        try {
            HashMap<Object, Object> answer = (HashMap<Object, Object>) param;
            if (answer.containsKey("data")) {
                HashMap<String, Object> data = (HashMap<String, Object>) answer.get("data");

                ArrayList<String> accepted = (ArrayList<String>) data.get("accepted");

                if (accepted != null) {
                    synchronized (this) {
                        for (HashMap<String, Object> payment : _payments) {
                            if (accepted.contains(checkOrderId((String) payment.get("orderid"), payment.get("date")))) {
                                payment.put("sent", new Boolean(true));
                            }
                        }
                    }
                    saveGame();
                }
            }
            CCDirector.sharedDirector().getOpenGLView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendPayments();
                }
            }, 10000);
        } catch (Exception e) {
            e.printStackTrace();
            onPaymentsSendFailure();
        }

    }

    private void onPaymentsSendFailure() {
        mSender = null;
    }

    private boolean handleCustomPurchase(String productId, String orderId, HashMap<String, Object> purchase, int purchaseType,
                                         float signatureStatus, String signedData, String signature, String developerPayload) {
        if (purchaseType == 2) {
            if (_eventPiastrePurchases != null && _eventPiastrePurchases.containsKey(productId)) {
                Integer number = (Integer)_eventPiastrePurchases.get(productId);
                if (number != null) {
                    addPaymentMoney(number, 2,
                                            productId, orderId, signatureStatus, signedData, signature, developerPayload);

                    return true;
                }
            }
        } else if (purchaseType == 3) {
            GIStatHelper.realPayment(productId, signature, developerPayload, orderId, signatureStatus, signedData);

            mCommonState.getResourceManager().addTicket(productId, orderId);
            return true;
        } else if (purchaseType == 4) {
            String resId = (String)purchase.get("name");
            if (resId != null) {
                mCommonState.getResourceManager().addCert(resId, 1);
                ServiceLocator.getProfileState().getResourceManager().showCertAlert(resId);

                GIStatHelper.realPayment(productId, signature, developerPayload, orderId, signatureStatus, signedData);
                return true;
            }
        } else if (purchaseType == 5) {
            HashMap<String, Object> ticket = (HashMap<String, Object>) _eventPiastrePurchases.get(productId);
            if (ticket == null) {
                Log.e("handleCustomPurchase", "try to provide unknown purchase");
                return false;
            }

            ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>) ticket.get("items");
            if (items == null)
                return false;
            for (HashMap<String, Object> item : items) {
                ServiceLocator.getProfileState().applyCommonItem(item);
            }

            if (ticket.containsKey("event_type")) {
                LogManager.instance().logEvent("event_purchases_dummy_done", "purchases", items, "event_type", ticket.get("event_type"));
                Event event = ServiceLocator.getEvents().getActiveEventByID((Integer) ticket.get("event_type"));
                if (event != null) {
                    event.setStatus(1);
                    ServiceLocator.getEvents().notifyEvents();
                }
            } else if (ticket.containsKey("event_id")) {
                LogManager.instance().logEvent("event_purchases_dummy_done", "purchases", items, "event_id", ticket.get("event_id"));
                Event event = ServiceLocator.getEvents().getActiveEventByID((Integer) ticket.get("event_id"));
                if (event != null) {
                    event.setStatus(1);
                    ServiceLocator.getEvents().notifyEvents();
                }
            } else {
                LogManager.instance().logEvent("event_purchases_dummy_done", "purchases", items);
            }

            try {
                if (ticket.containsKey("alertWindow")) {
                    HashMap<String, Object> alertWindow = (HashMap<String, Object>)ticket.get("alertWindow");
                    String title = (String) alertWindow.get("title");
                    String message = (String) alertWindow.get("message");
                    String buttonText = (String) alertWindow.get("button");
                    HashMap<String, Object> listener = (HashMap<String, Object>) alertWindow.get("listener");
                    if (listener != null) {
                        int lTab = 0;
                        if (listener.containsKey("tab"))
                            lTab = (Integer)listener.get("tab");

                        if (listener.containsKey("window")) {
                            String lWindow = (String) listener.get("window");
                            if (lWindow.equals("warehouse")) {
                                final int tab = lTab;
                                AlertLayer.showAlert(title, message, buttonText, new AlertLayer.OnClickListener() {
                                    @Override
                                    public void onClick() {
                                        WarehouseWindow.show(Integer.valueOf(tab));
                                    }
                                }, null, null, null);
                            } else if (lWindow.equals("shop")) {

                            }
                        } else {
                            AlertLayer.showAlert(title, message, buttonText, null);
                        }
                    } else {
                        AlertLayer.showAlert(title, message, buttonText, null);
                    }
                    NotificationCenter.defaultCenter().postNotification("ActionCloseWindow", null, "eventWindow");
                }
            } catch (Exception e) {
            }
            return true;
        }

        return false;
    }

    @Override
    public String calcPaymentsStr() {
        ArrayList<Object> dollarsAll = PurchaseData.sharedData().dollars();
        ArrayList<Object> piastresAll = PurchaseData.sharedData().piastres();
        ArrayList<Object> bonuses = PurchaseData.sharedData().bonuses();
        ArrayList<Object> tickets = PurchaseData.sharedData().tickets();
        ArrayList<Object> masterpacks = PurchaseData.sharedData().masterpacks();
        ArrayList<Object> common = PurchaseData.sharedData().common();
        ArrayList<Object> enigma_box = PurchaseData.sharedData().enigmaBox();

        int count = dollarsAll.size() + piastresAll.size() + bonuses.size() + tickets.size() + masterpacks.size() + common.size() + enigma_box.size();

        int[] purchases = new int[count];
        for (int i = 0; i < count; ++i)
            purchases[i] = 0;

        synchronized (this) {
            for (HashMap<String, Object> payment : _payments) {
                String productid = (String) payment.get("productid");
                int id = AndroidHelpers.getIntValue(PurchaseData.sharedData().info(productid).get("id"));
                if (id >= 0 && id < count)
                    purchases[id] += 1;
            }
        }

        StringBuilder sb = new StringBuilder(100);
        for (int i = 0; i < count; i++)
            if (purchases[i] > 0) {
                if (sb.length() > 0)
                    sb.append(",");
                sb.append(String.format("%d-%d", i, purchases[i]));
            }

        return sb.toString();
    }

    public void setSpeed(float v)
    {
        _speed = v;
    }
    @Override
    public float speed()
    {
        return _speed;
    }

    @Override
    public int buy()
    {
        return _buySumm;
    }
    @Override
    public void setBuy(int v)
    {
        int mode = MapPlacingLayer.instance().mode();
        boolean isBuyAction = (mode == 1 || mode == 2);
        int id = isBuyAction ? R.string.buildCostText : R.string.destroyCostText;
        Activity act = CCDirector.sharedDirector().getActivity();

        int curFunds = v;
        String content = String.format(act.getString(id), curFunds);
        if (v == 0)
            MainScene.instance().getMyTestPanel().setHintText(getStringById("destroyHint"));
        else
            MainScene.instance().getMyTestPanel().setHintText(content);

        _buySumm = v;
    }

    @Override
    public void showGeneralInfo() {
        StringBuilder buf = new StringBuilder(200);
        buf.append(String.format(CCDirector.sharedDirector().getActivity().getString(R.string.gain_xp), ServiceLocator.getProfileState().getExp()));

        buf.append("\n");
        if (ServiceLocator.getProfileState().getLevel() < 90)
        {
            buf.append(String.format(CCDirector.sharedDirector().getActivity().getString(R.string.next_level_xp_left), ServiceLocator.getProfileState().expToNextLevel()));
            buf.append("\n");
        }
        buf.append(String.format(CCDirector.sharedDirector().getActivity().getString(R.string.totalStaffText), ServiceLocator.getMapState().getTotalStaff()));
        buf.append("\n");
        buf.append(String.format(CCDirector.sharedDirector().getActivity().getString(R.string.usedStaffText), ServiceLocator.getMapState().getUsedStaff()));
        buf.append("\n");

        int totalEnergy = ServiceLocator.getMapState().getTotalEnergy();
        int usedEnergy = ServiceLocator.getMapState().getUsedEnergy();
        buf.append(String.format(CCDirector.sharedDirector().getActivity().getString(R.string.totalEnergyText), usedEnergy, totalEnergy));
        buf.append("\n");

        buf.append(String.format(CCDirector.sharedDirector().getActivity().getString(R.string.luxurityText), luxuryLevel()));
        buf.append("\n");

        PackageInfo pInfo = null;
        int versionCode = -1;
        String versionName = null;
        Activity act = CCDirector.sharedDirector().getActivity();
        try {
            pInfo = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
            versionCode = pInfo.versionCode;
            versionName = pInfo.versionName;
        }
        catch (Exception ex) { }
        if (versionCode >= 0 && versionName != null) {
            buf.append("\n" + "Game version" + ": " + versionName + " (build " + String.valueOf(versionCode) + ")\n");
        }

        buf.append("Support ID: " + Installation.id(CCDirector.theApp));

        String title = CCDirector.sharedDirector().getActivity().getString(R.string.infoTitleText);
        String button = CCDirector.sharedDirector().getActivity().getString(R.string.buttonOkText);
        AlertLayer.showAlert(title, buf.toString(), button, null, null, null);
    }

    public void reCalc() {
        if (_isGuestMode)
            return;

        reCalcAllBonuses();

        reCalcLuxuryLevel();
    }

    @Override
    public void reCalcBuildings() {
        reCalcBrokenBuildings();
        reCalcPayableBuildings();
    }

    @Override
    public long valueForLeaderboard(int medalType)
    {
        long val = 0;
        switch (medalType)
        {
            case 0: // Luxury level
                val = AchievementsLogic.sharedLogic().valueForCounter("count_luxury_level");
                break;
            case 1: // EXP
                val = ServiceLocator.getProfileState().getExp();
                break;
            case 2: // Money
                val = ServiceLocator.getMapState().getMoney1();
                break;
            case 3: // Achievments
                val = AchievementsLogic.sharedLogic().receivedCommonAchievements().size() +
                        AchievementsLogic.sharedLogic().receivedSpecialAchievements().size();
                break;
            case 4: // Friends
                val = _socialManager.countOfFriends();
                break;
            case 5: // Precision medal
                long val1 = AchievementsLogic.sharedLogic().valueForCounter("summ_precision_yellow_buck");
                long val2 = AchievementsLogic.sharedLogic().valueForCounter("summ_precision_green_buck");
                val = val1;
                val += 3*val2;
                break;
        }
        return val;
    }
}
