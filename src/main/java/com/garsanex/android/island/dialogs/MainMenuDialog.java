/*
 * Shows the game's main menu and wires each button to an action that mostly plays a click sound,
 * dismisses the menu and then starts the chosen feature. The features are map repair or
 * collection, starting over, help, blog, options, achievements and games sign-in. Map and game
 * actions are handed as Runnables to c.h().f().a after the menu is dismissed, while help, blog and
 * sign-in open their screens directly. Starting a new game goes through two confirmation dialogs
 * guarded by a busy flag, and a static flag keeps a single menu open until its dismiss listener
 * clears it.
 */
package com.garsanex.android.island.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.island.GamesSignInDialog;
import com.garsanex.android.island.IslandScene;
import com.garsanex.android.island.MessageDialog;
import com.garsanex.android.island.OptionsDialog;
import com.garsanex.android.island.R;
import com.garsanex.android.island.SoundManager;
import com.garsanex.android.island.TutorialManager;
import com.garsanex.android.island.dialogs2.FaqDialog;
import com.garsanex.android.island.services.ServiceLocator;

import org.cocos2d.c.d;
import org.cocos2d.h.c;

public class MainMenuDialog {
    private Dialog dialog;
    private RelativeLayout blogBadge;
    /**
     * Set in show before the menu is built and cleared on dismiss, so taps made while one is
     * pending or open are ignored.
     */
    private static boolean isShowing = false;
    /**
     * Per-instance lock against stacking confirmation dialogs; set on the first new game tap and
     * cleared by either cancel button.
     */
    private boolean newGameBusy = false;

    public static void show() {
        if (!isShowing) {
            isShowing = true;
            // Only the d call is made here; the dismiss listener makes the matching a(true) call.
            d.b().a(false);
            c.h().f().post(new Runnable() {
                @Override
                public void run() {
                    new MainMenuDialog();
                }
            });
        }
    }

    private MainMenuDialog() {
        final Activity activity = c.h().b();
        this.dialog = new Dialog(activity, R.style.SettingsDialogTheme);
        this.dialog.setContentView(R.layout.extra_view);
        Button closeButton = (Button) this.dialog.findViewById(R.id.but_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainMenuDialog.this.closeDialog();
            }
        });

        this.blogBadge = (RelativeLayout) this.dialog.findViewById(R.id.blogBadge);
        // The badge reflects unread posts at the moment the menu opens; openBlog hides it after
        // marking posts read.
        if (ServiceLocator.getSocialService().hasUnreadBlogPosts())
            this.blogBadge.setVisibility(View.VISIBLE);
        else
            this.blogBadge.setVisibility(View.INVISIBLE);

        Button newGameButton = (Button) this.dialog.findViewById(R.id.but_new_game);
        newGameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainMenuDialog.this.onNewGameClicked();
            }
        });
        Button helpButton = (Button) this.dialog.findViewById(R.id.but_help);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainMenuDialog.this.showHelp();
            }
        });
        Button repair = (Button) this.dialog.findViewById(R.id.but_repair);
        repair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainMenuDialog.this.repairGame();
            }
        });

        final TextView gameServiceText = (TextView) dialog.findViewById(R.id.gameServiceText);
        gameServiceText.setText(R.string.google_plus);
        final ImageView gameServiceImage = (ImageView) dialog.findViewById(R.id.gameServiceImage);
        // A failure to set the image is printed and ignored so the menu still opens.
        try {
            gameServiceImage.setImageResource(R.drawable.sq_botton_gplus);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Read once when the menu is built. A value of exactly 1 makes collect pass true and hides
        // the bottom panel; any other value passes false.
        final float allFreeBuff = ServiceLocator.getServerStore().getFloat("global_get_all_free_buff");

        Button collect = (Button) this.dialog.findViewById(R.id.but_collect);
        collect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (allFreeBuff == 1)
                    MainMenuDialog.this.collectBuffs(true);
                else
                    MainMenuDialog.this.collectBuffs(false);
            }
        });

        RelativeLayout getAllBotomPanel = (RelativeLayout) dialog.findViewById(R.id.getAllBotomPanel);
        if (allFreeBuff == 1)
            getAllBotomPanel.setVisibility(View.INVISIBLE);

        Button blogButton = (Button) this.dialog.findViewById(R.id.but_blog);
        blogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainMenuDialog.this.openBlog();
            }
        });

        Button optionsButton = (Button) this.dialog.findViewById(R.id.but_options);
        optionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainMenuDialog.this.openOptions();
            }
        });

        Button achievmentsButton = (Button) this.dialog.findViewById(R.id.but_achievments);
        achievmentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainMenuDialog.this.openAchievements();
            }
        });

        Button googlePlusButton = (Button) this.dialog.findViewById(R.id.but_google_plus);
        googlePlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainMenuDialog.this.openGooglePlus();
            }
        });

        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isShowing = false;
                d.b().a(true);
            }
        });

        this.dialog.show();
    }

    private void closeDialog() {
        SoundManager.playEffect(R.raw.mouse_click);
        this.dialog.dismiss();
    }

    /**
     * The menu is dismissed before the map repair is handed over as a Runnable; collectBuffs,
     * startNewGame, openOptions and openAchievements follow the same order.
     */
    public void repairGame() {
        SoundManager.playEffect(R.raw.mouse_click);
        this.dialog.dismiss();
        c.h().f().a(new Runnable() {
            @Override
            public void run() {
                ServiceLocator.getMapController().getMapActions().repairAll();
            }
        });
    }

    /**
     * hasBonus comes from the server store value read at construction and is passed straight to
     * collectAll.
     */
    public void collectBuffs(final boolean hasBonus) {
        SoundManager.playEffect(R.raw.mouse_click);
        this.dialog.dismiss();
        c.h().f().a(new Runnable() {
            @Override
            public void run() {
                ServiceLocator.getMapController().getMapActions().collectAll(hasBonus);
            }
        });
    }

    /**
     * Restarts with false, then reloads the current tutorial step if the tutorial is not over.
     */
    private void startNewGame() {
        this.dialog.dismiss();
        c.h().f().a(new Runnable() {
            @Override
            public void run() {
                ServiceLocator.getGameController().restartGame(false);
                if (!TutorialManager.getInstance().isOver()) {
                    TutorialManager.getInstance().reloadStep();
                }
            }
        });
    }

    /**
     * Second confirmation, shown after the red button of the first. It uses newGameWarning2; its
     * red button starts the new game and its green one clears the busy flag.
     */
    private void confirmNewGame() {
        String newGameText = c.h().b().getString(R.string.newGameText);
        String newGameWarning = c.h().b().getString(R.string.newGameWarning2);
        String startNewGameText = c.h().b().getString(R.string.startNewGameText);
        String continueGameText = c.h().b().getString(R.string.continueGameText);

        MessageDialog.Callback onCancel = new MessageDialog.Callback() {
            @Override
            public void onClick() {
                MainMenuDialog.this.newGameBusy = false;
            }
        };
        MessageDialog.show(newGameText, newGameWarning, startNewGameText, new MessageDialog.Callback() {
            @Override
            public void onClick() {
                MainMenuDialog.this.startNewGame();
            }
        }, MessageDialog.ButtonStyle.RED, continueGameText, onCancel, MessageDialog.ButtonStyle.GREEN);
    }

    /**
     * First step of the new game flow. A repeat tap is dropped while newGameBusy is set, and the
     * flag stays set until a cancel button clears it. After a confirmed restart the menu is
     * dismissed, and a later show builds a new instance with the flag false.
     */
    private void onNewGameClicked() {
        if (this.newGameBusy) {
            return;
        }

        this.newGameBusy = true;

        MessageDialog.Callback onCancel = new MessageDialog.Callback() {
            @Override
            public void onClick() {
                MainMenuDialog.this.newGameBusy = false;
            }
        };

        SoundManager.playEffect(R.raw.mouse_click);
        String newGameText = c.h().b().getString(R.string.newGameText);
        String newGameWarning = c.h().b().getString(R.string.newGameWarning);
        String startNewGameText = c.h().b().getString(R.string.startNewGameText);
        String continueGameText = c.h().b().getString(R.string.continueGameText);
        // The red button opens the second confirmation rather than restarting, so starting over
        // takes two red taps.
        MessageDialog.show(newGameText, newGameWarning, startNewGameText, new MessageDialog.Callback() {
            @Override
            public void onClick() {
                MainMenuDialog.this.confirmNewGame();
            }
        }, MessageDialog.ButtonStyle.RED, continueGameText, onCancel, MessageDialog.ButtonStyle.GREEN);
    }

    private void showHelp() {
        SoundManager.playEffect(R.raw.mouse_click);
        this.dialog.dismiss();
        // Opens the help page in the FAQ dialog after the menu has been dismissed.
        FaqDialog.showPage("help.html");
    }

    public void openBlog() {
        SoundManager.playEffect(R.raw.mouse_click);
        // Marks posts read and hides the badge before dismissing, then hides the shop panel before
        // showing the blog dialog.
        ServiceLocator.getSocialService().markBlogRead();
        this.blogBadge.setVisibility(View.INVISIBLE);
        this.dialog.dismiss();
        IslandScene.getInstance().getShopPanel().hide();
        BlogDialog.show();
    }

    public void openOptions() {
        SoundManager.playEffect(R.raw.mouse_click);
        this.dialog.dismiss();
        c.h().f().a(new Runnable() {
            @Override
            public void run() {
                OptionsDialog.open();
            }
        });
    }

    public void openAchievements() {
        SoundManager.playEffect(R.raw.mouse_click);
        this.dialog.dismiss();
        c.h().f().a(new Runnable() {
            @Override
            public void run() {
                AchievementsScreen.show();
            }
        });
    }

    /**
     * Unlike the other actions, no click sound is played, and sign-in is shown directly rather
     * than through a Runnable.
     */
    public void openGooglePlus() {
        this.dialog.dismiss();
        GamesSignInDialog.show();
    }
}
