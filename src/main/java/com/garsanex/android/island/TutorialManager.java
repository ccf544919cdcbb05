/*
 * Runs a step-by-step tutorial on a shared singleton. The position in stepOrder gives the current
 * step id, and each step change refocuses the map, highlights the shop or opens the side panel,
 * shows an inflated annotation panel and broadcasts the id on the event bus. Steps advance through
 * event-bus listeners for placing, building and upgrading, and through taps on the annotation for
 * two ids. Running past the table triggers completion, which grants starting currency, lifts
 * placement limits, reports to analytics trackers and saves. Saved state is a two-key map read
 * back by applySavedState, which also recognises older layouts and sets a static legacy flag
 * instead of resuming.
 */
package com.garsanex.android.island;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.garsanex.android.common.CommonUtils;
import com.garsanex.android.common.FlurryHelper;
import com.garsanex.android.common.NotificationHelper;
import com.garsanex.android.common.CounterManager;
import com.garsanex.android.common.EventLogger;
import com.garsanex.android.common.EventBus;
import com.garsanex.android.common.EventListener;
import com.garsanex.android.common.ResourceHelper;
import com.garsanex.android.island.dialogs.ResultDialog;
import com.garsanex.android.island.building2.Building;
import com.garsanex.android.island.social.Facebook3;
import com.garsanex.android.island.util.Analytics;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.services.UserProfile;
import com.garsanex.android.island.hud.TutorialArrow;

import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.cocos2d.h.c;
import org.cocos2d.m.d;

public class TutorialManager {
    public final String incompleteFlagKey = "tutorial_incomplete";

    private RelativeLayout annotationView;
    /**
     * Arrow node created by reset or setStep and detached in completeTutorial; it stays null until
     * one of those runs.
     */
    private TutorialArrow tutorialNode;
    /**
     * Maps a position (tutorialStep) to the step id that every check in this class tests, so the
     * tutorial visits ids 0, 1, 2, 5, 8 and so on. For example position 3 yields id 5 and position
     * 6 yields id 3. Id 10 never appears. Any position at or past the twelfth entry yields 100,
     * which refreshStep treats as completion.
     */
    public static final int[] stepOrder = { 0, 1, 2, 5, 8, 9, 3, 6, 4, 7, 11, 12 };

    /**
     * Static, so it is shared by all instances; set by readOldSave and applySavedState for
     * unfinished saves in the older layouts, and nothing in this class clears it.
     */
    private static boolean legacyTutorialActive = false;
    /**
     * Created when the class loads, so whatever the field initialisers below read must already be
     * available at that moment.
     */
    private static TutorialManager instance = new TutorialManager();
    public static TutorialManager getInstance() {
        return instance;
    }

    /**
     * True only when the map has a numeric tutorialStep below 10: a stored 9 gives true, 10 gives
     * false, and a null map or a missing key gives false.
     */
    public static boolean isEarlyStep(HashMap<String, Object> state) {
        if(state != null) {
            // old tutorial
            Number tutorialStep = (Number)state.get("tutorialStep");
            if(tutorialStep != null && tutorialStep.intValue() < 10) {
                return true;
            }
        }

        return false;
    }

    public static boolean isLegacyTutorialActive() {
        return legacyTutorialActive;
    }

    /**
     * Index into stepOrder, not a step id; advanceStep moves it one place and saveState stores it
     * as is.
     */
    private int tutorialStep;

    private boolean tutorialOver;

    /**
     * Three map cells used twice: highlightPlacement focuses on A for id 2, B for id 5 and C for
     * id 3, and isTapOnTarget accepts taps on or near them.
     */
    public static final d tutorialSizeA = d.c(39, 60);
    public static final d tutorialSizeB = d.c(48, 56);
    public static final d tutorialSizeC = d.c(49, 62);

    /**
     * Multiplies the layout sizes passed to the annotation methods into pixels; read once, when
     * the instance is built.
     */
    float density = c.h().b().getResources().getDisplayMetrics().density;

    private EventListener cancelPlaceListener;
    private EventListener buildingBuiltListener;
    private EventListener upgradeListener;
    private EventListener placeBuildingNotifier;
    private EventListener okPlaceListener;
    private EventListener actionPlaceBuildingListener;
    /**
     * Written by refreshStep as true on building steps and false otherwise; it starts true, before
     * any step has been refreshed.
     */
    private volatile boolean stepReady = true;

    private static long accumulatedOffset = 0;

    public TutorialManager() {

    }

    /**
     * Reads the same save layouts as applySavedState but only sets tutorialOver and the legacy
     * flag; it never touches the step, listeners or UI. The layouts are a numeric tutorialStep
     * with a nested tutorial map, a numeric tutorialStep alone, or no tutorialStep with a
     * tutorialNew13 map. Whenever a nested map is present, its mIsOver entry must be a Boolean,
     * because unboxing a missing value throws.
     */
    public void readOldSave(HashMap<String, Object> state) {
        if(state != null) {
            // old tutorial
            Number tutorialStep = (Number)state.get("tutorialStep");
            if(tutorialStep != null) {
                Log.e(getClass().getSimpleName(), "old tutor step = " + String.valueOf(tutorialStep.intValue()));
                // tutorial with newer store format
                if(state.containsKey("tutorial")) {
                    HashMap<String, Object> tutorialState = (HashMap<String, Object>) state.get("tutorial");
                    tutorialOver = (Boolean) tutorialState.get("mIsOver");

                    if(!tutorialOver) {
                        legacyTutorialActive = true;
                    }
                } else {
                    // A bare saved step of 11 counts as an unfinished legacy tutorial, while 12 or
                    // more counts as finished.
                    if(CommonUtils.toInt(tutorialStep) < 12) {
                        // if less than 12 then we are in dumb old tutorial
                        legacyTutorialActive = true;
                    } else {
                        tutorialOver = true;
                    }
                }

            } else {
                HashMap<String, Object> tutorialState = (HashMap<String, Object>) state.get("tutorialNew13");

                if(tutorialState != null) {
                    ((Integer) tutorialState.get("step")).intValue();
                    tutorialOver = (Boolean) tutorialState.get("mIsOver");
                }
            }
        }
    }

    /**
     * Applies a loaded save. Older layouts only set tutorialOver or the legacy flag, as in
     * readOldSave. The current tutorialNew13 map resumes play: setStep restores the index, arrow
     * and listeners, but no step UI is shown here. If the tutorial ends up over, the finish
     * counter is set; the two early returns leave before that counter line.
     */
    public void applySavedState(HashMap<String, Object> state) {
        if(state != null) {
            // old tutorial
            Number tutorialStep = (Number)state.get("tutorialStep");
            if(tutorialStep != null) {
                Log.e(getClass().getSimpleName(), "old tutor step = " + String.valueOf(tutorialStep.intValue()));
                // tutorial with newer store format
                if(state.containsKey("tutorial")) {
                    HashMap<String, Object> tutorialState = (HashMap<String, Object>) state.get("tutorial");
                    tutorialOver = (Boolean) tutorialState.get("mIsOver");

                    if(tutorialOver) {
                        return;
                    }
                    legacyTutorialActive = true;
                } else {
                    if(CommonUtils.toInt(tutorialStep) < 12) {
                        // if less than 12 then we are in dumb old tutorial
                        legacyTutorialActive = true;
                    } else {
                        tutorialOver = true;
                    }
                }

            } else {
                HashMap<String, Object> tutorialState = (HashMap<String, Object>) state.get("tutorialNew13");

                if(tutorialState != null) {
                    // The step is the stored index, not a step id, because saveState writes
                    // tutorialStep directly.
                    int step = (Integer) tutorialState.get("step");
                    tutorialOver = (Boolean) tutorialState.get("mIsOver");

                    if(!tutorialOver) {
                        setStep(step);
                        // Run after setStep so that the index tested there is the restored one.
                        refreshHotdogIfNeeded();
                    } else {
                        // remove hint from shop button
                        IslandScene.getInstance().getCityView().hideHint();
                    }


                } else if(state.containsKey("tutorial")) {
                    tutorialState = (HashMap<String, Object>) state.get("tutorial");
                    tutorialOver = (Boolean) tutorialState.get("mIsOver");

                    if (tutorialOver) {
                        return;
                    }
                    legacyTutorialActive = true;
                }
            }

            if(isOver()) {
                CounterManager.getInstance().set(1, "tutor_finish");
            }
        }

    }

    /**
     * Tests the index, not the id: index 7 maps to id 6 and index 9 to id 7, the two hotdog steps.
     * One second later the hotdog's paid destroy money is set to its remaining time and its state
     * timeout is refreshed.
     */
    private void refreshHotdogIfNeeded() {
        if(tutorialStep == 7 || tutorialStep == 9) {
            runDelayed(new Runnable() {
                @Override
                public void run() {
                    // Looks the building up by name when the delayed task runs, not when it is
                    // scheduled.
                    Building hotdog = (Building) ServiceLocator.getMapController().getBuildings().findByName("hotdog");
                    hotdog.setDestroyMoneyPaid(hotdog.getRemainingTime());
                    hotdog.updateStateTimeout();
                }
            }, 1);
        }
    }

    /**
     * Writes the index and the finished flag under the same two keys that applySavedState reads
     * from the tutorialNew13 entry.
     */
    public HashMap<String, Object> saveState() {
        HashMap<String, Object> state = new HashMap<String, Object>();
        state.put("step", tutorialStep);
        state.put("mIsOver", tutorialOver);
        return state;
    }

    public TutorialArrow getTutorialNode() {
        return tutorialNode;
    }

    public int getCurrentStepId() {
        // Positions past the table give the sentinel 100, so after the twelfth step the id is 100
        // rather than an out-of-range read.
        return tutorialStep < stepOrder.length ? stepOrder[tutorialStep] : 100;
    }

    public int getStepCount() {
        return stepOrder.length;
    }

    public boolean isOver() {
        return tutorialOver;
    }

    private void notifyStepChanged() {
        int stepId = getCurrentStepId();
        EventBus.getInstance().notifyListeners("NotifyTutorialStepChanged", null,
                stepId);
    }

    /**
     * Each call moves exactly one position; after index 11 (id 12) the next call yields id 100 and
     * refreshStep runs completion.
     */
    public void advanceStep() {
        tutorialStep++;
        refreshStep();
    }

    /**
     * Either completes, when the id is 100 or more, or sets up the new step. The map and shop
     * target is updated before the annotation is shown, and the step-changed event goes out last,
     * carrying the new id. Ids 8 and 9 get no annotation here; reloadStep shows a level-up dialog
     * for them instead.
     */
    private void refreshStep() {
        if (getCurrentStepId() >= 100) {
            removeAnnotation();
            ServiceLocator.getMapController().resetSelection();
            completeTutorial();
        }
        else {
            // The final two flags are false here; completeTutorial later makes the same call with
            // the second flag true.
            Analytics.trackCompletion(tutorialStep, getStepCount(), false, false);
            updateStepTarget();
            if (isBuildingStep()) {
                stepReady = true;
            }
            else {
                stepReady = false;
            }
            if (getCurrentStepId() != 8 && getCurrentStepId() != 9) {
                showAnnotationForStep();
            }
            notifyStepChanged();
        }
    }

    /**
     * Runs once the index passes the table. It shows the reward dialog, removes the listeners and
     * marks the tutorial over before the game controller saves, then reports completion, detaches
     * the arrow, lifts the item and grid limits, re-enables notifications and sets the finish
     * counter.
     */
    protected void completeTutorial() {
        applyNewGameRewards();
        GoogleAnalyticsTracker.getInstance().trackEvent("Events", "Tutorial", "Completed", 0);
        HashMap<String, String> params = new HashMap<String, String>();
        unregisterListeners();
        // Set before the game controller saves below, so the finished flag is already true when
        // that save runs.
        tutorialOver = true;

        ServiceLocator.getGameController().saveState();


        params.put("Tutorial", "Finished");
        FlurryHelper.logEvent("Tutorial", params);

        Facebook3.logTutorialCompletion();
        AppsFlyerLib.sendTrackingWithEvent(c.h().b(), "tutorial", "complete");

        // Arrow removal is handed to c.h().f().a rather than done inline; the null check covers a
        // tutorial started without an arrow.
        c.h().f().a(new Runnable() {
            @Override
            public void run() {
                if (tutorialNode != null) {
                    tutorialNode.removeFromParentAndCleanup(true);
                    tutorialNode = null;
                }
            }
        });
        // The item and grid limits are raised to the largest int once the tutorial ends.
        ServiceLocator.getItemRepository().setLimit(Integer.MAX_VALUE);
        IslandScene.getInstance().getCityView().hideHint();
        IslandScene.getInstance().getGridLayer().setLimit(Integer.MAX_VALUE);

        // The index here is one past the last table entry, for example 12 after the twelfth step.
        Analytics.trackCompletion(tutorialStep, getStepCount(), true, false);

        NotificationHelper.enableNotifications();


        CounterManager.getInstance().set(1, "tutor_finish");

        EventBus.getInstance().notifyListeners("NotifyCheckTreasureMaps", true, null);

        ServiceLocator.getValueProvider().refresh(null, true);
    }

    /**
     * Re-enters the current step, for example after a save has been restored through setStep. It
     * turns notifications off and the shop hint on, then sets up the step's UI. Ids 8 and 9 get no
     * annotation from refreshStep, so they get a level-up dialog built from the profile's current
     * version and its bucks and piastres rewards.
     */
    public void reloadStep() {
        NotificationHelper.disableNotifications();
        IslandScene.getInstance().getCityView().showHint();
        refreshStep();

        if (getCurrentStepId() == 8 || getCurrentStepId() == 9) {
            int currentVersion = ServiceLocator.getUserProfile().getVersion();
            LevelUpDialog.show(currentVersion,
                    ServiceLocator.getUserProfile().getRewardBucks(currentVersion),
                    ServiceLocator.getUserProfile().getRewardPiastres(currentVersion));
        }
    }

    /**
     * Picks a placement for the current id. Ids 0 and 1 use bottom-left, width 330 and vertical
     * centring. Building steps use bottom-right at width 290, centred. Special steps use
     * bottom-left with zero margins and no centring. Id 12 uses bottom-right and centring, and any
     * other id falls back to showAnnotation. For example id 3 is a building step, so its panel
     * sits bottom-right and is centred.
     */
    public void showAnnotationForStep() {
        if(getCurrentStepId() == 0) {
            // first elena steps
            showAnnotationAt(null, Gravity.BOTTOM | Gravity.LEFT, 0, 0, 0, 0, 330, 160,
                    0, 0, true);
        } else if(getCurrentStepId() == 1) {
            // second elena steps
            showAnnotationAt(null, Gravity.BOTTOM | Gravity.LEFT, 0, 0, 0, 0, 330, 160,
                    0, 0, true);
        } else if (isBuildingStep()) {
            showAnnotationAt(null, Gravity.BOTTOM | Gravity.RIGHT, 0, 0, 0, 0, 290, 160,
                    0, 0, true);

        } else if (isSpecialStep()) {
            showAnnotationAt(null, Gravity.BOTTOM | Gravity.LEFT, 0, 0, 0, 0, 330, 160,
                    0, 0, false);
        } else if (getCurrentStepId() == 12) {
            showAnnotationAt(null, Gravity.BOTTOM | Gravity.RIGHT, 0, 0, 0, 0, 290, 160,
                    0, 0, true);
        } else {
            showAnnotation((String) null);
        }
    }

    /**
     * The three starting values come from settings as text and are converted with toInt. The
     * dialog shows all three, but only bucks and piastres are added to the profile, on the UI
     * thread.
     */
    private void applyNewGameRewards() {
        // parse starting rewards
        final int bucks = CommonUtils.toInt(ServiceLocator.getSettingsReader().getValue(
                "bucksInNewGame"));
        final int piastres = CommonUtils.toInt(ServiceLocator.getSettingsReader()
                .getValue("piastresInNewGame"));
        final int exp = CommonUtils.toInt(ServiceLocator.getSettingsReader()
                .getValue("expInNewGame"));

        ResultDialog.show(bucks, piastres, exp);
        c.h().b().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ServiceLocator.getUserProfile().addBucks(bucks);
                ServiceLocator.getUserProfile().addPiastres(piastres);
            }
        });
    }

    /**
     * Default placement: top-left, 20 units from the left edge, width 330, not centred, so the
     * zero top and bottom margins apply.
     */
    public void showAnnotation(String text) {
        showAnnotationAt(text, Gravity.TOP | Gravity.LEFT, 20, 0, 0, 0, 330, 160,
                0, 0, false);
    }

    /**
     * With null text, the annotation comes from the localized key tutor_step_<id>_annotation (id 5
     * gives tutor_step_5_annotation), and certain ids also log an event-logger number. The view
     * itself is built inside a runnable posted through c.h().f(). That runnable drops any earlier
     * annotation and inflates a mirrored layout for the right gravities. It then sizes and
     * positions the panel from the arguments multiplied by density and adds it over the activity's
     * content. The height argument is not read in this method.
     */
    public void showAnnotationAt(final String text, final int gravity, final int left,
                                 final int right, final int top, final int bottom, final int width,
                                 final int height, final float topMargin, final float bottomMargin,
                                 final boolean isMargin) {
        String annotation = text;
        if (annotation == null) {
            int stepId = getCurrentStepId();

            annotation = IslandGameController.getLocalizedString(String.format(
                    "tutor_step_%s_annotation", stepId));

            // The logged numbers are fixed per id and differ from the table in
            // showDialogAnnotation; for example id 4 logs 19 here and 12 there.
            switch (stepId) {
                case 0: {
                    EventLogger.getInstance().logTutorialStep(1);
                    break;
                }
                case 1: {
                    EventLogger.getInstance().logTutorialStep(2);
                    break;
                }
                case 2: {
                    EventLogger.getInstance().logTutorialStep(4);
                    break;
                }
                case 4: {
                    EventLogger.getInstance().logTutorialStep(19);
                    break;
                }
                case 7: {
                    EventLogger.getInstance().logTutorialStep(22);
                    break;
                }
                case 11: {
                    EventLogger.getInstance().logTutorialStep(23);
                    break;
                }
                case 12: {
                    EventLogger.getInstance().logTutorialStep(24);
                    break;
                }
                case 5: {
                    EventLogger.getInstance().logTutorialStep(8);
                    break;
                }
                case 3: {
                    EventLogger.getInstance().logTutorialStep(14);
                    break;
                }
                default:
                    break;
            }
        }

        final String finalText = annotation;
        c.h().f().post(new Runnable() {
            @Override
            public void run() {
                // Only one activity-level annotation is kept, so a new one first asks for the old
                // one to be detached.
                if (annotationView != null) {
                    removeAnnotation();
                }
                RelativeLayout.LayoutParams layoutParams;
                RelativeLayout.LayoutParams arrowParams;
                RelativeLayout.LayoutParams iconParams;
                LayoutInflater inflater = (LayoutInflater) c.h().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                boolean mirror = false;
                // Both right gravities select the flipped layout; mirror is reused below to choose
                // what the arrow aligns to.
                if (gravity == (Gravity.TOP | Gravity.RIGHT) || gravity == (Gravity.BOTTOM | Gravity.RIGHT)) {
                    mirror = true;
                    annotationView = (RelativeLayout) inflater.inflate(R.layout.tutor_annotation_flip, null, false);
                }
                else {
                    annotationView = (RelativeLayout) inflater.inflate(R.layout.tutor_annotation, null, false);
                }

                ImageView iconView = (ImageView) annotationView.findViewById(R.id.annotationIcon);
                TextView textView = (TextView) annotationView.findViewById(R.id.annotationText);
                ImageView arrowView = (ImageView) annotationView.findViewById(R.id.arrow);

                if (gravity == (Gravity.TOP | Gravity.RIGHT) || gravity == (Gravity.BOTTOM | Gravity.RIGHT)) {
                    // The flipped layout still gets its icon and arrow images flipped in code,
                    // from the same drawables that the plain layout uses.
                    Bitmap b = BitmapFactory.decodeResource(c.h().b().getResources(), R.drawable.elena_annotation);
                    Bitmap bf = ResourceHelper.flipBitmap(b, 1);
                    iconView.setImageBitmap(bf);

                    Bitmap arrowBitmap = BitmapFactory.decodeResource(c.h().b().getResources(), R.drawable.tutor_annotation_arrow);
                    arrowView.setImageBitmap(ResourceHelper.flipBitmap(arrowBitmap, 1));
                }


                // Text is treated as HTML only if it contains <b>, <i> or <font. Newlines then
                // become <br/>, because fromHtml would otherwise fold them into spaces; for
                // example "a\n<b>b</b>" becomes "a<br/><b>b</b>". Plain text keeps its newlines
                // through setText.
                if (finalText.contains("<b>") || finalText.contains("<i>")
                        || finalText.contains("<font")) {
                    textView.setText(Html.fromHtml(finalText.replaceAll("\n",
                            "<br/>")));
                } else {

                    textView.setText(finalText);
                }

                RelativeLayout layout = (RelativeLayout) annotationView.findViewById(R.id.annotationPanelLayout);
                RelativeLayout panel = (RelativeLayout) annotationView.findViewById(R.id.panelLayout);
                RelativeLayout elenaLayout = (RelativeLayout) annotationView.findViewById(R.id.elenaLayout);
                // The width is given in density units: 330 at a density of 2.0 gives 660 pixels;
                // the height always wraps its content.
                layout.getLayoutParams().width = (int) (width * density);
                layout.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;

                // copy only the margins, not the layout rules
                layoutParams = new RelativeLayout.LayoutParams(
                        (ViewGroup.MarginLayoutParams) (RelativeLayout.LayoutParams) layout.getLayoutParams());

                // Icon and arrow params are rebuilt the same way, so only the rules added below
                // apply to them.
                iconParams = new RelativeLayout.LayoutParams(
                        (ViewGroup.MarginLayoutParams) (RelativeLayout.LayoutParams) iconView.getLayoutParams());
                arrowParams = new RelativeLayout.LayoutParams(
                        (ViewGroup.MarginLayoutParams) (RelativeLayout.LayoutParams) arrowView.getLayoutParams());

                // When centring, all three views are centred vertically and the margin arguments
                // are ignored. Otherwise the margins are applied as given, in pixels, and the
                // arrow is offset 25 density units from the top or bottom edge. For example, at a
                // density of 1.5 with a bottom margin of 0, the bottom offset is 37 pixels.
                if (isMargin) {
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    arrowParams.addRule(RelativeLayout.CENTER_VERTICAL);
                } else {
                    layoutParams.topMargin = (int) topMargin;
                    layoutParams.bottomMargin = (int) bottomMargin;


                    if ((gravity == (Gravity.BOTTOM | Gravity.LEFT))
                            || (gravity == (Gravity.BOTTOM | Gravity.RIGHT))
                            || (gravity == Gravity.BOTTOM)) {
                        panel.setGravity(Gravity.BOTTOM);
                        elenaLayout.setGravity(Gravity.BOTTOM);
                        // In the flipped layout the arrow lines up with the icon's bottom, in the
                        // plain layout with the annotation view's bottom.
                        if (mirror) {
                            arrowParams.addRule(RelativeLayout.ALIGN_BOTTOM,
                                    R.id.annotationIcon);
                        } else {
                            arrowParams.addRule(RelativeLayout.ALIGN_BOTTOM,
                                    R.id.annotation);
                        }

                        arrowParams.topMargin = 0;
                        arrowParams.bottomMargin = (int) (25 * density)
                                + (int) bottomMargin;
                    } else {
                        arrowParams.topMargin = (int) (25 * density)
                                + (int) topMargin;
                        arrowParams.bottomMargin = 0;
                    }
                }

                layout.setLayoutParams(layoutParams);
                iconView.setLayoutParams(iconParams);
                arrowView.setLayoutParams(arrowParams);

                LinearLayout linear = (LinearLayout) annotationView
                        .findViewById(R.id.linearLayout1);
                // A tap on the panel advances only on ids 0 and 11; other steps move on through
                // building events.
                linear.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (getCurrentStepId() == 0
                                || getCurrentStepId() == 11) {
                            advanceStep();
                        }
                    }
                });

                // The outer container is placed by the four edge arguments, each scaled by
                // density.
                RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                linearParams.topMargin = (int) (top * density);
                linearParams.leftMargin = (int) (left * density);
                linearParams.rightMargin = (int) (right * density);
                linearParams.bottomMargin = (int) (bottom * density);
                linear.setLayoutParams(linearParams);

                annotationView.setGravity(gravity);
                // Added on top of the activity's content and kept in annotationView, so that
                // removeAnnotation can later find its parent and detach it.
                c.h().b().addContentView(annotationView,
                        new TableLayout.LayoutParams(
                                ViewGroup.LayoutParams.FILL_PARENT,
                                ViewGroup.LayoutParams.FILL_PARENT));
            }
        });

    }

    /**
     * Shows an annotation inside a dialog instead of over the activity, synchronously on the
     * calling thread, so it has to run where the dialog's views may be changed. The container
     * found by parentId must be a RelativeLayout. It first detaches the activity-level annotation.
     * The new view is not stored in annotationView, so removeAnnotation never detaches it. The
     * height argument is not read here either.
     */
    public void showDialogAnnotation(String text, Dialog dialog, int gravity, int left, int right, int top, int bottom, int width, int height, int parentId, final float topMargin, final float bottomMargin, final boolean isMargin) {

        removeAnnotation();

        String annotation = text;
        if (annotation == null) {
            int stepId = getCurrentStepId();

            annotation = IslandGameController.getLocalizedString(String.format(
                    "tutor_step_%s_annotation", stepId));

            // A separate log table from showAnnotationAt's: id 5 logs 15 here, and ids 6, 8 and 9
            // are logged only here.
            switch (stepId) {
                case 0: {
                    EventLogger.getInstance().logTutorialStep(1);
                    break;
                }
                case 1: {
                    EventLogger.getInstance().logTutorialStep(2);
                    break;
                }
                case 2: {
                    EventLogger.getInstance().logTutorialStep(4);
                    break;
                }
                case 4: {
                    EventLogger.getInstance().logTutorialStep(12);
                    break;
                }
                case 6: {
                    EventLogger.getInstance().logTutorialStep(19);
                    break;
                }
                case 9: {
                    EventLogger.getInstance().logTutorialStep(22);
                    break;
                }
                case 11: {
                    EventLogger.getInstance().logTutorialStep(23);
                    break;
                }
                case 5: {
                    EventLogger.getInstance().logTutorialStep(15);
                    break;
                }
                case 3: {
                    EventLogger.getInstance().logTutorialStep(8);
                    break;
                }
                case 7: {
                    EventLogger.getInstance().logTutorialStep(20);
                    break;
                }
                case 8: {
                    EventLogger.getInstance().logTutorialStep(21);
                    break;
                }
                default:
                    break;
            }
        }

        final String finalText = annotation;
        LayoutInflater inflater = (LayoutInflater) c.h().b().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout container = (RelativeLayout) dialog.findViewById(parentId);

        RelativeLayout.LayoutParams layoutParams;
        RelativeLayout.LayoutParams arrowParams;
        RelativeLayout.LayoutParams iconParams;

        RelativeLayout annotationLayout;
        boolean mirror = false;
        if (gravity == (Gravity.TOP | Gravity.RIGHT) || gravity == (Gravity.BOTTOM | Gravity.RIGHT)) {
            mirror = true;
            annotationLayout = (RelativeLayout) inflater.inflate(R.layout.tutor_annotation_flip, null, false);
        }
        else {
            annotationLayout = (RelativeLayout) inflater.inflate(R.layout.tutor_annotation, null, false);
        }

        ImageView iconView = (ImageView) annotationLayout.findViewById(R.id.annotationIcon);
        TextView textView = (TextView) annotationLayout.findViewById(R.id.annotationText);
        ImageView arrowView = (ImageView) annotationLayout.findViewById(R.id.arrow);

        if (gravity == (Gravity.TOP | Gravity.RIGHT) || gravity == (Gravity.BOTTOM | Gravity.RIGHT)) {
            Bitmap b = BitmapFactory.decodeResource(c.h().b().getResources(), R.drawable.elena_annotation);
            Bitmap bf = ResourceHelper.flipBitmap(b, 1);
            iconView.setImageBitmap(bf);

            Bitmap arrowBitmap = BitmapFactory.decodeResource(c.h().b().getResources(), R.drawable.tutor_annotation_arrow);
            arrowView.setImageBitmap(ResourceHelper.flipBitmap(arrowBitmap, 1));
        }


        if (finalText.contains("<b>") || finalText.contains("<i>")
                || finalText.contains("<font")) {
            textView.setText(Html.fromHtml(finalText.replaceAll("\n",
                    "<br/>")));
        } else {

            textView.setText(finalText);
        }

        RelativeLayout layoutPanel= (RelativeLayout) annotationLayout.findViewById(R.id.annotationPanelLayout);
        layoutPanel.getLayoutParams().width = (int) (width * density);
        layoutPanel.getLayoutParams().height = RelativeLayout.LayoutParams.WRAP_CONTENT;

        LinearLayout linear = (LinearLayout) annotationLayout
                .findViewById(R.id.linearLayout1);

        RelativeLayout.LayoutParams linearParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        linearParams.topMargin = (int) (top * density);
        linearParams.leftMargin = (int) (left * density);
        linearParams.rightMargin = (int) (right * density);
        linearParams.bottomMargin = (int) (bottom * density);
        linear.setLayoutParams(linearParams);

        annotationLayout.setGravity(gravity);

        // The view is added and laid out before its panel, icon and arrow params are replaced
        // below.
        container.addView(annotationLayout,
                new TableLayout.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT));

        container.requestLayout();

        // copy only the margins, not the layout rules
        layoutParams = new RelativeLayout.LayoutParams(
                (ViewGroup.MarginLayoutParams) (RelativeLayout.LayoutParams) layoutPanel.getLayoutParams());

        iconParams = new RelativeLayout.LayoutParams(
                (ViewGroup.MarginLayoutParams) (RelativeLayout.LayoutParams) iconView.getLayoutParams());
        arrowParams = new RelativeLayout.LayoutParams(
                (ViewGroup.MarginLayoutParams) (RelativeLayout.LayoutParams) arrowView.getLayoutParams());

        // For bottom gravities it adds parent-bottom rules to the panel, icon and arrow (the plain
        // layout's arrow aligns with the annotation), unlike showAnnotationAt. The arrow's bottom
        // offset is 30 density units here rather than 25.
        if (isMargin) {
            layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
            arrowParams.addRule(RelativeLayout.CENTER_VERTICAL);
        } else {
            layoutParams.topMargin = (int) topMargin;
            layoutParams.bottomMargin = (int) bottomMargin;

            if ((gravity == (Gravity.BOTTOM | Gravity.LEFT))
                    || (gravity == (Gravity.BOTTOM | Gravity.RIGHT))
                    || (gravity == Gravity.BOTTOM)) {
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                iconParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                if (mirror) {
                    arrowParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                } else {
                    arrowParams.addRule(RelativeLayout.ALIGN_BOTTOM,
                            R.id.annotation);
                }
                arrowParams.topMargin = 0;
                arrowParams.bottomMargin = (int) (30 * density)
                        + (int) bottomMargin;
            } else {
                arrowParams.topMargin = (int) (25 * density)
                        + (int) topMargin;
                arrowParams.bottomMargin = 0;
            }
        }

        layoutPanel.setLayoutParams(layoutParams);
        iconView.setLayoutParams(iconParams);
        arrowView.setLayoutParams(arrowParams);
    }

    /**
     * Runs later on the UI thread, not at the call. The field is cleared only when the view had a
     * parent, so a view that was never attached stays referenced.
     */
    public void removeAnnotation() {
        c.h().b().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (annotationView != null) {
                    ViewGroup parent = (ViewGroup) annotationView.getParent();
                    if (parent != null) {
                        parent.removeView(annotationView);
                        annotationView = null;
                    }
                }
            }
        });
    }

    /**
     * Starts a fresh tutorial at index 0 with a new arrow and registers the listeners; no step UI
     * is shown until reloadStep or a step change runs.
     */
    public void reset() {
        if (tutorialNode != null) {
            tutorialNode.removeFromParentAndCleanup(true);
            tutorialNode = null;
        }
        registerListeners();

        tutorialNode = new TutorialArrow();
        tutorialStep = 0;
        tutorialOver = false;
    }

    /**
     * Ids 2, 3 and 5, the steps on which the shop is highlighted and building completion advances
     * the tutorial; they match the three types in getTargetBuildingType.
     */
    public boolean isBuildingStep() {
        int stepId = getCurrentStepId();
        if (stepId == 3 || stepId == 2 || stepId == 5) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Ids 4, 6, 7 and 11 get the uncentred bottom-left annotation in showAnnotationForStep.
     */
    public boolean isSpecialStep() {
        int stepId = getCurrentStepId();
        if (stepId == 6 || stepId == 7 || stepId == 11 || stepId == 4) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only ids 6 and 7, although updateStepTarget also focuses on the hotdog for id 4.
     */
    public boolean isHotdogStep() {
        if (getCurrentStepId() == 6 || getCurrentStepId() == 7) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clears the shop highlight first, so that only building steps end up highlighted. Id 1
     * focuses on the pier only while the map scale is within 0.01 of zoom scale 1. Ids 4, 6 and 7
     * focus on the hotdog and move it right away to org.cocos2d.m.f.a(), logging instead if the
     * hotdog is missing. Building steps highlight the shop, and id 12 opens the side panel.
     */
    private void updateStepTarget() {
        int stepId = getCurrentStepId();
        ZoomableMapLayer mapLayer = IslandScene.getInstance().getMapLayer();
        IslandScene.getInstance().getShopPanel().setHighlighted(false);
        if (stepId == 1) {
            if (Math.abs(mapLayer.getScale() - mapLayer.getZoomScale(1)) < 0.01f) {
                Building pier = (Building) ServiceLocator.getMapController().getBuildings().findByName("pier");
                mapLayer.focusOnBuilding(pier);
            }
        } else if (stepId == 6 || stepId == 7 || stepId == 4) {
            Building hotdog = (Building) ServiceLocator.getMapController().getBuildings().findByName("hotdog");
            if (hotdog != null) {
                mapLayer.focusOnBuilding(hotdog);
                moveBuildingTo(hotdog, org.cocos2d.m.f.a(), 0);
            } else {
                Log.e(getClass().getSimpleName(),
                        String.format("hotdog not found. step %d", stepId));
            }
        } else {
            if (isBuildingStep()) {
                IslandScene.getInstance().getShopPanel().setHighlighted(true);
            }
            else if (stepId == 12) {
                IslandScene.getInstance().getSidePanel().open();
            }
        }
    }

    /**
     * Restores a saved index; the arrow and listeners are created only when the tutorial is not
     * over, and nothing is refreshed on screen.
     */
    private void setStep(int n) {
        tutorialStep = n;
        if (!isOver()) {
            tutorialNode = new TutorialArrow();
            registerListeners();
        }

    }

    /**
     * Registers six listeners and keeps a handle to each so that unregisterListeners can remove
     * them at completion.
     */
    protected void registerListeners() {
        // The annotation is restored after a placement is cancelled, because starting a placement
        // replaced it with the build hint.
        cancelPlaceListener = new EventListener("ActionPlaceCancel") {
            @Override
            public void onEvent(Object sender, Object param) {
                notifyStepChanged();
                if (isBuildingStep()) {
                    IslandScene.getInstance().getShopPanel().setHighlighted(true);
                    showAnnotationForStep();
                }
            }
        };
        EventBus.getInstance().addListener(cancelPlaceListener);

        okPlaceListener = new EventListener("ActionPlaceOk") {
            @Override
            public void onEvent(Object sender, Object param) {
                if (isBuildingStep()) {
                    IslandScene.getInstance().getShopPanel().setHighlighted(true);
                }
            }
        };
        EventBus.getInstance().addListener(okPlaceListener);

        // The param is a map with state, placed and building entries, handled in onBuildingPlaced.
        placeBuildingNotifier = new EventListener("NotifyPlaceBuilding") {
            @Override
            public void onEvent(Object sender, Object param) {
                onBuildingPlaced((HashMap<String, Object>) param);
            }
        };
        EventBus.getInstance().addListener(placeBuildingNotifier);

        buildingBuiltListener = new EventListener("NotifyBuildingBuilt") {
            @Override
            public void onEvent(Object sender, Object param) {
                onBuildingBuilt((Building) param);
            }
        };
        EventBus.getInstance().addListener(buildingBuiltListener);

        // For this event the sender carries the success flag and the param carries the building;
        // both are cast and unboxed directly.
        upgradeListener = new EventListener("NotifyBuildingUpgrade") {
            @Override
            public void onEvent(Object sender, Object param) {
                onBuildingUpgraded((Boolean) sender, (Building) param);
            }
        };
        EventBus.getInstance().addListener(upgradeListener);

        // Only String params are handled. The map focuses on the step's target cell, and the
        // annotation switches to tutor_step_<id>_annotation_build (id 2 gives
        // tutor_step_2_annotation_build), top-left and centred. Ids 2, 3 and 5 also log a number.
        actionPlaceBuildingListener = new EventListener("ActionPlaceBuilding") {
            @Override
            public void onEvent(Object sender, Object param) {
                if (param instanceof String) {
                    String sku = (String) param;
                    highlightPlacement(sku);

                    int stepId = getCurrentStepId();
                    String buildHintText = String.format("tutor_step_%s_annotation_build", stepId);

                    buildHintText = IslandGameController
                            .getLocalizedString(buildHintText);
                    showAnnotationAt(buildHintText, Gravity.TOP | Gravity.LEFT, 0, 0,
                            0, 0, 330, 160, 0, 0, true);

                    switch (stepId) {
                        case 2: {
                            EventLogger.getInstance().logTutorialStep(7);
                            break;
                        }
                        case 3: {
                            EventLogger.getInstance().logTutorialStep(17);
                            break;
                        }
                        case 5: {
                            EventLogger.getInstance().logTutorialStep(11);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        };

        EventBus.getInstance().addListener(actionPlaceBuildingListener);
    }

    /**
     * With a positive delay, in seconds, a new single-thread executor waits and then hands the
     * move to c.h().f().a. With zero or a negative delay, the building moves at once on the
     * caller's thread, which is the path updateStepTarget uses.
     */
    private void moveBuildingTo(final Building building, final org.cocos2d.m.f p,
                                long delay) {
        if (delay > 0) {
            ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(1);

            pool.schedule(new Runnable() {
                @Override
                public void run() {
                    c.h().f().a(new Runnable() {
                        @Override
                        public void run() {
                            ServiceLocator.getMapController().moveBuilding(building, p);
                        }
                    });
                }
            }, delay, TimeUnit.SECONDS);
        } else {
            ServiceLocator.getMapController().moveBuilding(building, p);
        }

    }

    /**
     * Same scheduling as moveBuildingTo, for any task: a delay of 1 means about one second before
     * c.h().f().a receives it, while 0 runs the task at once on the caller's thread.
     */
    private void runDelayed(final Runnable r, long delay) {
        if (delay > 0) {
            ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(1);

            pool.schedule(new Runnable() {
                @Override
                public void run() {
                    c.h().f().a(r);
                }
            }, delay, TimeUnit.SECONDS);
        } else {
            r.run();
        }

    }

    /**
     * Acts in any step while the listeners are registered, but only when state is 2 and placed is
     * true. Both entries must be present, because they are unboxed directly.
     */
    private void onBuildingPlaced(HashMap<String, Object> arg) {
        int state = (Integer)arg.get("state");

        if (state == 2 && (Boolean)arg.get("placed")) {

            Building building = (Building)arg.get("building");
            building.setDestroyMoneyPaid(building.getRemainingTime() - accumulatedOffset);
            building.updateStateTimeout();
        }
    }

    /**
     * Ignored outside building steps. On a building step, a built hotdog closes the shop, clears
     * the selection, schedules its timeout reset one second later and advances. A house advances
     * and then clears the profile when its version is 1. Any other building also advances, so for
     * example a windstation built at id 2 moves the tutorial on to id 5.
     */
    private void onBuildingBuilt(final Building building) {
        if (isBuildingStep()) {
            if (building.getObjectId().equals("hotdog")) {
                IslandScene.getInstance().getShopPanel().setOpen(false);
                ServiceLocator.getMapController().resetSelection();
                runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        building.setDestroyMoneyPaid(building.getRemainingTime());
                        building.updateStateTimeout();
                    }
                }, 1);
                // The delayed reset is already scheduled, so it runs even though the step changes
                // right away.
                advanceStep();
            }
            else if (building.getObjectId().equals("house")) {
                advanceStep();
                UserProfile profile = ServiceLocator.getUserProfile();
                if (profile.getVersion() == 1) {
                    profile.clearAll();
                }
            }
            else {
                advanceStep();
            }
        }
    }

    /**
     * Reacts only to the hotdog on ids 4 and 7 and never advances the step. A successful upgrade
     * gets its timeout reset one second later. A failed one has its paid destroy money set at once
     * and the selection cleared.
     */
    private void onBuildingUpgraded(boolean success, final Building building) {
        if (building.getObjectId().equals("hotdog")) {
            int stepId = getCurrentStepId();
            if (stepId == 4 || stepId == 7) {
                if (success) {
                    runDelayed(new Runnable() {
                        @Override
                        public void run() {
                            building.setDestroyMoneyPaid(building.getRemainingTime());
                            building.updateStateTimeout();
                        }
                    }, 1);
                } else {
                    building.setDestroyMoneyPaid(building.getRemainingTime() - accumulatedOffset);
                    ServiceLocator.getMapController().resetSelection();
                }
            }
        }
    }

    /**
     * Focuses only while the map scale is within 0.01 of zoom scale 1 and a building step is
     * active. toIsoWithOffset fills test from that step's cell, and the map then centres on it.
     * The sku argument is not read.
     */
    private void highlightPlacement(final String sku) {
        ZoomableMapLayer mapLayer = IslandScene.getInstance().getMapLayer();
        if (Math.abs(mapLayer.getScale() - mapLayer.getZoomScale(1)) < 0.01f) {
            if (isBuildingStep()) {
                d test = d.b();
                if (getCurrentStepId() == 2) {
                    IsoUtils.toIsoWithOffset(tutorialSizeA, test);
                } else if (getCurrentStepId() == 5) {
                    IsoUtils.toIsoWithOffset(tutorialSizeB, test);
                } else if (getCurrentStepId() == 3) {
                    IsoUtils.toIsoWithOffset(tutorialSizeC, test);
                }
                mapLayer.focusOnPoint(test);
            }
        }
    }

    /**
     * Removes every listener that registerListeners added and nulls each handle; completeTutorial
     * calls it before marking the tutorial over.
     */
    protected void unregisterListeners() {
        EventBus.getInstance().removeListener(cancelPlaceListener);
        EventBus.getInstance().removeListener(buildingBuiltListener);
        EventBus.getInstance().removeListener(upgradeListener);
        EventBus.getInstance().removeListener(placeBuildingNotifier);
        EventBus.getInstance().removeListener(okPlaceListener);
        EventBus.getInstance().removeListener(actionPlaceBuildingListener);

        cancelPlaceListener = null;
        buildingBuiltListener = null;
        upgradeListener = null;
        placeBuildingNotifier = null;
        okPlaceListener = null;
        actionPlaceBuildingListener = null;

    }

    /**
     * Because refreshStep sets stepReady to the building-step test, this matches isBuildingStep
     * once any step has been refreshed: id 5 gives true, id 4 gives false.
     */
    public boolean isInputAllowed() {
        return stepReady && isBuildingStep();
    }

    /**
     * Returns null on every id outside the three building steps.
     */
    public String getTargetBuildingType() {
        String buildingType = null;
        int currentStep = getCurrentStepId();

        if (currentStep == 5) {
            buildingType = "house";
        } else if (currentStep == 3) {
            buildingType = "hotdog";
        } else if (currentStep == 2) {
            buildingType = "windstation";
        }

        return buildingType;
    }

    /**
     * Does not depend on the current step. It accepts A exactly, B with y lowered by 3, or C with
     * y raised by 2. It also accepts any cell in a 5 by 5 box around B (a-2 to a+2, b-2 to b+2) or
     * a 4 by 4 box around C (a-2 to a+1, b-2 to b+1). For example, with B at (a, b), a tap at
     * (a+2, b-2) is accepted through the box.
     */
    public boolean isTapOnTarget(int x, int y) {
        return ((x == tutorialSizeA.a && y == tutorialSizeA.b)
                || (x == tutorialSizeB.a && y == tutorialSizeB.b - 3)
                || (x == tutorialSizeC.a && y == tutorialSizeC.b + 2)
                || (x >= tutorialSizeB.a - 2 && x <= tutorialSizeB.a + 2
                && y >= tutorialSizeB.b - 2 && y <= tutorialSizeB.b + 2)
                || (x >= tutorialSizeC.a - 2 && x <= tutorialSizeC.a + 1
                && y >= tutorialSizeC.b - 2 && y <= tutorialSizeC.b + 1));
    }
}
