/*
 * Removes the per-event achievement counters of a resource competition when the event reaches
 * status 1 or 2. The resource names come from the event options' "resources" list or, if that list
 * is absent, from the GameConfig competition keyed by the options' "eventSubType". Each name is
 * turned into a counter key by CompetitionDialog.countKey together with this event's id, so only
 * this event's counters are removed. refresh hands the options, now carrying "eventId", to
 * CompetitionDialog.
 */
package com.garsanex.android.island.events;

import com.garsanex.android.island.AchievementManager;
import com.garsanex.android.island.GameConfig;
import com.garsanex.android.island.dialogs.CompetitionDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class ResourcesCompetitionEvent extends EventActionBase implements EventHandler
{
    public ResourcesCompetitionEvent(int eventId, HashMap<String, Object> options)
    {
        super(eventId, options);
    }

    @Override
    public String getName2()
    {
        return "resourcesCompetition";
    }

    @Override
    public void setStatus(int newStatus)
    {
        if ((newStatus == 1) || (newStatus == 2))
        {
            ArrayList<String> resources = (ArrayList<String>) options.get("resources");
            if (resources != null)
            {
                for (String res : resources)
                {
                    res = resolveResource(res);
                    AchievementManager.getInstance().removeCounter(res);
                }
            } else
            {
                String subtype = String.valueOf(options.get("eventSubType"));
                // String.valueOf on a missing key yields the text "null", so this check skips the
                // GameConfig lookup when no subtype was given.
                if (!subtype.equals("null"))
                {
                    HashMap<String, Object> competition = (HashMap<String, Object>) GameConfig.getInstance().getCompetitionsForEvents().get(subtype);
                    if (competition != null)
                    {
                        resources = (ArrayList<String>) competition.get("resources");
                        if (resources != null)
                        {
                            for (String res : resources)
                            {
                                res = resolveResource(res);
                                AchievementManager.getInstance().removeCounter(res);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public String ignoreEvent()
    {
        return null;
    }

    @Override
    public void refresh()
    {
        // The event id is written into the shared options map before showing, so the dialog
        // receives it along with the other options.
        options.put("eventId", new Integer(eventId));
        CompetitionDialog.show(options);
    }

    public String resolveResource(String res)
    {
        return CompetitionDialog.countKey(res, eventId);
    }
}
