/*
 * Builds and shows the level-up popup: the reached level, up to two positive money amounts, and a
 * row of newly unlocked buildings plus at most one grid cell whose "level" matches, capped at four
 * entries in all. The static show guards with isShowing and posts construction of a new instance.
 * The constructor wires the views, event listeners and dialog callbacks, then shows the dialog.
 * While the tutorial runs at steps 8 and 9, the root tap, close button, show and cancel handlers
 * work together to advance the tutorial and place an arrow near the close button. Dismissal clears
 * isShowing, unregisters the listeners and opens any sale offer set for the level.
 */
package com.garsanex.android.island;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.dialogs.BuildingSaleWindow;
import com.garsanex.android.island.dialogs.SocialLoginPanel;
import com.garsanex.android.island.dialogs.TutorialArrow;
import com.garsanex.android.island.social.Facebook3;
import com.garsanex.android.island.social.SocialSharing;
import com.garsanex.android.island.util.CheckedFileStream;
import com.garsanex.android.island.services.KeyValueStore;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.cocos2d.h.c;
import org.cocos2d.m.d;

public class LevelUpDialog {
	private Dialog dialog;
    private int level;
    /**
     * Created only when the tutorial is over, so it is null during the tutorial; the dismiss
     * handler, the Facebook button and updateBorderLine each check for that.
     */
    private SocialLoginPanel tutorialHelper;
    /**
     * Per-level entries read in the constructor, where entry level-1 holds the data for level;
     * applySaleOffer reads it again on dismiss.
     */
    private ArrayList<Object> levelData;

	/**
	 * Static so that show can refuse a second dialog while one is open; set in show and cleared
	 * only from the dismiss handler.
	 */
	private static boolean isShowing=false;
    /**
     * Set per instance before the constructor body runs and scales the 60-unit arrow offset, e.g.
     * density 2.0 puts the arrow 120 px below the close button's top edge.
     */
    float density = c.h().b().getResources().getDisplayMetrics().density;

    private LevelUpDialog(final int levelIn, final long money1, final long money2)
	{

        // All three listeners are removed together in the dismiss handler, so the dialog keeps
        // receiving these events until it is dismissed.
        EventBus.getInstance().addListener(notifyUpdateListener);
        EventBus.getInstance().addListener(tutorialStepListener);

		dialog = new Dialog(c.h().b(), R.style.SettingsDialogTheme);
		dialog.setContentView(R.layout.level_up_view);

        level = levelIn;

        if (TutorialManager.getInstance().isOver()) {
            // The first argument is half of money1 by integer division, e.g. 25 gives 12, or 0
            // when money1 is not positive.
            tutorialHelper = new SocialLoginPanel(dialog, (int)(money1>0?money1/2:0), money1, money2);
        }

		
		((TextView)dialog.findViewById(R.id.lvltxt)).setText(level + "");

        RelativeLayout layoutMoney1     = (RelativeLayout)dialog.findViewById(R.id.layout_money1);
        TextView text_money1            = (TextView)dialog.findViewById(R.id.text_money1);

        RelativeLayout layoutMoney2     = (RelativeLayout)dialog.findViewById(R.id.layout_money2);
        TextView text_money2            = (TextView)dialog.findViewById(R.id.text_money2);

        // A zero or negative amount hides its whole row instead of showing 0.
        if(money1>0) {
            layoutMoney1.setVisibility(View.VISIBLE);
            text_money1.setText(money1+"");
        }
        else {
            layoutMoney1.setVisibility(View.GONE);
        }

        if(money2>0) {
            layoutMoney2.setVisibility(View.VISIBLE);
            text_money2.setText(money2+"");
        }
        else {
            layoutMoney2.setVisibility(View.GONE);
        }


        ArrayList<String> unlockedBuildingList = new ArrayList<String>(4);
        levelData = org.cocos2d.utils.g.b(new CheckedFileStream("config/new_level_data.plist", 0).getStream());

        // Levels start at 1, so level 1 maps to index 0; a level outside 1..size leaves the
        // unlocked list empty.
        if(level > 0 && level <= levelData.size()) {
            HashMap<String, Object> data = (HashMap<String, Object>) levelData.get(level-1);
            String newBuildingsList = (String) data.get("level_up_buildings");
            String[] newBuildings = newBuildingsList.split(",");
            for (String building : newBuildings) {
                // Empty pieces from stray commas, such as the leading one in ",a", are skipped;
                // each remaining key is kept only when the pack named in its store entry is
                // available to the user.
                if(building.length() > 0) {
                    HashMap<String, Object> infos = ServiceLocator.getKeyValueStore().getEntry(building);
                    if(ServiceLocator.getUserProfile().getPackManager().isPackAvailable((String) infos.get("pack"))) {
                        unlockedBuildingList.add(building);
                    }
                }
            }
        }

        // Sorted before trimming, so the trim below drops the buildings with the lowest "order".
        Collections.sort(unlockedBuildingList, new BuildingOrderComparator());

        ArrayList<Object> cells = ServiceLocator.getGridState().getCells();

        HashMap<String, Object> unlockedStarship = null;

        for (Object object: cells) {
            HashMap<String, Object> cell = (HashMap<String, Object>) object;
            int itemLevel = 0;
            // A missing or non-Integer "level" fails the cast or unboxing and counts as 0; the
            // first matching cell wins.
            try {
                itemLevel = (Integer)cell.get("level");
            } catch (Exception e){}

            if (itemLevel == levelIn) {
                unlockedStarship = cell;
                break;
            }
        }

        if (unlockedBuildingList.size() > 3) {
            unlockedStarship = null;    //не показывать звездолет, если открывается много новых зданий
        }

        // Together with the check above this caps the row at four cells: five buildings drop the
        // matched cell and keep the top four, while three buildings keep it, giving four.
        while (unlockedBuildingList.size() > 4)
        {
            unlockedBuildingList.remove(unlockedBuildingList.size()-1); //не показывать больше 4-х новых зданий (для звездолета)
        }

		// When nothing is unlocked, text_unlocked keeps its layout text and no cells are added.
		if (unlockedBuildingList.size() > 0 || unlockedStarship != null) {
            ((TextView)dialog.findViewById(R.id.text_unlocked)).setText(R.string.yourNewFacilitiesText);
            int newBuildingsCount = unlockedBuildingList.size();
            if (unlockedStarship != null) newBuildingsCount++;
			LinearLayout layout = (LinearLayout)dialog.findViewById(R.id.unlocked_layout);

            for (String building : unlockedBuildingList) {
                HashMap<String, Object> data = ServiceLocator.getKeyValueStore().getEntry(building);
                String iconName = (String)data.get("icon");
                String name = IslandGameController.getLocalizedString(building);
                addUnlockedCell(layout, iconName, name);
            }
            if (unlockedStarship != null) {
                // The matched cell is labelled with the region string formatted with its "index"
                // value.
                addUnlockedCell(layout, (String)unlockedStarship.get("icon"),
                        c.a.getString(R.string.region,
                                (Integer)unlockedStarship.get("index")));
            }
		}

        final RelativeLayout mainLayoutToArrow = (RelativeLayout)dialog.findViewById(R.id.main_layout_to_arrow);

        final RelativeLayout layoutRoot = (RelativeLayout)dialog.findViewById(R.id.root);
        // A tap anywhere on the root is the only way past tutorial step 8: it advances the step,
        // adds a visible arrow and swaps in the step 9 text, since the close button ignores taps
        // until then.
        layoutRoot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!TutorialManager.getInstance().isOver() && TutorialManager.getInstance().getCurrentStepId() == 8) {
                    TutorialManager.getInstance().advanceStep();

                    // Failures anywhere in this block are swallowed after advanceStep has already
                    // run, so the step moves on even if the arrow or text fails.
                    try {
                        d.b();
                        RelativeLayout rootLayout = (RelativeLayout)dialog.findViewById(R.id.root);

                        Button buttonOk = (Button)dialog.findViewById(R.id.but_close);
                        int[] coords = new int[2];
                        buttonOk.getLocationOnScreen(coords);
                        d point = d.a(coords[0], coords[1]);

                        addArrow(point, rootLayout, 60.0f * density, 0.0f, false);

                        final TextView textView = (TextView) dialog.findViewById(R.id.annotationText);
                        String text = IslandGameController.getLocalizedString("tutor_step_9_annotation");
                        // Html.fromHtml ignores plain newlines, so they become <br/> when the text
                        // has markup; otherwise the text is set as is.
                        if(text.contains("<b>") || text.contains("<i>") || text.contains("<font")) {
                            textView.setText(Html.fromHtml(text.replaceAll("\n", "<br/>")));
                        }
                        else {
                            textView.setText(text);
                        }

                        EventLogger.getInstance().logTutorialStep(13);
                    }
                    catch(Exception e) {}
                }
            }
        });

		Button buttonLock =(Button)dialog.findViewById(R.id.but_close);
		buttonLock.setOnClickListener(new View.OnClickListener() {
			
			@Override
		public void onClick(View v) {
            // Cancel rather than dismiss, so the cancel handler's tutorial advance runs and the
            // dismiss handler follows.
            if (TutorialManager.getInstance().isOver() || TutorialManager.getInstance().getCurrentStepId() != 8)
                dialog.cancel();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
                // Runs on every dismissal when a helper exists, including after the Facebook
                // button has already called syncSocial(true).
                if(tutorialHelper!=null) {
                    tutorialHelper.syncSocial(false);
                }

				// isShowing is reset inside a Runnable handed to c.h().f().a, the same call the
				// cancel handler uses, not directly in this callback.
				c.h().f().a(new Runnable() {
					public void run() {
						isShowing = false;
					}});

                EventBus.getInstance().removeListener(notifyUpdateListener);
                EventBus.getInstance().removeListener(tutorialStepListener);
                EventBus.getInstance().removeListener(notificationListener);

                // Runs on every dismissal, so a level with "sale_buildings" opens the sale window
                // after this dialog closes, whichever button closed it.
                applySaleOffer();
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				c.h().f().a(new Runnable(){
					public void run(){
                        // A step of 8 or 9 advances here; dismissTutorialStep then advances again
                        // only if the step now reads 9, so closing from step 8 can move two steps.
                        if (!TutorialManager.getInstance().isOver() && (TutorialManager.getInstance().getCurrentStepId() == 9 || TutorialManager.getInstance().getCurrentStepId() == 8)) {
                            TutorialManager.getInstance().advanceStep();
                        }
                        dismissTutorialStep();
                    }
				});

			}
		});





        // Sets the border's first visibility; notifyUpdateListener repeats this on each
        // NotifyUpdateWindows event.
        updateBorderLine();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog2) {
                // Step 8 adds the arrow with hideArrow true, so tutArrowLayout stays invisible
                // until the root tap, while step 9 shows it; each logs its own tutorial event
                // number, 12 or 22.
                if(!TutorialManager.getInstance().isOver()) {
                    if (TutorialManager.getInstance().getCurrentStepId() == 8) {
                        d.b();
                        RelativeLayout rootLayout = (RelativeLayout) dialog.findViewById(R.id.root);

                        Button buttonOk = (Button) dialog.findViewById(R.id.but_close);
                        int[] coords = new int[2];
                        buttonOk.getLocationOnScreen(coords);
                        d point = d.a(coords[0], coords[1]);

                        addArrow(point, rootLayout, 60.0f * density, 0.0f, true);

                        String text = IslandGameController.getLocalizedString("tutor_step_8_annotation");
                        TutorialManager.getInstance().showDialogAnnotation(text, dialog, Gravity.BOTTOM | Gravity.LEFT, 0, 0, 0, 0, 330, 200, R.id.root, 0, 0, true);

                        EventLogger.getInstance().logTutorialStep(12);
                    } else if (TutorialManager.getInstance().getCurrentStepId() == 9) {
                        d.b();
                        RelativeLayout rootLayout = (RelativeLayout) dialog.findViewById(R.id.root);

                        Button buttonOk = (Button) dialog.findViewById(R.id.but_close);
                        int[] coords = new int[2];
                        buttonOk.getLocationOnScreen(coords);
                        d point = d.a(coords[0], coords[1]);

                        addArrow(point, rootLayout, 60.0f * density, 0.0f, false);

                        String text = IslandGameController.getLocalizedString("tutor_step_9_annotation");
                        TutorialManager.getInstance().showDialogAnnotation(text, dialog, Gravity.BOTTOM | Gravity.LEFT, 0, 0, 0, 0, 330, 200, R.id.root, 0,0, true);

                        EventLogger.getInstance().logTutorialStep(22);
                    }
                }
            }
        });

        // During the tutorial the background is left undimmed, the map is redrawn and the shop
        // panel hidden, repeating what show does before posting construction.
        if(!TutorialManager.getInstance().isOver()) {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.dimAmount = 0.0f;
            dialog.getWindow().setAttributes(lp);
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            c.h().f().a(new Runnable() {
                public void run() {
                    ServiceLocator.getMapController().redraw();
                }
            });

            IslandScene.getInstance().getShopPanel().setVisible(false);
        }

        // Assigned here, after the other listeners, so its field below has no initializer; it
        // refreshes the Facebook row when registration changes.
        notificationListener = new EventListener("NOTIFICATION_FBREGISTRATION_CHANGED") {
            @Override
            public void onEvent(Object sender, Object data) {
                updateFacebookButton();
            }
        };
        EventBus.getInstance().addListener(notificationListener);

        updateFacebookButton();
		dialog.show();
	}
	
	public static void show(final int level, final long money1, final long money2)
	{
		// A second call while a dialog is open, or still being posted, is dropped along with its
		// amounts.
		if (isShowing)
			return;

		isShowing = true;
		
		
		if(!TutorialManager.getInstance().isOver())
		{					
			ServiceLocator.getMapController().redraw();
			IslandScene.getInstance().getShopPanel().setVisible(false);
		}

		// Construction is posted rather than run here; the constructor calls dialog.show itself.
		c.h().f().post(new Runnable() {
			
			public void run() {
				new LevelUpDialog(level, money1, money2);
			}
		});
	}
	

    /**
     * Inflates one level_up_cell with attachToRoot false and then adds it, so cells line up in
     * call order; an icon that fails to open or decode is printed and the cell keeps its label
     * without a bitmap.
     */
    private void addUnlockedCell(LinearLayout layout, String iconName, String name)
    {
        LayoutInflater inflater = (LayoutInflater) c.a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View newView = inflater.inflate(R.layout.level_up_cell, layout, false);
        layout.addView(newView);

        TextView labelName = (TextView)newView.findViewById(R.id.label_name);
        labelName.setText(name);

        ImageView iv = (ImageView)newView.findViewById(R.id.image);
        try {
            iv.setImageBitmap(
                    CommonUtils.decodeBitmap(ResourceHelper.openBuildingIcon(iconName)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private EventListener notifyUpdateListener = new EventListener("NotifyUpdateWindows") {
        @Override
        public void onEvent(final Object sender, Object data) {
            updateBorderLine();
        }
    };

    private EventListener tutorialStepListener = new EventListener("NotifyTutorialStepChanged") {
        @Override
        public void onEvent(final Object sender, Object data) {

        }
    };

    /**
     * Shows the share row only when Facebook is logged in with publish permission, and INVISIBLE
     * rather than GONE keeps its space. Called at construction and on each registration change,
     * setting the click listener again each time the row is shown.
     */
    private void updateFacebookButton() {
        boolean showFacebookButton = false;

        if (SocialSharing.isFacebookLoggedIn() && Facebook3.hasPublishPermission()) {
            showFacebookButton = true;
        }

        if (showFacebookButton) {
            dialog.findViewById(R.id.buttonLayout).setVisibility(View.VISIBLE);

            Button buttonOk =(Button)dialog.findViewById(R.id.but_first);
            buttonOk.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (tutorialHelper != null)
                        tutorialHelper.syncSocial(true);
                    // Dismiss, not cancel, so the cancel handler's tutorial steps are skipped
                    // while the dismiss handler still runs.
                    dialog.dismiss();
                }
            });
        } else {
            dialog.findViewById(R.id.buttonLayout).setVisibility(View.INVISIBLE);
        }
    }

    EventListener notificationListener;

    private void updateBorderLine()
    {
        // Without a helper, as during the tutorial, the caption counts as visible.
        boolean facebookVisible = (tutorialHelper!=null)?tutorialHelper.isCaptionVisible():true;

        // The border line is the inverse of the caption: gone while the caption shows, visible
        // otherwise.
        boolean borderVisible = facebookVisible;

        ((RelativeLayout)dialog.findViewById(R.id.border_line)).setVisibility(borderVisible?View.GONE:View.VISIBLE);
    }

    /**
     * Plays the click on every cancel and advances the tutorial only from step 9.
     */
    private void dismissTutorialStep()
    {
        SoundManager.playEffect(R.raw.mouse_click);

        if (!TutorialManager.getInstance().isOver() && TutorialManager.getInstance().getCurrentStepId() == 9) {
            TutorialManager.getInstance().advanceStep();
        }
    }

    /**
     * Wraps a new layout in an outer WRAP_CONTENT layout placed in rootLayout with margins point.a
     * + offsetX and point.b + offsetY, then attaches a TutorialArrow to it. hideArrow sets the
     * tutArrowLayout view found in the dialog, not the new layout, and requestLayout asks for a
     * fresh layout pass.
     */
    private void addArrow(d point, RelativeLayout rootLayout, float offsetY, float offsetX, boolean hideArrow)
    {
        RelativeLayout arrowNormalLayout = new RelativeLayout(c.a);
        arrowNormalLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

        RelativeLayout arrowLayout = new RelativeLayout(c.a);
        RelativeLayout.LayoutParams arrowLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        arrowLayoutParams.leftMargin = (int) (point.a + offsetX);
        arrowLayoutParams.topMargin = (int) (point.b + offsetY);
        arrowLayout.setLayoutParams(arrowLayoutParams);

        arrowNormalLayout.addView(arrowLayout, arrowLayoutParams);

        rootLayout.addView(arrowNormalLayout, arrowNormalLayout.getLayoutParams());

        float scalings[] = {1, 1, 1.1f, 0.9f};
        new TutorialArrow(dialog, 180, arrowLayout, scalings);

        RelativeLayout tut_arrow = (RelativeLayout)dialog.findViewById(R.id.tutArrowLayout);
        if(hideArrow) {
            tut_arrow.setVisibility(RelativeLayout.INVISIBLE);
        }else {
            tut_arrow.setVisibility(RelativeLayout.VISIBLE);
        }
        tut_arrow.requestLayout();
    }

    /**
     * Raw Comparator applied only to building key strings.
     */
    private class BuildingOrderComparator implements Comparator {

        @Override
        public int compare(Object lhs, Object rhs) {
            return compareByOrder((String)lhs, (String)rhs);
        }

        public int compareByOrder(String left, String right) {
            // buildings with a higher "order" come first

            int orderLeft = 0;
            int orderRight = 0;

            // A key with no store entry or no Integer "order" sorts as 0. Example: orders 5 and 2
            // give 2 - 5 = -3, so the order-5 key comes first.
            KeyValueStore keyValueStore = ServiceLocator.getKeyValueStore();
            try {
                orderLeft = (Integer)keyValueStore.getEntry(left).get("order");
            }
            catch (Exception e) {

            }

            try {
                orderRight = (Integer)keyValueStore.getEntry(right).get("order");
            }
            catch (Exception e) {

            }

            return orderRight - orderLeft;
        }
    }

    /**
     * Uses the same 1-based index rule as the constructor, and levels without "sale_buildings" do
     * nothing; "sale" and "new_price" pass through CommonUtils.toInt before going with the level
     * and building key to BuildingSaleWindow.show.
     */
    private void applySaleOffer() {
        if (level > 0 && level <= levelData.size()) {
            HashMap<String, Object> data = (HashMap<String, Object>)levelData.get(level-1);
            if (data.containsKey("sale_buildings")) {
                HashMap<String, Object> saleBuildings = (HashMap<String, Object>)data.get("sale_buildings");
                String buildingKey = (String)saleBuildings.get("building");
                int saleOffset = CommonUtils.toInt(saleBuildings.get("sale"));
                int newPrice = CommonUtils.toInt(saleBuildings.get("new_price"));

                BuildingSaleWindow.show(level, buildingKey, saleOffset, newPrice);
            }
        }
    }
}
