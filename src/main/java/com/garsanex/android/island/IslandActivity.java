package com.garsanex.android.island;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.garsanex.android.common.CryptoHelper;
import com.garsanex.android.common.LockManager;
import com.garsanex.android.common.NotificationCenter;
import com.garsanex.android.common.RequestManager;
import com.garsanex.android.common.notify.NotificationProhibitionSystem;
import com.garsanex.android.common.notify.gcm.IslandInstanceIDListenerService;
import com.garsanex.android.island.graphics.GraphicsManager;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.social.Facebook3;
import com.garsanex.android.island.social.FacebookUtil;
import com.garsanex.android.island.social.vk.VkHelper;
import com.garsanex.android.island.util.ContentServiceProvider;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import org.cocos2d.nodes.CCDirector;

/**
 * The game's activity: builds the view and the services, creates the game and the main scene and
 * hands the lifecycle and keys to the game.
 */
public class IslandActivity extends Activity {

    public static class LicenseChecker {
        // No licence key ships with this build, so the check never passes.
        public boolean isValid() {
            return false;
        }
    }

    private CryptoHelper mCryptoHelper;
    private LicenseChecker mLicenseChecker = new LicenseChecker();
    private Game mGame;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The director's activity is needed by everything below; the GL view must be set up
        // before any content view.
        CCDirector.theApp = this;
        GraphicsManager graphicsManager = new GraphicsManager(this);

        ServiceLocator.register(new ContentServiceProvider(this));
        ServiceLocator.register(graphicsManager);
        // The profile reads the global config as it is built, before any map registers its own.
        ServiceLocator.register(new Config("config/config.plist", 3588839693L));

        mCryptoHelper = new CryptoHelper(this);
        // Built only for its side effects; the reference is not kept.
        new RequestManager(this);
        Facebook3.onCreate(savedInstanceState);
        LockManager.init(this);
        NotificationProhibitionSystem.onStart();
        SoundSystem.onStart();
        // Must exist before the bonus code below is handed to BonusLinkManager.instance().
        new BonusLinkManager();

        // InstanceID's getToken blocks, so the push token is asked for off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                IslandInstanceIDListenerService.registerDevice("YOUR_GCM_SENDER_ID", IslandActivity.this);
            }
        }).start();

        mGame = new Game();
        // Registered after the services above, so it can look them up.
        ServiceLocator.register(mGame);

        // Read only from the intent that created the activity.
        String bonusCode = getIntent().getStringExtra("link_bonus_code");
        if (bonusCode != null) {
            BonusLinkManager.instance().addReceiveId(bonusCode);
        }

        // The scene creates the map, which the game needs before it loads or starts a save.
        MainScene scene = new MainScene();
        mGame.startGame();
        CCDirector.sharedDirector().runWithScene(scene);

        LockManager.getInstance().showLockIfLocked();
    }

    public CryptoHelper getCryptoHelper() {
        return mCryptoHelper;
    }

    public LicenseChecker getLicenseChecker() {
        return mLicenseChecker;
    }

    public void updateWindows() {
        NotificationCenter.defaultCenter().postNotification("NotifyUpdateWindows", null, null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mGame.onStart();
    }

    @Override
    protected void onStop() {
        // Sound and notification settings are saved on every stop, before the game's own onStop.
        SoundSystem.saveState();
        NotificationProhibitionSystem.saveState();
        mGame.onStop();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        CCDirector.sharedDirector().onResume();
        mGame.onResume();
        Facebook3.onResume();
    }

    @Override
    protected void onPause() {
        // Pause runs in the reverse order of onResume: the game and Facebook pause before the
        // director.
        mGame.onPause();
        Facebook3.onPause();
        CCDirector.sharedDirector().onPause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Facebook3.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // The game is destroyed before the director is ended.
        mGame.onDestroy();
        SoundSystem.onExit();
        CCDirector.sharedDirector().end();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Logins to Facebook and VK end here; each hands its result to those waiting for it.
        Facebook3.onActivityResult(requestCode, resultCode, data);
        FacebookUtil.authorizeCallback(requestCode, resultCode, data);
        VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                // Listeners are cleared after each result, so each waiting listener is called only
                // once.
                for (VkHelper.VkOnActivityResult listener : VkHelper.instance().mActivityResult) listener.onResult(res);
                VkHelper.instance().clearListeners();
            }

            @Override
            public void onError(VKError error) {
                for (VkHelper.VkOnActivityResult listener : VkHelper.instance().mActivityResult) listener.onError(error);
                VkHelper.instance().clearListeners();
            }
        });
        // The game gets every result after the social SDKs; request codes are not filtered here.
        mGame.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The game gets the key first. Keys it does not handle fall through to the Activity's
        // default handling.
        if (mGame.onKey(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
