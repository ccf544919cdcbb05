/*
 * Builds and runs the game's main scene: a map layer, a node for particle effects, and a home UI
 * node holding the event, gift box, main, top, side and energy panels, plus a test panel and a
 * node for the rotate-device hint. A guest UI node is created but only attached by setGuestMode;
 * switching modes swaps the UI nodes and moves the single energy panel between them. Three
 * notification observers show or hide the shop and clear the rotate hint on orientation change.
 * They are registered in the constructor and in onEnter and removed in onExit.
 */
package com.garsanex.android.island;

import android.content.pm.ActivityInfo;

import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.NotificationObserver;
import com.garsanex.android.island.graphics.ShotableScene;
import com.garsanex.android.island.panels.EnergyPanel;
import com.garsanex.android.island.panels.GiftBoxPanel;
import com.garsanex.android.island.panels.SidePanel;
import com.garsanex.android.island.particles.CCParticleSnow;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.RotateHintWindow;
import com.garsanex.android.island.ui.ShopWindow;
import com.garsanex.android.island.ui.WindowsManager;

import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.cocos2d.actions.interval.CCDelayTime;
import org.cocos2d.actions.interval.CCFadeOut;
import org.cocos2d.actions.interval.CCFadeTo;
import org.cocos2d.actions.interval.CCRotateBy;
import org.cocos2d.actions.interval.CCRotateTo;
import org.cocos2d.actions.interval.CCSequence;
import org.cocos2d.nodes.CCDirector;
import org.cocos2d.nodes.CCNode;
import org.cocos2d.nodes.CCSprite;
import org.cocos2d.nodes.CCTextureCache;
import org.cocos2d.particlesystem.CCParticleSystem;
import org.cocos2d.types.CGPoint;
import org.cocos2d.types.ccColor4F;

public class MainScene extends ShotableScene
{
    /**
     * Tags set on the four sprites of the rotate hint.
     */
    private static final int ROTATE_HINT_ARROW = 1;
    private static final int ROTATE_HINT_V = 2;
    private static final int ROTATE_HINT_H = 3;
    private static final int ROTATE_HINT_CLEAN = 4;

    /**
     * Set by the constructor to the last MainScene built; instance() returns null before any scene
     * exists.
     */
    static MainScene instance;
    /**
     * Called from draw each time it runs; when null, nothing is notified.
     */
    private OnDrawDelegate mDelegate;
    MapLayer _mapLayer;
    CCNode _effectsNode;
    CCNode _homeUINode;
    CCNode _guestUINode;
    private EventPanel eventPanel;
    private GiftBoxPanel giftBoxPanel;
    private MainPanel mainPanel;
    private TopPanel topPanel;
    private SidePanel mSidePanel;
    private EnergyPanel mEnergyPanel;
    private ShopWindow shopPanel;
    MyTestPanel myTestPanel;
    CCNode _rotateHint;

    private NotificationObserver[] observers;

    public static MainScene instance()
    {
        return instance;
    }

    public MyTestPanel getMyTestPanel()
    {
        return myTestPanel;
    }

    public TopPanel getTopPanel()
    {
        return topPanel;
    }

    public MainPanel getMainPanel()
    {
        return mainPanel;
    }

    public ShopWindow getShopPanel()
    {
        return shopPanel;
    }

    public SidePanel getSidePanel()
    {
        return mSidePanel;
    }

    public EnergyPanel getEnergyPanel()
    {
        return mEnergyPanel;
    }

    public void setHomeMode()
    {
        // The energy panel is removed without cleanup so it moves into the home node intact, while
        // the guest node's own panels are removed with cleanup and dropped.
        _guestUINode.removeChild(mEnergyPanel, false);
        removeChild(_guestUINode, false);
        _guestUINode.removeAllChildren(true);

        addChild(_homeUINode);
        _homeUINode.addChild(mEnergyPanel);
    }

    public void setGuestMode()
    {
        // The energy panel is removed from both nodes because it may sit in either. Home panels
        // are detached without cleanup so setHomeMode can reuse them, while guest panels are
        // rebuilt on every call.
        _homeUINode.removeChild(mEnergyPanel, false);
        _guestUINode.removeChild(mEnergyPanel, false);
        removeChild(_homeUINode, false);
        removeChild(_guestUINode, false);

        addChild(_guestUINode);
        _guestUINode.removeAllChildren(true);
        _guestUINode.addChild(new GuestPanel());
        _guestUINode.addChild(new SidePanel(true));
        _guestUINode.addChild(mEnergyPanel);
    }

    public MainScene()
    {
        instance = this;

        // Children added without a z order draw in the order they were added, so effects appear
        // over the map and the home UI over both.
        addChild(_mapLayer = new MapLayer());
        addChild(_effectsNode = CCNode.node());
        addChild(_homeUINode = CCNode.node());
        _guestUINode = CCNode.node();

        eventPanel = new EventPanel();

        _homeUINode.addChild(eventPanel);

        giftBoxPanel = new GiftBoxPanel();
        _homeUINode.addChild(giftBoxPanel);

        mainPanel = new MainPanel();
        _homeUINode.addChild(mainPanel);

        topPanel = new TopPanel(true);
        _homeUINode.addChild(topPanel);

        NotificationCenter.defaultCenter().postNotification("NotifyProgressChanged", null, null);
        mSidePanel = new SidePanel();
        _homeUINode.addChild(mSidePanel);

        mEnergyPanel = new EnergyPanel();
        _homeUINode.addChild(mEnergyPanel);

        // The shop window is not added as a child here; onShowShop and onHideShop drive it through
        // show and hide.
        shopPanel = new ShopWindow();

        addChild(myTestPanel = new MyTestPanel());

        mainPanel.showPanel(false);
        myTestPanel.hidePanel();

        addChild(_rotateHint = CCNode.node());

        // Must keep three entries, because onExit removes indices 0 to 2 directly.
        observers = new NotificationObserver[3];

        observers[0] = new NotificationObserver("ActionShowShop")
        {
            public void onMessage(Object sender, Object data)
            {
                onShowShop();
            }
        };

        observers[1] = new NotificationObserver("ActionHideShop")
        {
            public void onMessage(Object sender, Object data)
            {
                onHideShop();
            }
        };

        observers[2] = new NotificationObserver("NotifyOrientationChanged")
        {
            @Override
            public void onMessage(Object sender, Object data)
            {
                removeOrientationHint();
                RotateHintWindow.close();
            }
        };

        NotificationCenter nc = NotificationCenter.defaultCenter();
        nc.addObserver(observers[0]);
        nc.addObserver(observers[1]);
        nc.addObserver(observers[2]);
        // This second NotifyProgressChanged comes after every panel exists; the first was posted
        // before the side and energy panels were created.
        nc.postNotification("NotifyProgressChanged", null, null);
    }

    @Override
    public void onExit()
    {
        // Observers are dropped before super.onExit, and then the orientation is locked to sensor
        // landscape.
        NotificationCenter nc = NotificationCenter.defaultCenter();
        nc.removeObserver(observers[0]);
        nc.removeObserver(observers[1]);
        nc.removeObserver(observers[2]);
        super.onExit();

        WindowsManager.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    public void onEnter()
    {
        // Re-registers the observers removed in onExit, so a scene that leaves and enters again
        // still reacts to shop and orientation notifications. Free sensor rotation is allowed only
        // once the tutorial is over; until then the requested orientation is left unchanged.
        addObservers();
        super.onEnter();

        if (TutorialController.sharedController().isOver())
        {
            WindowsManager.getInstance().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    @Override
    public void onEnterTransitionDidFinish()
    {
        super.onEnterTransitionDidFinish();
    }

    protected void addObservers()
    {
        if (observers == null)
        {
            return;
        }

        NotificationCenter nc = NotificationCenter.defaultCenter();

        for (NotificationObserver observer : observers)
        {
            if (observer != null)
            {
                nc.addObserver(observer);
            }
        }
    }

    @Override
    public void draw(GL10 gl)
    {
        // super.draw is not called, so the scene's own draw only reports to the delegate.
        if (mDelegate != null)
        {
            mDelegate.onSceneDrawed();
        }
    }

    public void setOnDrawDelegate(OnDrawDelegate delegate)
    {
        mDelegate = delegate;
    }

    public interface OnDrawDelegate
    {
        public void onSceneDrawed();
    }

    private void onShowShop()
    {
        mainPanel.hidePanel(true);
        shopPanel.show();
    }

    private void onHideShop()
    {
        mainPanel.showPanel(true);
        shopPanel.hide();
    }

    public void startObjfall(String path, int count, int duration, String tag)
    {
        // With particles disabled, no effect is created, so getObjfall will not find one under
        // this tag.
        if (!ServiceLocator.getGraphicsService().isParticlesEnabled())
            return;

        float koef = 1;

        // Scales the particle count with screen width. At 480 or less koef is 0.4 (count 100
        // becomes 40), at 960 it is 0.8, and at 1280 or more the count is unchanged. The compound
        // assignment truncates to int, so count 5 at width 480 gives 2.
        float width = CCDirector.sharedDirector().winSize().width;

        if (width<=480)
        {
            koef = 0.4f;
        }
        else if (width>480 && width<1280)
        {
            koef = 0.4f*width/480;
        }

        count *= koef;

        CCParticleSystem snow = CCParticleSnow.node(count);

        float h = CCDirector.sharedDirector().winSize().getHeight();
        float x = CCDirector.sharedDirector().winSize().getWidth() / 2;
        // The emitter sits centered 95 points above the top edge. A position variance of half the
        // width and the full height lets particles start anywhere across the screen width, within
        // a band of plus or minus the screen height.
        snow.setPosition(CGPoint.ccp(x,h+95));
        snow.setPosVar(CGPoint.ccp(x, h));
        snow.setLife(1);
        snow.setLifeVar(2);
        snow.setDuration(duration);

        snow.setGravity(CGPoint.ccp(0, -10));
        snow.setSpeed(100);
        snow.setSpeedVar(50);

        ccColor4F startColor = new ccColor4F();
        startColor.r = 1.0f;
        startColor.g = 1.0f;
        startColor.b = 1.0f;
        startColor.a = 1.0f;
        snow.setStartColor(startColor);


        ccColor4F endColor = new ccColor4F();
        endColor.r = 0.5f;
        endColor.g = 0.5f;
        endColor.b = 0.5f;
        endColor.a = 0.5f;
        snow.setEndColor(endColor);

        // With a life of 1, the emission rate equals the total particle count per second.
        snow.setEmissionRate(snow.getTotalParticles()/snow.getLife());

        snow.setTexture(CCTextureCache.sharedTextureCache().addImage(path));

        if (tag != null)
            snow.setUserData(tag);

        _effectsNode.addChild(snow);
    }

    public CCNode getObjfall(String tag)
    {
        // Returns the first effect whose user data, turned into a string, equals tag. Null user
        // data becomes "null", and a null tag never matches.
        List<CCNode> children = _effectsNode.getChildren();
        if (children == null)
            return null;

        for (CCNode kid : children)
        {
            String kidTag = String.valueOf(kid.getUserData());
            if (kidTag.equals(tag))
            {
                return kid;
            }
        }
        return null;
    }

    public CCNode getEffectsNode()
    {
        return _effectsNode;
    }

    public MapLayer getMapLayer()
    {
        return _mapLayer;
    }

    public EventPanel getEventPanel()
    {
        return eventPanel;
    }

    public GiftBoxPanel getGiftBoxPanel()
    {
        return giftBoxPanel;
    }

    public void showRotateHint()
    {
        if (_rotateHint == null)
            return;

        // The hint node is scaled by the screen density, so positions are divided by 2 * scale to
        // land at the screen center. Example: a width of 800 with density 2 gives x = 200, which
        // the node's scaling maps to 400.
        float scale = Constants.DENSITY;
        _rotateHint.setScale(scale);

        removeOrientationHint();

        float x = CCDirector.sharedDirector().winSize().width;
        x /= (2*scale);

        float y = CCDirector.sharedDirector().winSize().height / (2*scale);

        CGPoint iconPt = CGPoint.ccp(x,y);

        CCSprite arrow = CCSprite.sprite("rotateHintArrow.png");
        arrow.setTag(ROTATE_HINT_ARROW);
        CCRotateBy rotate = CCRotateBy.action(1.0f, 125.0f);
        // Actions given to one sprite by separate runAction calls run at the same time: the arrow
        // turns 125 degrees over one second while fading out during the second half.
        arrow.runAction(CCSequence.actions ( CCDelayTime.action(0.5f), CCFadeOut.action(0.5f) ));
        arrow.runAction(rotate);
        arrow.setAnchorPoint(0.5f, 0.5f);
        arrow.setPosition(iconPt);

        CCSprite dev = CCSprite.sprite("rotateHintVert.png");
        dev.setTag(ROTATE_HINT_V);
        dev.setAnchorPoint(0.5f, 0.5f);
        x = iconPt.x + dev.getContentSize().width/2;
        y = iconPt.y;

        CGPoint devPt = CGPoint.ccp(x,y);

        dev.setPosition(devPt);

        // Vertical device: it fades out while turning to 90 degrees over 0.45 s. From 0.6 s it
        // fades back in, turning to -15 and settling at 0 by 1.05 s, and it fades out at 1.2 s.
        dev.runAction (CCSequence.actions(CCFadeTo.action(0.45f, 0)));
        dev.runAction(CCRotateTo.action(0.45f, 90));

        dev.runAction (CCSequence.actions( CCDelayTime.action(0.6f), CCFadeTo.action(0.29999998f, 255)));
        dev.runAction(CCSequence.actions(CCDelayTime.action(0.6f), CCRotateTo.action(0.29999998f, -15), CCRotateTo.action(0.15f, 0)));
        dev.runAction (CCSequence.actions( CCDelayTime.action(1.2f), CCFadeOut.action(0.1f)));


        CCSprite landscape = CCSprite.sprite("rotateHintHor.png");
        landscape.setTag(ROTATE_HINT_H);
        landscape.setAnchorPoint(0.5f, 0.5f);
        landscape.setOpacity(0);
        landscape.setPosition(devPt);

        // The landscape device starts hidden, appears over 0.45 s as the vertical one fades, and
        // is gone by 0.9 s while rotating 90 degrees.
        landscape.runAction(CCSequence.actions(CCFadeTo.action(0.45f, 255), CCFadeTo.action(0.45f, 0)));
        landscape.runAction(CCSequence.actions( CCRotateBy.action(0.45f, 90)));
        landscape.runAction(CCSequence.actions(CCDelayTime.action(0.6f), CCRotateTo.action(0.29999998f, -15), CCRotateTo.action(0.15f, 0)));


        CCSprite clean = CCSprite.sprite("rotateHintVert_clean.png");
        clean.setTag(ROTATE_HINT_CLEAN);
        clean.setAnchorPoint(0.5f, 0.5f);


        clean.runAction(CCRotateTo.action(0.45f, 90));
        // The clean outline follows the same rotation path and fades out right after settling at
        // 1.05 s.
        clean.runAction(CCSequence.actions (CCSequence.actions(CCDelayTime.action(0.6f), CCRotateTo.action(0.29999998f, -15), CCRotateTo.action(0.15f, 0), CCFadeOut.action(0.1f))));

        clean.setPosition(devPt);


        // Because of this order the arrow draws on top. All four sprites end fully faded but stay
        // attached until removeOrientationHint.
        _rotateHint.addChild(clean);
        _rotateHint.addChild(dev);
        _rotateHint.addChild(landscape);
        _rotateHint.addChild(arrow);
    }

    public void removeOrientationHint()
    {
        if (_rotateHint == null)
            return;

        if (_rotateHint.getChildren()!= null)
        {
            for(CCNode child : _rotateHint.getChildren())
            {
                // Each child's actions are stopped before removal with cleanup empties the hint
                // node.
                child.stopAllActions();
            }
        }
        _rotateHint.removeAllChildren(true);
    }
}
