/*
 * Builds the game's extra-options menu as a single dialog. Its buttons lead to help, blog,
 * options, achievements, Google Plus, repair-all, collect-all and a new game. showDialog blocks
 * duplicates with a static flag, switches off cocos2d touch dispatch and posts construction to the
 * UI thread; the constructor calls createDialog, which builds the landscape layout. Most actions
 * play a click, dismiss the menu and then either open another window or queue game work on the
 * OpenGL thread. Starting a new game takes two confirmation alerts before the game is reset.
 */
package com.garsanex.android.island.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.island.AlertLayer;
import com.garsanex.android.island.GooglePlusWindow;
import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.MoreGamesWindow;
import com.garsanex.android.island.OptionsPanel;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundSystem;
import com.garsanex.android.island.TutorialController;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.boss.BossFaqWindow;

import org.cocos2d.events.CCTouchDispatcher;
import org.cocos2d.nodes.CCDirector;

public class ExtraWindow extends WindowDialog
{
    /**
     * Kept as a field so actionBlog can hide the badge after the menu has been built.
     */
    private RelativeLayout _blogBadge;
    /**
     * Stops a second tap on New game from stacking alerts while a confirmation is pending; only a
     * Continue choice clears it.
     */
    private boolean newGamePressed = false;

    /**
     * Set before posting and cleared on dismiss or on a failed init, so only one menu exists at a
     * time.
     */
    private static boolean showed = false;

    public static void showDialog()
    {
        if (showed)
            return;
        showed = true;

        // From here cocos2d stops delivering touch events to its layers, so taps do not reach the
        // map behind the menu.
        CCTouchDispatcher.sharedDispatcher().setDispatchEvents(false);

        CCDirector.sharedDirector().getOpenGLView().post( new Runnable()                 {
            @Override
            public void run() {
                // The constructor builds and shows the dialog, so the reference itself is not
                // used.
                ExtraWindow dlg = new ExtraWindow();
            }

        });
    }

    @Override
    public void createLandScapeDialog()
    {
        mDialog.setContentView(R.layout.extra_view);
        Button button = (Button)mDialog.findViewById(R.id.but_close);

        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                actionCancel();
            }
        });

        _blogBadge = (RelativeLayout) mDialog.findViewById(R.id.blogBadge);

        // The badge is visible only when the social service reports an updated blog.
        if (ServiceLocator.getSocial().isBlogUpdated())
        {
            _blogBadge.setVisibility(View.VISIBLE);
        }
        else
        {
            _blogBadge.setVisibility(View.INVISIBLE);
        }

        button = (Button)mDialog.findViewById(R.id.but_new_game);

        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
                actionNewGame();
            }
        });

        button = (Button)mDialog.findViewById(R.id.but_help);

        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                actionShowHelp();
            }
        });

        button = (Button)mDialog.findViewById(R.id.but_repair);

        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                actionRepairAll();
            }
        });

        // The game-services row is always labelled and pictured as Google Plus.
        TextView tmp_service_row = (TextView)mDialog.findViewById(R.id.gameServiceText);
        tmp_service_row.setText(R.string.google_plus);

        ImageView tmp_service_image = (ImageView)mDialog.findViewById(R.id.gameServiceImage);

        // If setting the image fails, the stack trace is printed and the row keeps its layout
        // image.
        try
        {
            tmp_service_image.setImageResource(R.drawable.sq_botton_gplus);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }


        // Value of the free collect-all buff; exactly 1 means the buff is active.
        float getAllPane = ServiceLocator.getBonuses().valueForBuffParam("global_get_all_free_buff");

        button = (Button)mDialog.findViewById(R.id.but_collect);

        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Passes whether the free buff is active: a value of 1.0 gives collectAll(true),
                // and 0.0 or any other value gives false.
                if (getAllPane == 1f)
                    actionCollectAll(true);
                else
                    actionCollectAll(false);
            }
        });

        RelativeLayout rl = (RelativeLayout)mDialog.findViewById(R.id.getAllBotomPanel);

        // While the buff is active, the bottom panel of the collect button is hidden.
        if(getAllPane == 1f)
            rl.setVisibility(View.INVISIBLE);


        button = (Button)mDialog.findViewById(R.id.but_blog);

        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                actionBlog();
            }
        });

        button = (Button)mDialog.findViewById(R.id.but_options);

        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                actionOptions();
            }
        });

        button = (Button)mDialog.findViewById(R.id.but_achievments);

        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                actionAchievments();
            }
        });

        button = (Button)mDialog.findViewById(R.id.but_google_plus);

        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                actionGooglePlus();
            }
        });

        // Every dismiss, including those that open another window, ends here and frees the flag.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                showed = false;

                discard();
            }
        });

        mDialog.show();
    }

    @Override
    public void initDialogFail()
    {
        super.initDialogFail();
        showed = false;
    }

    /**
     * Private, so the menu can only be opened through showDialog and its duplicate check.
     */
    private ExtraWindow()
    {
        createDialog();
    }

    private void actionCancel()
    {
        SoundSystem.playSound(R.raw.mouse_click);
        mDialog.dismiss();
    }

    /**
     * Dismisses the menu first, then queues the repair to run on the OpenGL thread.
     */
    public void actionRepairAll()
    {
        SoundSystem.playSound(R.raw.mouse_click);

        mDialog.dismiss();

        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
            @Override
            public void run()
            {
                ServiceLocator.getMap().getController().repairAll();
            }
        });
    }

    /**
     * freeVersion is passed through unchanged to the map controller's collectAll on the OpenGL
     * thread.
     */
    public void actionCollectAll(final boolean freeVersion)
    {
        SoundSystem.playSound(R.raw.mouse_click);

        mDialog.dismiss();

        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable() {
            @Override
            public void run()
            {
                ServiceLocator.getMap().getController().collectAll(freeVersion);
            }
        });

    }

    /**
     * Last step of the new-game flow. Clears the tutorial's over flag, closes the menu and queues
     * the reset on the OpenGL thread. After newGame(false), the tutorial starts only if it is
     * still not marked over.
     */
    private void reallyNewGame()
    {
        TutorialController.sharedController().setIsOver(false);

        mDialog.dismiss();

        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                ServiceLocator.getGameService().newGame(false);
                if(!TutorialController.sharedController().isOver())
                {
                    TutorialController.sharedController().start();
                }
            }
        });

    }

    /**
     * Second confirmation, reached from the first alert's start button. Start leads to
     * reallyNewGame, and continue clears newGamePressed.
     */
    private void newGame()
    {
        String title = CCDirector.sharedDirector().getActivity().getString(R.string.newGameText);
        String message = CCDirector.sharedDirector().getActivity().getString(R.string.newGameWarning2);

        String btn1String = CCDirector.sharedDirector().getActivity().getString(R.string.startNewGameText);
        String btn2String = CCDirector.sharedDirector().getActivity().getString(R.string.continueGameText);

        AlertLayer.OnClickListener listener1 = new AlertLayer.OnClickListener() {
            @Override
            public void onClick() {
                reallyNewGame();
            }
        };

        AlertLayer.OnClickListener listener2 = new AlertLayer.OnClickListener() {
            @Override
            public void onClick() {
                newGamePressed = false;
            }
        };

        AlertLayer
                .showAlert(title, message, btn1String, listener1, AlertLayer.ButtonColor.RED,
                        btn2String, listener2, AlertLayer.ButtonColor.GREEN);
    }

    /**
     * First confirmation of the new-game flow; returns at once while an earlier press is still
     * waiting for an answer.
     */
    private void actionNewGame()
    {
        if (newGamePressed)
            return;

        newGamePressed = true;

        AlertLayer.OnClickListener listener2 = new AlertLayer.OnClickListener() {
            @Override
            public void onClick() {
                newGamePressed = false;
            }
        };

        SoundSystem.playSound(R.raw.mouse_click);

        String title = CCDirector.sharedDirector().getActivity().getString(R.string.newGameText);
        String message = CCDirector.sharedDirector().getActivity().getString(R.string.newGameWarning);

        String btn1String = CCDirector.sharedDirector().getActivity().getString(R.string.startNewGameText);
        String btn2String = CCDirector.sharedDirector().getActivity().getString(R.string.continueGameText);

        AlertLayer.OnClickListener listener1 = new AlertLayer.OnClickListener() {
            @Override
            public void onClick() {
                newGame();
            }
        };

        AlertLayer
                .showAlert(title, message, btn1String, listener1, AlertLayer.ButtonColor.RED,
                        btn2String, listener2, AlertLayer.ButtonColor.GREEN);
    }

    /**
     * Closes the menu and opens the help.html page in BossFaqWindow.
     */
    private void actionShowHelp()
    {
        SoundSystem.playSound(R.raw.mouse_click);

        mDialog.dismiss();

        BossFaqWindow.show("help.html");
    }


    /**
     * Marks the blog read and hides both this menu's badge and the main panel's badge before
     * opening the blog window.
     */
    public void actionBlog()
    {
        SoundSystem.playSound(R.raw.mouse_click);

        ServiceLocator.getSocial().setBlogRead();
        _blogBadge.setVisibility(View.INVISIBLE);

        mDialog.dismiss();

        MainScene.instance().getMainPanel().hideBlogBadge();

        BlogWindow.show();
    }

    /**
     * Options and achievements are opened through queueEvent on the OpenGL thread, unlike help and
     * blog, which open directly.
     */
    public void actionOptions()
    {
        SoundSystem.playSound(R.raw.mouse_click);

        mDialog.dismiss();

        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable()
        {
            @Override
            public void run() {

                OptionsPanel.show();
            }
        });
    }


    public void actionAchievments()
    {
        SoundSystem.playSound(R.raw.mouse_click);

        mDialog.dismiss();

        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable()
        {
            @Override
            public void run() {

                AchievementsWindow.showWindow();
            }
        });
    }

    public void actionGI()
    {
        SoundSystem.playSound(R.raw.mouse_click);

        mDialog.dismiss();

        CCDirector.sharedDirector().getOpenGLView().queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
            }
        });

    }

    /**
     * This and the next two actions dismiss and open the next window directly on the calling
     * thread, without a click sound.
     */
    public void actionMoreGames()
    {
        mDialog.dismiss();
        MoreGamesWindow.showDialog();
    }

    public void actionGameCircle()
    {
        mDialog.dismiss();
        GameCircleWindow.showDialog();
    }

    public void actionGooglePlus()
    {
        mDialog.dismiss();
        GooglePlusWindow.showDialog();
    }

}
