/*
 * Builds the game's heads-up top bar and keeps it in step with the player's state. Two corner
 * nodes pinned to the top-left and top-right of the window hold everything, scaled by screen
 * density. The left node holds the two currency counters, the add-money button and an optional
 * left menu. The right node holds the XP bar, level, staff and energy readouts and an optional
 * right menu. Once on stage, update runs every second, reads the service locator's state and
 * rewrites only the labels whose cached value changed. The two notification observers re-lay the
 * bar out for portrait or landscape. Custom buttons store a delegate in their user data, which
 * onCustomMenu calls when they are tapped.
 */
package com.garsanex.android.island;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.garsanex.android.common.CallFuncDelegate;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.graphics.GraphicsManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.PurchaseGiftsWindow;
import com.garsanex.android.island.ui.WindowUtils;
import com.garsanex.android.island.ui.WindowsManager;
import com.garsanex.android.island.ui.clans.ClanInfoWindow;

import org.cocos2d.actions.UpdateCallback;
import org.cocos2d.layers.CCLayer;
import org.cocos2d.menus.CCMenu;
import org.cocos2d.menus.CCMenuItem;
import org.cocos2d.menus.CCMenuItemSprite;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCLabel;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.opengl.CCBitmapFontAtlas;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.CGRect;
import org.cocos2d.types.CGSize;
import org.cocos2d.types.ccColor3B;

public class TopPanel extends CCLayer implements UpdateCallback {
    /**
     * Position of the special-offer button inside the left custom menu. Its fixed tag lets
     * addSpecialOfferButton find and replace an earlier copy, and lets onOrientationChanged hide
     * it. Other custom buttons take their tags from mLastButtonTag, which starts at 0.
     */
    private static final int SPECIAL_OFFER_Y = -47;
    private static final int SPECIAL_OFFER_X = 198;
    private final static int SPECIAL_OFFER_TAG = 9999;
    private static final String SPECIAL_OFFER_SPRITE_1 = "special_offer.png";
    private static final String SPECIAL_OFFER_SPRITE_2 = "special_offer.png";

    /**
     * Landscape x offsets of the piastre sign menu and its number label within topLeftNode, giving
     * a 15-unit gap between them.
     */
    private final static int SIGN_PIASTRE_SHIFT = 128;
    private final static int LABEL_PIASTRES_SHIFT = 143;
    private static final int SIGN_PIASTRE_SHIFT_PORT = 15;
    /**
     * Works out to 143 - 128 + 15 = 30, so in portrait the label keeps the same 15-unit gap after
     * its sign at x=15.
     */
    private static final int LABEL_PIASTRES_SHIFT_PORT = LABEL_PIASTRES_SHIFT - SIGN_PIASTRE_SHIFT + SIGN_PIASTRE_SHIFT_PORT;

    private static final int SIGN_BUCKS_SHIFT = 15;
    private static final int LABEL_BUCKS_SHIFT = 28;

    private static final String XP_LABEL_FONTNAME = "fonts/Quicksand-Bold.ttf";

    /**
     * Y offsets are measured down from the top corner, so negative values move items below the
     * window's top edge.
     */
    public static final int TOP_SIGNS_Y = -17;
    public static final int TOP_SIGNS_Y_PORT = -45;
    /**
     * Works out to -45 - 30 = -75, placing the add-money button one row below the portrait
     * currency row.
     */
    public static final int TOP_SIGNS_Y_ADD_PORT = TOP_SIGNS_Y_PORT - 30;
    /**
     * Works out to 15 - 15 = 0, so in portrait the add-money button sits at the left edge of
     * topLeftNode.
     */
    public static final int SIGN_MONEY_ADD1_SHIFT_PORT = SIGN_BUCKS_SHIFT - SIGN_BUCKS_SHIFT;

    public static final int SIGN_MONEY_ADD1_SHIFT = 193;

    private CCNode topLeftNode;
    private CCNode topRightNode;
    /**
     * Last values written to the labels. update compares against these so that a label's text is
     * rebuilt only when its value changes.
     */
    private long lastExp;
    private int lastLevel;
    private long lastMoney2;
    private CCSprite expBarFill;
    private CCLabel labelLevel;
    private CCLabel labelLike;
    private CCNode nodeLike;
    private CCSprite spriteLike;
    private CCLabel labelExp;
    CCLabel labelStaff;
    CCLabel labelEnergy;
    private long lastMoney1;
    private CCBitmapFontAtlas labelMoney1;

    /**
     * expRect starts as the full xp_fill texture rectangle and update shrinks its width.
     * expFullWidth keeps the original width so the bar can grow back.
     */
    private CGRect expRect;
    private float expFullWidth;
    /**
     * True when showing the player's own island. False for a visited island, where the XP fill,
     * staff and energy labels are never created.
     */
    private boolean mIsHome;

    private CCMenu mMoney1Menu;
    private CCMenuItem menuItem1;
    private CCMenu mMoney2Menu;
    private CCMenu menu;
    private CCBitmapFontAtlas labelMoney2;
    private CCMenuItem menuItem2;
    private CCMenuItemSprite mAddMoneyItem;
    CCMenu menuAdd;
    private CCMenu mCustomMenu;
    private CCMenu mCustomLeftMenu;
    /**
     * One counter issues tags for buttons in both custom menus, so a tag is unique across them.
     * addCustomLabelWithText also relies on mLastButtonTag - 1 naming the most recent item.
     */
    private int mLastButtonTag;
    private NotificationObserver[] mObservers;

    private CCMenuItemSprite itemServer = null;
    private CCMenuItemSprite itemCheatShop = null;

    /**
     * Cached staff used/total and energy used/total, with the same purpose as lastExp.
     */
    private int last_ts;
    private int last_us;

    private int last_te;
    private int last_ue;

    /**
     * isHome chooses between two layouts. The home layout shows the player's XP progress, staff
     * and energy. The visitor layout shows the visited player's avatar, name, level, rating and
     * clan badge.
     */
    public TopPanel(boolean isHome) {
        final CGSize size = CCDirector.sharedDirector().winSize();
        float density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;

        // Both corner nodes are scaled by display density, so children are placed in
        // density-independent units. With density 2, a label at x=28 lands 56 pixels from the left
        // edge.
        topLeftNode = CCNode.node();
        topLeftNode.setAnchorPoint(0.0f, 1.0f);
        topLeftNode.setPosition(0.0f, size.height);
        topLeftNode.setScale(density);
        addChild(topLeftNode);

        topRightNode = CCNode.node();
        topRightNode.setAnchorPoint(1.0f, 1.0f);
        topRightNode.setPosition(size.width, size.height);
        topRightNode.setScale(density);
        addChild(topRightNode);

        mIsHome = isHome;

        //money доллары
        mMoney1Menu = CCMenu.menu();
        // The bucks icon and an image-less item over the number both call addMoney1, so tapping
        // either the icon or the amount opens the purchase window.
        CCMenuItemSprite item =
                CCMenuItemSprite.item(
                        CCSprite.sprite("money_bucks.png", true),
                        CCSprite.sprite("money_bucks.png", true),
                        new CallFuncDelegate() {
                            @Override
                            public void invoke(Object sender) {
                                addMoney1(sender);
                            }
                        }, "invoke");

        mMoney1Menu.addChild(item);

        // This item has no image and exists only as a hit area. Its width is copied from the label
        // here and again in update whenever the amount text changes.
        menuItem1 = CCMenuItem.item(new CallFuncDelegate() {
            @Override
            public void invoke(Object sender) {
                addMoney1(sender);
            }
        }, "invoke");
        CCBitmapFontAtlas moneyLabel = CCBitmapFontAtlas.bitmapFontAtlas(" ", "digit_atlas_03.fnt");
        moneyLabel.setScale(0.75f);
        moneyLabel.setAnchorPoint(0.0f, 0.5f);
        moneyLabel.setPosition(LABEL_BUCKS_SHIFT, TOP_SIGNS_Y);
        menuItem1.setAnchorPoint(0.0f, 0.5f);
        // The menu sits at x=15, so x=13 puts the hit area's left edge at 28, the same x as the
        // label (LABEL_BUCKS_SHIFT). The piastre item below does the same: 128 + 15 = 143.
        menuItem1.setPosition(13, 0);
        topLeftNode.addChild(moneyLabel);
        // The label still holds a single space at this point, so the hit area is narrow until the
        // first update sets real text.
        menuItem1.setContentSize(moneyLabel.getContentSize().width, item.getContentSize().height);
        mMoney1Menu.addChild(menuItem1);

        labelMoney1 = moneyLabel;

        mMoney1Menu.setPosition(SIGN_BUCKS_SHIFT, TOP_SIGNS_Y);
        topLeftNode.addChild(mMoney1Menu);


        //money пиастры
        mMoney2Menu = CCMenu.menu();
        item = CCMenuItemSprite.item(
                CCSprite.sprite("money_piastre.png", true),
                CCSprite.sprite("money_piastre.png", true),
                new CallFuncDelegate() {
                    @Override
                    public void invoke(Object sender) {
                        addMoney2(sender);
                    }
                }, "invoke");
        mMoney2Menu.addChild(item);

        menuItem2 = CCMenuItem.item(new CallFuncDelegate() {
            @Override
            public void invoke(Object sender) {
                addMoney2(sender);
            }
        }, "invoke");

        moneyLabel = CCBitmapFontAtlas.bitmapFontAtlas(" ", "digit_atlas_03.fnt");
        moneyLabel.setScale(0.75f);
        moneyLabel.setAnchorPoint(0.0f, 0.5f);
        moneyLabel.setPosition(LABEL_PIASTRES_SHIFT, TOP_SIGNS_Y);
        menuItem2.setAnchorPoint(0.0f, 0.5f);
        menuItem2.setPosition(15, 0);
        topLeftNode.addChild(moneyLabel);
        menuItem2.setContentSize(moneyLabel.getContentSize().width, item.getContentSize().height);
        mMoney2Menu.addChild(menuItem2);

        labelMoney2 = moneyLabel;

        mMoney2Menu.setPosition(SIGN_PIASTRE_SHIFT, TOP_SIGNS_Y);
        topLeftNode.addChild(mMoney2Menu);

        menu = CCMenu.menu();
        // The XP bar menu sits at (-40, -5) from the top-right corner. The other right-side items
        // are placed relative to it. For example, the XP fill goes to (-40 - 206, -5 - 23) =
        // (-246, -28).
        menu.setPosition(-40, -5);
        menu.setAnchorPoint(0.0f, 0.0f);
        topRightNode.addChild(menu);

        //кнопка откуда появляется стрелка с указанием на +

        menuAdd = CCMenu.menu();
        // Holds only the add-money button. Tag 1 below marks that item inside this menu, and
        // arrowAddMoney reads the item's position.
        menuAdd.setPosition(0,0);
        menuAdd.setAnchorPoint(0.0f, 0.0f);
        topLeftNode.addChild(menuAdd);
        //мени добавления динег

        mAddMoneyItem = CCMenuItemSprite.item(
                CCSprite.sprite("money_add.png", true),
                CCSprite.sprite("money_add.png", true),
                new CallFuncDelegate() {
                    @Override
                    public void invoke(Object sender) {
                        addMoney(sender);
                    }
                }, "invoke");

        mAddMoneyItem.setTag(1);
        mAddMoneyItem.setAnchorPoint(0.0f, 0.5f);
        mAddMoneyItem.setOpacity(100500);
        mAddMoneyItem.setPosition(SIGN_MONEY_ADD1_SHIFT, TOP_SIGNS_Y);
        menuAdd.addChild(mAddMoneyItem);

        // Visitor-only block. It shows a frame with the guest's XP string, an avatar picture when
        // one is known, and a clan badge button when the guest has a clan.
        if(!isHome){
            CCSprite pic = CCSprite.sprite("friendIslandAvatar.png");
            pic.setAnchorPoint(CGPoint.make(0.0f, 1.0f));
            pic.setPosition(CGPoint.make(5,-40));
            topLeftNode.addChild(pic);
            String guestId = ServiceLocator.getGameService().guestId();
            CCLabel label = CCLabel.makeLabel(Helpers.xpStr(ServiceLocator.getSocial().playerExp(guestId)), "fonts/Quicksand-Bold.ttf", 12);
            label.setAnchorPoint(CGPoint.make(0.5f, 0.0f));
            label.setPosition(CGPoint.make(45, 7));
            label.setColor(ccColor3B.ccc3(0x73, 0x36, 0));
            pic.addChild(label);

            String identificator = ServiceLocator.getSocial().playerAvatar(guestId);
            if(identificator!=null){
                try {
                    // The avatar picture is added only when the identifier parses as a non-zero
                    // integer. A non-numeric identifier throws NumberFormatException, which is
                    // caught, so no picture is shown.
                    int id = Integer.parseInt(identificator);

                    if (id != 0) {
                        int id_pict = 0;
                        id_pict = WindowUtils.avatarId(identificator);
                        Bitmap in = BitmapFactory.decodeResource(CCDirector.sharedDirector().getActivity().getResources(), id_pict);
                        CCSprite pi = CCSprite.sprite(in, "avatar_" + identificator);
                        // Scales the avatar to 77 units wide whatever the bitmap's size. A
                        // 154-pixel-wide bitmap gets a scale of 0.5.
                        pi.setScale(77 / pi.getContentSize().width);
                        pi.setAnchorPoint(CGPoint.zero());
                        pi.setPosition(CGPoint.make(8, 32));

                        pic.addChild(pi);
                    }
                } catch (NumberFormatException ignored) {
                }
            }
            String clanId = ServiceLocator.getSocial().playerClanId(guestId);
            String clanIconName = ServiceLocator.getSocial().playerClanIcon(guestId);
            // The badge needs both a clan id and an icon name. The icon is loaded from the clans/
            // folder and tapping it calls actionClan.
            if(clanId != null && clanIconName != null){
                CCSprite pictemp = CCSprite.sprite("icons/quests/npc-icon-empty.png");
                pictemp.setScale(0.65f);
                pictemp.setAnchorPoint(CGPoint.zero());
                pictemp.setPosition(CGPoint.make(-6, 85));
                pic.addChild(pictemp);
                String format = "clans/";
                CCMenuItemSprite clanIcon = CCMenuItemSprite.item(CCSprite.sprite(format+clanIconName), CCSprite.sprite(format+clanIconName), new CallFuncDelegate() {
                    @Override
                    public void invoke(Object sender) {
                        actionClan(sender);
                    }
                }, "invoke");
                clanIcon.setScale(0.65f);
                clanIcon.setAnchorPoint(CGPoint.zero());
                CCMenu m = CCMenu.menu();
                m.setPosition(CGPoint.make(-6,86));
                m.addChild(clanIcon);
                pic.addChild(m);
            }

        }

        CCSprite pic1;
        CCSprite pic2;

        {
            // The home and visitor bar frames use different textures but behave the same way.
            if(isHome) {
                pic1 = CCSprite.sprite("xp_bars.png");
                pic2 = CCSprite.sprite("xp_bars.png");
            }else{
                pic1 = CCSprite.sprite("xp_bars_friend.png");
                pic2 = CCSprite.sprite("xp_bars_friend.png");
            }

            item = CCMenuItemSprite.item(pic1, pic2, new CallFuncDelegate() {
                @Override
                public void invoke(Object sender) {
                    showInfo(sender);
                }
            }, "invoke");

            item.setAnchorPoint(1.0f, 1.0f);
            // The bar is tappable only at home, so showInfo is never reached while visiting.
            item.setIsEnabled(isHome);
            menu.addChild(item);

            // The rating label sits inside nodeLike, which is a child of the bar item, so it moves
            // with the bar. setupLikeLabel fills the text and places the node.
            if(!isHome){
                labelLike = CCLabel.makeLabel(" ", XP_LABEL_FONTNAME, 14);
                labelLike.setAnchorPoint(0.0f, 0.0f);
                labelLike.setPosition(CGPoint.make(menu.getPosition().x - 20, menu.getPosition().y - 23));

                nodeLike = CCNode.node();
                nodeLike.addChild(labelLike);

                setupLikeLabel(ServiceLocator.getSocial().playerRating(ServiceLocator.getGameService().guestId()));
                item.addChild(nodeLike);
            }
        }

        // The fill sprite exists only at home. For visitors expBarFill stays null, which update
        // tolerates because it returns before touching the bar when mIsHome is false.
        if(isHome) {
            pic2 = CCSprite.sprite("xp_fill.png");
            pic2.setPosition(menu.getPosition().x - 206, menu.getPosition().y - 23);
            pic2.setAnchorPoint(0.0f, 0.0f);
            topRightNode.addChild(pic2);

            expBarFill = pic2;
        }

        // At home this label shows the XP amount. On a visited island it shows the guest's
        // shortened name instead.
        CCLabel label = CCLabel.makeLabel(" ", XP_LABEL_FONTNAME, 12);
        label.setPosition(menu.getPosition().x - 157, menu.getPosition().y - 15);
        topRightNode.addChild(label);
        labelExp = label;

        label = CCLabel.makeLabel(" ", XP_LABEL_FONTNAME, 17);
        label.setColor(ccColor3B.ccc3(0xff, 0xea, 0x75));
        label.setPosition(menu.getPosition().x - 98, menu.getPosition().y - 15);
        topRightNode.addChild(label);
        labelLevel = label;

        // The staff and energy labels exist only at home. update exits earlier for visitors, so it
        // never touches them when they are null.
        if(isHome) {
            label = CCLabel.makeLabel(" ", XP_LABEL_FONTNAME, 10);
            label.setColor(ccColor3B.ccc3(0xff, 0xea, 0x75));
            label.setAnchorPoint(1.0f, 0.0f);
            label.setPosition(menu.getPosition().x - 14, menu.getPosition().y - 23);
            topRightNode.addChild(label);
            labelStaff = label;
        }

        if(isHome) {
            label = CCLabel.makeLabel(" ", XP_LABEL_FONTNAME, 10);
            label.setColor(ccColor3B.ccc3(0xff, 0xea, 0x75));
            label.setAnchorPoint(1.0f, 0.0f);
            label.setPosition(menu.getPosition().x - 22, menu.getPosition().y - 43);
            topRightNode.addChild(label);
            labelEnergy = label;
        }

        // A -1 cache makes the first update rewrite each label unless the value it reads is itself
        // -1.
        lastExp = -1;
        lastLevel = -1;
        lastMoney1 = -1;
        lastMoney2 = -1;

        last_ts = -1;
        last_us = -1;
        last_te = -1;
        last_ue = -1;

        // A separate copy of xp_fill is loaded only to read the texture's full rectangle. Updates
        // to expRect then resize the visible fill sprite.
        pic2 = CCSprite.sprite("xp_fill.png");
        expRect = pic2.getTextureRect();
        expFullWidth = expRect.size.width;

        if(!isHome) {
            String name = ServiceLocator.getSocial().playerPublicName(ServiceLocator.getGameService().guestId());
            if(name != null) {
                // The name is first capped at 20 characters, then trimmed further below until its
                // rendered texture is at most 120 units wide.
                name = cutAfter(name, 20);
                labelExp.setString(name);

                double width = labelExp.getTexture().getContentSize().width;

                // Each pass drops one real character and keeps a single trailing "...", then
                // measures again. For example, "abcdefgh..." becomes "abcdefg...". After 21 passes
                // the loop returns from the constructor.
                int i = 0;

                // shorten the name until it fits into the label
                while(width > 120) {
                    if(name.substring(name.length() - 3, name.length()).equals("...")) {
                        name = name.substring(0, name.length() - 3);
                        name = name.substring(0, name.length() - 1);
                        name = name + "...";

                        labelExp.setString(name);
                        width = labelExp.getTexture().getContentSize().width;
                    }
                    else {
                        name = name.substring(0, name.length() - 1);
                        name = name + "...";

                        labelExp.setString(name);
                        width = labelExp.getTexture().getContentSize().width;
                    }

                    i++;
                    if(i > 20) {
                        return;
                    }
                }
            }

            long gexp = ServiceLocator.getSocial().playerExp(ServiceLocator.getGameService().guestId());
            int level;

            // A visitor's level is not stored, so it is derived from the guest's experience points
            // through the profile state's expToLevel.
            level = ServiceLocator.getProfileState().expToLevel(gexp);

            labelLevel.setString(String.valueOf(level));
        }

        // Both notifications lead to the same relayout. The observers are registered only in
        // onEnter and removed in onExit, so the relayout happens only while the bar is on stage.
        mObservers = new NotificationObserver[] {
                new NotificationObserver("NotifyOrientationChanged") {
                    @Override
                    public void onMessage(Object payload,Object payload1) {
                        onOrientationChanged();
                    }
                },
                new NotificationObserver("NotifyMapLoaded") {
                    @Override
                    public void onMessage(Object payload,Object payload1) {
                        onOrientationChanged();
                    }
                }
        };

        // Applies the layout for the current orientation. The update(0) call then fills the labels
        // at once instead of waiting for the first one-second tick.
        onOrientationChanged();

        update(0.0f);
    }

    /**
     * Re-pins topLeftNode to the current window height, then chooses positions by orientation.
     * Only the piastre row and the add-money button move. The bucks row keeps its place.
     */
    private void onOrientationChanged() {
        final CGSize size = CCDirector.sharedDirector().winSize();

        topLeftNode.setPosition(0.0f, size.height);

        // In portrait the piastre row drops to y=-45 under the bucks row, and the add-money button
        // drops to (0, -75). The special-offer button is hidden and disabled so it cannot be
        // tapped.
        if (WindowsManager.orientation() == Configuration.ORIENTATION_PORTRAIT) {

            labelMoney2.setPosition(LABEL_PIASTRES_SHIFT_PORT, TOP_SIGNS_Y_PORT);
            mMoney2Menu.setPosition(SIGN_PIASTRE_SHIFT_PORT,TOP_SIGNS_Y_PORT);
            mAddMoneyItem.setPosition(SIGN_MONEY_ADD1_SHIFT_PORT,TOP_SIGNS_Y_ADD_PORT);

            // In portrait the right-hand group is pushed 35 density-scaled units past the window's
            // right edge.
            topRightNode.setPosition(size.width + 35 * Constants.DENSITY, size.height);

            // A special-offer button added while in portrait stays visible until the next
            // orientation change runs this branch.
            if(mCustomLeftMenu != null){
                CCMenuItemSprite item =(CCMenuItemSprite) mCustomLeftMenu.getChildByTag(SPECIAL_OFFER_TAG);
                if(item != null){
                    item.setIsEnabled(false);
                    item.setVisible(false);
                }
            }

        } else {

            labelMoney2.setPosition(LABEL_PIASTRES_SHIFT, TOP_SIGNS_Y);
            mMoney2Menu.setPosition(SIGN_PIASTRE_SHIFT,TOP_SIGNS_Y);
            mAddMoneyItem.setPosition(SIGN_MONEY_ADD1_SHIFT ,TOP_SIGNS_Y);

            topRightNode.setPosition(size.width, size.height);

            if(mCustomLeftMenu != null){
                CCMenuItemSprite item =(CCMenuItemSprite) mCustomLeftMenu.getChildByTag(SPECIAL_OFFER_TAG);
                if(item != null){
                    item.setIsEnabled(true);
                    item.setVisible(true);
                }
            }
        }
    }

    /**
     * The custom menus are created lazily the first time a button is added to them. The getters
     * and removers return null or do nothing until then.
     */
    private void makeCustomMenu () {
        mCustomMenu = CCMenu.menu();
        mCustomMenu.setPosition(0.0f, 0.0f);
        mCustomMenu.setAnchorPoint(0.0f, 0.0f);
        topRightNode.addChild(mCustomMenu);
    }

    private void makeCustomLeftMenu () {
        mCustomLeftMenu = CCMenu.menu();
        mCustomLeftMenu.setPosition(0.0f, 0.0f);
        mCustomLeftMenu.setAnchorPoint(0.0f, 0.0f);
        topLeftNode.addChild(mCustomLeftMenu);
    }

    /**
     * Adds a tappable sprite to the right-hand custom menu and stores the delegate in the item's
     * user data for onCustomMenu. The tag is returned so the caller can find or remove the button
     * later.
     */
    public int addCustomButton(String piName, String picName2, CGPoint position, CustomButtonDelegate delegate) {
        if(mCustomMenu == null) {
            makeCustomMenu();
        }

        CCMenuItemSprite item = CCMenuItemSprite.item(CCSprite.sprite(piName), CCSprite.sprite(picName2), new CallFuncDelegate() {
            @Override
            public void invoke(Object sender) {
                onCustomMenu(sender);
            }
        }, "invoke");
        item.setPosition(position);
        item.setTag(mLastButtonTag);
        mCustomMenu.addChild(item);

        item.setUserData(delegate);

        // Returns the current tag and then advances the counter, so the first button gets 0, the
        // next 1, and so on.
        return mLastButtonTag++;
    }

    /**
     * Adds a non-interactive badge with a text label to the right-hand menu. The label is tagged
     * with signTag so callers can find it inside the item returned by getCustomLabelWithText.
     */
    public int addCustomLabelWithText(String text, String buttonSlicePicName, CGPoint position, int signTag) {
        if(mCustomMenu == null) {
            makeCustomMenu();
        }

        // The callback is empty, so tapping the badge does nothing.
        CCMenuItem item = CCMenuItem.item(new CallFuncDelegate() {
            @Override
            public void invoke(Object sender) {
            }
        }, "invoke");

        Bitmap button1 = ServiceLocator.getContentService().getImage(buttonSlicePicName);
        CCSprite node = new CCSprite(button1, null);

        float density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;

        // The background and label scales divide out density, and the item multiplies it back.
        // With density 2, the background ends at 0.3 × 2 × 0.5 = 0.3 and the text at 0.8 × 2 × 0.5
        // = 0.8, before topRightNode's own density scale.
        node.setScale(0.6f / density);

        ccColor3B color = ccColor3B.ccc3(0x00, 0x00, 0x00);
        CCLabel labelExp = CCLabel.makeLabel(text, "DroidSansMono", 13, 1);
        labelExp.setTag(signTag);
        labelExp.setColor(color);
        labelExp.setScale(1.6f / density);
        labelExp.setAnchorPoint(0.5f, 0.5f);
        labelExp.setPosition(-4.5f, 0);

        item.setAnchorPoint(0.0f, 0.0f);
        item.setScale(0.5f * density);
        // Centres the badge vertically on the most recently added item. That item's half-height is
        // subtracted and the badge's half-height added back. This needs tag mLastButtonTag - 1 to
        // name an item in this right-hand menu.
        CGPoint newItemPosition = CGPoint.make(
                position.x,
                position.y -
                        mCustomMenu.getChildByTag(mLastButtonTag - 1).getContentSize().getHeight() / 2f +
                        item.getContentSize().getHeight() / 2f);
        item.setPosition(newItemPosition);

        mCustomMenu.addChild(item);

        item.addChild(node, 0);
        item.addChild(labelExp, 10);

        // The badge uses the shared counter like the buttons, so it can be removed with either
        // remove method.
        item.setTag(mLastButtonTag);

        return mLastButtonTag++;
    }

    /**
     * Returns the badge item, not the text label, so callers reach the label through the signTag
     * they passed in.
     */
    public CCMenuItem getCustomLabelWithText(int tag) {
        if(mCustomMenu != null) {
            return (CCMenuItem) mCustomMenu.getChildByTag(tag);
        }

        return null;
    }

    /**
     * Removing with cleanup true also stops the item's scheduled actions. An unknown tag, or a
     * menu never created, leaves everything unchanged.
     */
    public void removeCustomButton(int tag) {
        if(mCustomMenu != null) {
            mCustomMenu.removeChildByTag(tag, true);
        }
    }

    public void removeCustomLabelWithText(int tag) {
        if(mCustomMenu != null) {
            mCustomMenu.removeChildByTag(tag, true);
        }
    }

    public CCMenuItem getCustomButton(int tag) {
        if(mCustomMenu != null) {
            return (CCMenuItem) mCustomMenu.getChildByTag(tag);
        }

        return null;
    }

    /**
     * Only one special-offer button exists at a time. A second call removes the previous one
     * before adding a new one with the fixed tag and the new delegate.
     */
    public void addSpecialOfferButton(CustomButtonDelegate delegate) {
        if(mCustomLeftMenu == null) {
            makeCustomLeftMenu();
        }else{
            mCustomLeftMenu.removeChildByTag(SPECIAL_OFFER_TAG, true);
        }

        CCMenuItemSprite item = CCMenuItemSprite.item(CCSprite.sprite(SPECIAL_OFFER_SPRITE_1),
                CCSprite.sprite(SPECIAL_OFFER_SPRITE_2), new CallFuncDelegate() {
            @Override
            public void invoke(Object sender) {
                onCustomMenu(sender);
            }
        }, "invoke");

        CGPoint point = new CGPoint();
        point.set(SPECIAL_OFFER_X, SPECIAL_OFFER_Y);

        item.setPosition(point);
        item.setTag(SPECIAL_OFFER_TAG);
        mCustomLeftMenu.addChild(item);
        item.setUserData(delegate);
    }

    public void removeSpecialOfferButton(){
        removeCustomLeftButton(SPECIAL_OFFER_TAG);
    }

    public CCMenuItem getSpecialOfferButton(){
       return getCustomLeftButton(SPECIAL_OFFER_TAG);
    }

    /**
     * Same as addCustomButton, but for the menu in topLeftNode. It draws its tag from the same
     * shared counter.
     */
    public int addCustomLeftButton(String piName, String picName2, CGPoint position, CustomButtonDelegate delegate) {
        if(mCustomLeftMenu == null) {
            makeCustomLeftMenu();
        }

        CCMenuItemSprite item = CCMenuItemSprite.item(CCSprite.sprite(piName), CCSprite.sprite(picName2), new CallFuncDelegate() {
            @Override
            public void invoke(Object sender) {
                onCustomMenu(sender);
            }
        }, "invoke");
        item.setPosition(position);
        item.setTag(mLastButtonTag);
        mCustomLeftMenu.addChild(item);

        item.setUserData(delegate);

        return mLastButtonTag++;
    }

    public void removeCustomLeftButton(int tag) {
        if(mCustomLeftMenu != null) {
            mCustomLeftMenu.removeChildByTag(tag, true);
        }
    }

    /**
     * Unlike the other left-menu methods, this one has no null check. It needs a left custom menu
     * to exist, which means a left button or special offer must have been added first.
     */
    public void cleanCustomLeftButton(){
        mCustomLeftMenu.removeAllChildren(true);
    }

    public CCMenuItem getCustomLeftButton(int tag){
        if(mCustomLeftMenu != null) {
            return (CCMenuItem) mCustomLeftMenu.getChildByTag(tag);
        }
        return null;
    }

    /**
     * Names up to cutLength characters are returned unchanged. Longer ones keep cutLength - 3
     * characters plus "...". A 25-character name cut at 20 becomes its first 17 characters
     * followed by "...", 20 in total.
     */
    public String cutAfter(String name, int cutLength) {
        String str = name;

        if(name.length() <= cutLength) {
            return str;
        }

        str = str.substring(0, cutLength - 3);
        str += "...";

        return str;
    }

    /**
     * Writes the rating padded to at least three characters and places the rating node at x = -40
     * + 250 = 210 inside the bar item.
     */
    public void setupLikeLabel(int count) {
        // A count of 7 becomes "  7". Numbers wider than three digits are written in full.
        labelLike.setString(String.format("%1$3d", count));
        nodeLike.setPosition(CGPoint.make(menu.getPosition().x + 250, 34));
    }

    /**
     * Taps on the XP bar are ignored until the tutorial is over. After that, each tap plays a
     * click and opens the general info screen.
     */
    public void showInfo(Object sender) {
        if(!TutorialController.sharedController().isOver()) {
            return;
        }

        SoundSystem.playSound(R.raw.mouse_click);
        ServiceLocator.getGameService().showGeneralInfo();
    }

    /**
     * sender is the tapped menu item. Its user data holds the delegate stored when the button was
     * created, and an item without one is silently ignored.
     */
    public void onCustomMenu(Object sender) {
        CCNode node = (CCNode) sender;
        CustomButtonDelegate delegate = (CustomButtonDelegate) node.getUserData();

        if(delegate != null) {
            delegate.onClick();
        }
    }

    /**
     * Callback supplied by callers of the custom-button methods and run on the menu's tap.
     */
    public static interface CustomButtonDelegate {
        public void onClick();
    }

    public void showCheats(Object sender){

    }

    public void showCheatBuildings(Object sender){

    }

    public void onSwitchServer(boolean server){

    }

    public void switchServer(Object sender){
    }

    /**
     * Reads the guest's clan id again at tap time and opens the clan window with it.
     */
    public void actionClan(Object sender){
        Log.e(",","111");
        ClanInfoWindow.showWithClanId(ServiceLocator.getSocial().playerClanId(ServiceLocator.getGameService().guestId()),true);
    }

    /**
     * Shared pattern for the three money buttons. While the tutorial runs, a tap only advances the
     * tutorial when it is at step 12 and never opens the store. After the tutorial, a tap plays a
     * click and opens the purchase window.
     */
    public void addMoney(Object sender) {
        if(!TutorialController.sharedController().isOver()) {
            if(TutorialController.sharedController().currentStep() == 12) {
                TutorialController.sharedController().nextStep();
            }

            return;
        }

        SoundSystem.playSound(R.raw.mouse_click);
        PurchaseGiftsWindow.showDialog();
    }

    /**
     * Bucks icon or amount: opens the purchase window on page 1.
     */
    public void addMoney1(Object sender) {
        if(!TutorialController.sharedController().isOver()) {
            if(TutorialController.sharedController().currentStep() == 12) {
                TutorialController.sharedController().nextStep();
            }

            return;
        }

        SoundSystem.playSound(R.raw.mouse_click);

        PurchaseGiftsWindow.show(1);
    }

    /**
     * Piastre icon or amount: opens the purchase window on page 2.
     */
    public void addMoney2(Object sender) {
        if(!TutorialController.sharedController().isOver()) {
            if(TutorialController.sharedController().currentStep() == 12) {
                TutorialController.sharedController().nextStep();
            }

            return;
        }

        SoundSystem.playSound(R.raw.mouse_click);

        PurchaseGiftsWindow.show(2);
    }

    /**
     * Runs once a second while the bar is on stage, and once from the constructor. Money is
     * refreshed in every mode. The XP, level, staff and energy readouts only in home, non-guest
     * mode.
     */
    @Override
    public void update(float dt) {
        long exp = ServiceLocator.getProfileState().getExp();
        int level = ServiceLocator.getProfileState().getLevel();
        // Bucks come from the map state and read as 0 when no map state exists. Piastres come from
        // the profile.
        long moeny1 = (ServiceLocator.getMapState() != null) ? (ServiceLocator.getMapState().getMoney1()) : 0;
        long moeny2 = ServiceLocator.getProfileState().getMoney2();

        if(moeny1 != lastMoney1) {

            // Bucks are shortened through formatBigNumber, while piastres below are written as
            // plain digits. Each text change also resizes the matching hit area to the new label
            // width.
            String str = Helpers.formatBigNumber(moeny1);
            try {
                labelMoney1.setString(str);
                menuItem1.setContentSize(
                        labelMoney1.getContentSizeRef().width,
                        menuItem1.getContentSize().height);
            }catch (ExceptionInInitializerError ex){
                ex.printStackTrace();
            }

            lastMoney1 = moeny1;
        }

        if(moeny2 != lastMoney2) {
            String str = "" + moeny2;

            labelMoney2.setString(str);
            menuItem2.setContentSize(labelMoney2.getContentSizeRef().width, menuItem2.getContentSize().height);

            lastMoney2 = moeny2;
        }

        // Guest mode and visited islands stop here. Their XP, level and name were set once in the
        // constructor and are not refreshed.
        if(ServiceLocator.getGameService().isGuestMode()) {
            return;
        }

        if(!mIsHome) {
            return;
        }

        if(exp != lastExp) {
            float percent = ServiceLocator.getProfileState().expPart();

            // The fill is cropped rather than scaled. If expPart returns 0.4 and the texture is
            // 200 units wide, the visible rectangle becomes 80 units wide.
            expRect.size.width = percent * expFullWidth;
            expBarFill.setTextureRect(expRect);

            String str = String.valueOf(exp) + " XP";
            labelExp.setString(str);
            lastExp = exp;
        }

        if(level != lastLevel) {
            String str = "" + level;
            labelLevel.setString(str);
            lastLevel = level;
        }

        // Without a map state, staff and energy count as 0/0.
        int ts = 0;
        int us = 0;

        if(ServiceLocator.getMapState() != null) {
            ts = ServiceLocator.getMapState().getTotalStaff();
            us = ServiceLocator.getMapState().getUsedStaff();
        }

        // Shown as used/total, for example "3/10". Either number changing triggers a rewrite.
        if(ts != last_ts || us != last_us) {
            String str = "" + us + "/" + ts;
            labelStaff.setString(str);
            last_ts = ts;
            last_us = us;
        }

        int te = 0;
        int ue = 0;

        if(ServiceLocator.getMapState() != null) {
            te = ServiceLocator.getMapState().getTotalEnergy();
            ue = ServiceLocator.getMapState().getUsedEnergy();
        }

        if(te != last_te || ue != last_ue) {
            String str = "" + ue + "/" + te;
            labelEnergy.setString(str);
            last_te = te;
            last_ue = ue;
        }
    }

	/**
	 * Moves the shared tutorial arrow into this layer so that it points at the add-money button.
	 * The layer itself is not density-scaled, so local coordinates are multiplied by density to
	 * get pixels.
	 */
	public void arrowAddMoney() {
        CGPoint.zero();
        CGSize size = CCDirector.sharedDirector().winSize();

        GraphicsManager.getStretchMultiplier();
        float density = CCDirector.sharedDirector().getActivity().getResources().getDisplayMetrics().density;

        CCNode arrow = TutorialController.sharedController().getArrow();

        arrow.setRotation(180.0f);
        arrow.setAnchorPoint(0.0f, 0.0f);

        // Cleanup false detaches the arrow from its current parent without stopping its running
        // actions, so it keeps animating here.
        arrow.removeFromParentAndCleanup(false);

        arrow.setScale(1.0f);
        // x is the centre of the add-money button. y is measured down from the window top by the
        // button's height, the arrow's height and a 15-unit gap.
        arrow.setPosition(
                CGPoint.make(
                        (mAddMoneyItem.getPosition().x + mAddMoneyItem.getContentSize().getWidth() / 2f) * density,
                        size.getHeight() - (mAddMoneyItem.getContentSize().getHeight() + arrow.getContentSize().getHeight() + 15) * density));

        addChild(arrow);
	}

    /**
     * The observer array is built in the constructor. The null checks cover calls made before it
     * exists.
     */
    private void addObservers()
    {
        if(mObservers == null)
            return;

        for (NotificationObserver observer : mObservers)
        {
            NotificationCenter.defaultCenter().addObserver(observer);
        }
    }

    private void removeObservers()
    {
        if(mObservers == null)
            return;

        for (NotificationObserver observer : mObservers)
        {
            NotificationCenter.defaultCenter().removeObserver(observer);
        }
    }

    /**
     * Stops notifications and the one-second update when the bar leaves the stage, so a detached
     * bar neither relays itself out nor polls state.
     */
    @Override
    public void onExit()
    {
        removeObservers();

        super.onExit();
        unschedule(this);
    }

    /**
     * Registration happens here rather than in the constructor, so observers exist only while the
     * node is on stage.
     */
    @Override
    public void onEnter()
    {
        addObservers();

        super.onEnter();
        // Polls once per second instead of every frame. update's caches keep most ticks from
        // changing anything.
        schedule(this, 1.0f);
    }
}
