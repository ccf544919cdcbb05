/*
 * Dispatches server-sent actions to handlers chosen by action name. A reply to sendPostRequest or
 * sendStatRequest is parsed by RequestManager, its data.actions list is walked, and each entry, a
 * map with an action key, goes to the handler registered for that name. Entries with no action, no
 * handler or the wrong type are skipped.
 */
package com.garsanex.android.common;

import java.util.ArrayList;
import java.util.HashMap;

public class NetworkActionManager
{
    /**
     * One handler per action name; registering another handler for the same name replaces the
     * earlier one.
     */
    private HashMap<String, NetworkActionHandler> _handlers;

    public NetworkActionManager()
    {
        _handlers = new HashMap<String, NetworkActionHandler>();
    }

    public void registerHandler(NetworkActionHandler handler)
    {
        if (handler == null)
            return;

        // Handlers that report no action name are ignored.
        String action = handler.actionCanProcess();
        if (action == null)
            return;

        _handlers.put(action, handler);
    }

    protected void processAction(HashMap<String, Object> actionData)
    {
        try
        {
            String action = (String)actionData.get("action");
            if (action != null)
            {
                NetworkActionHandler handler = _handlers.get(action);
                if (handler != null)
                {
                    // The handler's boolean result is not used.
                    handler.processAction(actionData);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void processActions(ArrayList<Object> actions)
    {
        if (actions == null)
            return;

        int len = actions.size();
        for (int i = 0; i < len; ++i)
        {
            // Each entry has its own try, so a non-map entry or a failing handler does not stop
            // the rest.
            try
            {
                HashMap<String, Object> actionData = (HashMap<String, Object>)actions.get(i);
                processAction(actionData);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both senders post the activity string to the given address and pass the reply to
     * onStatResponseReceived.
     */
    public void sendPostRequest(String activity, String requestUrl)
    {
        RequestManager.instance().sendPostRequest(requestUrl, activity, 0, 1, new RequestManager.RequestAdapter() {
            @Override
            public void onSuccess(int status, byte[] response) {
                onStatResponseReceived(status, response);
            }
        });
    }

    public void sendStatRequest(String activity, String requestUrl)
    {
        RequestManager.instance().sendPostRequest(requestUrl, activity, 0, 1, new RequestManager.RequestAdapter()
        {
            @Override
            public void onSuccess(int status, byte[] response) {
                onStatResponseReceived(status, response);
            }
        });
    }

    protected void onStatResponseReceived(int status, byte[] response)
    {
        String responseString = new String(response);
        HashMap<String, Object> dict = RequestManager.instance().parseJSONResponse(status, responseString);
        // If the parsed reply is missing or its data is not a map, the failure is swallowed
        // silently; failures while reading actions from data print a trace instead.
        try
        {
            HashMap<String, Object> data = (HashMap<String, Object>)dict.get("data");
            try
            {
                ArrayList<Object> actions = (ArrayList<Object>) data.get("actions");
                processActions(actions);
            } catch (Exception exception2)
            {
                exception2.printStackTrace();
            }
        }
        catch (Exception exception)
        {
        }
    }

    /**
     * An implementation names the one action it takes and processes that action's map.
     */
    public interface NetworkActionHandler
    {
        public String actionCanProcess();
        public boolean processAction(HashMap<String, Object> actionData);
    }
}
