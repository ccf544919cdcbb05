/*
 * Drives tutorial quests through the shared tutorial controller. Actions advance a step, relaunch
 * the window or advance while changing an event icon, and each one records in mStepDec whether the
 * step was just advanced. The speaker's name and icon read that flag to pick the earlier step's
 * speaker. Unlike the other activators here, it allows multiple windows.
 */
package com.garsanex.android.island.activators;

import com.garsanex.android.island.MainScene;
import com.garsanex.android.island.R;
import com.garsanex.android.island.TutorialController;
import com.garsanex.android.island.quest.Quest;
import com.garsanex.android.island.quest.QuestActivator;
import com.garsanex.android.island.quest.QuestCondition;
import com.garsanex.android.island.services.ServiceLocator;
import com.garsanex.android.island.ui.QuestWindow;

import org.cocos2d.nodes.CCDirector;

public class TutorialActivator implements QuestActivator
{
    // 1 when the step was already advanced, so the previous step's speaker is shown
    private int mStepDec;

    @Override
    public String getName()
    {
        return "tutorial";
    }

    @Override
    public String getNpcName()
    {
        int currentStep = TutorialController.sharedController().currentStepNumber();
        // Uses the previous step only when a step was just advanced and the current step is above
        // zero; with current step 4 and mStepDec 1, step 3 decides the speaker.
        if(currentStep > 0 && mStepDec > 0)
            currentStep --;

        int stepId = R.string.islanderName;
        // Steps below numberOfStep(3) use the girl's name; all others use the islander's.
        if(currentStep < TutorialController.sharedController().numberOfStep(3))
            stepId = R.string.girlName;

        return CCDirector.sharedDirector().getActivity().getString(stepId);
    }

    @Override
    public String getCaption()
    {
        TutorialController tutorialController = TutorialController.sharedController();
        int currentStep = tutorialController.currentStepNumber();
        int totalSteps = tutorialController.totalStepsNumber();

        String stepOfText = CCDirector.sharedDirector().getActivity().getString(R.string.stepOfText);
        // Steps are counted from zero, so step 0 of 10 is shown with 1 and 10.
        return String.format(stepOfText, currentStep + 1, totalSteps);
    }

    @Override
    public String getNpcIcon()
    {
        int currentStep = TutorialController.sharedController().currentStepNumber();
        if(currentStep > 0 && mStepDec > 0)
            currentStep --;
        String npcIcon = "islanderAvatar.png";
        if(currentStep < TutorialController.sharedController().numberOfStep(3))
            npcIcon = "girlAvatar.png";
        return npcIcon;
    }

    @Override
    public void notifyNew(boolean _new)
    {
    }

    @Override
    public void notifyProgress(boolean inprogress)
    {
    }

    @Override
    public void onQuestFinished(String quest)
    {
    }

    @Override
    public void doAction(Object object, String quest)
    {
        // A null object would throw here; unknown values leave mStepDec unchanged.
        if(object.equals("nextStep"))
        {
            mStepDec = 1;
            TutorialController.sharedController().nextStep();
        }
        else if(object.equals("showWindow"))
        {
            mStepDec = 0;
            // Clears the flag so the current step's speaker is shown, then reports this activator
            // as launched.
            ServiceLocator.getQuestService().activatorLaunched(getName());
        }
        else if(object.equals("nextStepAndIconChange"))
        {
            mStepDec = 1;
            // Sets the icon of the event at id Integer.MAX_VALUE before advancing.
            ServiceLocator.getEvents().event(Integer.MAX_VALUE).setIcon("events/islanderTutor.png");
            TutorialController.sharedController().nextStep();
        }
    }

    @Override
    public boolean doActionFromCondition(QuestCondition condition, int type)
    {
        String action = condition.getAction();

        // Unlike doAction, this path does not set mStepDec.
        if(action.equals("nextStep"))
        {
            TutorialController.sharedController().nextStep();
        }
        else if(action.equals("showShop"))
        {
            QuestWindow.closeWindow();
            MainScene.instance().getMainPanel().showShop();
        }
        // Always returns false, so no condition is unblocked here.
        return false;
    }

    @Override
    public boolean allowMultipleWindows()
    {
        return true;
    }

    @Override
    public void showQuestWindow(Quest quest)
    {
    }

    @Override
    public void showFinishWindow(Quest quest)
    {
    }
}
