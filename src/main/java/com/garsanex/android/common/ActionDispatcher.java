/*
 * Routes server-sent action maps to handlers registered by action name. fetchActions and
 * fetchActionsAlt post the same request through RequestManager, and onActionsResponse parses the
 * reply, takes the list at data.actions and dispatches each entry in order. dispatch picks the
 * handler whose name matches the entry's "action" string. The handler map is the only shared
 * state, and each action is wrapped in its own try block so a bad entry does not stop the ones
 * after it.
 */
package com.garsanex.android.common;

import java.util.ArrayList;
import java.util.HashMap;

public class ActionDispatcher
{
    public interface ActionHandler
    {
        boolean handle(HashMap<String, Object> data);
        String getActionName();
    }

    private HashMap<String, ActionHandler> handlers = new HashMap<String, ActionHandler>();

    public void registerHandler(ActionHandler handler)
    {
        String actionName = handler.getActionName();
        // Handlers whose name is null are not stored; registering a second handler under an
        // existing name replaces the first, since HashMap.put overwrites the key.
        if(handler != null && actionName != null)
        {
            handlers.put(actionName, handler);
        }
    }

    /**
     * An entry with no "action" key or an unregistered name is silently ignored. The handler's
     * boolean result is discarded, and a non-String "action" value causes a ClassCastException
     * that is printed here.
     */
    protected void dispatch(HashMap<String, Object> action)
    {
        try
        {
            String actiontype = (String)action.get("action");
            if(actiontype != null)
            {
                ActionHandler handler = handlers.get(actiontype);
                if(handler != null)
                    handler.handle(action);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A null list does nothing. An element that is not a HashMap fails the cast, is logged and
     * skipped, and the loop continues with the next index.
     */
    public void dispatchAll(ArrayList<Object> actions)
    {
        if(actions != null)
        {
            for(int i = 0; i < actions.size(); ++i)
            {
                try
                {
                    dispatch((HashMap<String, Object>)actions.get(i));    
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    public void fetchActions(String requestdata, String requestUrl)
    {
        RequestManager.CancellableRequestListener requestListener = new RequestManager.CancellableRequestListener() {
            @Override
            public void onRawResponse(int responseCode, byte[] response) {
                onActionsResponse(responseCode, response);
            }
        };

        RequestManager.getInstance().requestPost(requestUrl, requestdata, 0, 1, requestListener);
    }

    public void fetchActionsAlt(String requestdata, String requestUrl)
    {
        RequestManager.CancellableRequestListener requestListener = new RequestManager.CancellableRequestListener() {
            @Override
            public void onRawResponse(int responseCode, byte[] response) {
                onActionsResponse(responseCode, response);
            }
        };

        RequestManager.getInstance().requestPost(requestUrl, requestdata, 0, 1, requestListener);
    }

    /**
     * The bytes are decoded with the platform default charset. parseResponse may return null, and
     * then nothing is dispatched. The expected shape is {"data": {"actions": [...]}}; a missing
     * level or a wrong type throws inside the try and is swallowed without logging.
     */
    protected void onActionsResponse(int responseCode, byte[] response)
    {
        String resultStr = new String(response);
        HashMap<String, Object> result = RequestManager.getInstance().parseResponse(responseCode, resultStr);
        if(result != null)
        {
            try
            {
                ArrayList<Object> actions = (ArrayList<Object>)((HashMap<String, Object>)result.get("data")).get("actions");
                dispatchAll(actions);
            }
            catch (Exception e)
            {
            }
        }
    }
}
