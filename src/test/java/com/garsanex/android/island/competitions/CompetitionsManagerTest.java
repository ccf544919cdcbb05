/*
 * Covers how CompetitionsManager builds its list request and how a Competition resets its counter
 * when loaded after its end time. The first test overrides sendRequest to capture the params text,
 * and registers a contracts manager that lists no buildings. The second test overrides the counter
 * setter to record the key built by makeCounter together with the value.
 */
package com.garsanex.android.island.competitions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garsanex.android.common.RequestManager;
import com.garsanex.android.island.contracts.ContractsManager;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompetitionsManagerTest {

    @Test
    public void competitionListRequestCarriesEachLoadedCompetition() {
        // Each contract lookup gives an empty building list.
        ServiceLocator.register(new ContractsManager() {
            @Override
            public ArrayList<String> getBuildingsNamesWithContract(String contractId) {
                return new ArrayList<String>();
            }
        });
        final ArrayList<String> sent = new ArrayList<String>();
        CompetitionsManager manager = new CompetitionsManager() {
            @Override
            protected void sendRequest(boolean cheatData, boolean showBlockWindow, String params, RequestManager.RequestListener listener) {
                // Keeps the params text instead of sending it, so the test can read the request
                // body.
                sent.add(params);
            }
        };
        // The loading constructor reads the stored counter from AchievementsLogic, whose config
        // is encrypted, so the competition is given its id and counter directly.
        manager.getCompetitions().add(new Competition() {
            @Override
            public String getId() {
                return "7";
            }

            @Override
            public String getCounter() {
                return "fish";
            }
        });

        manager.updateCompetitions(null, false);

        // Exactly one request is sent, and its JSON holds the id "7" and the counter "fish" as
        // strings; the message argument prints the params if an assert fails.
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).contains("\"id\":\"7\""));
        assertTrue(sent.get(0), sent.get(0).contains("\"counter\":\"fish\""));
    }

    @Test
    public void loadingAnEndedCompetitionResetsItsOwnCounter() {
        final ArrayList<String> stored = new ArrayList<String>();
        // AchievementsLogic's config is encrypted, so the competition notes the key and value it
        // would store instead of reaching the counter store.
        Competition competition = new Competition() {
            @Override
            public void setNewCounterValue(long value) {
                stored.add(CompetitionsManager.makeCounter(getId(), getCounter()) + "=" + value);
            }

            @Override
            public long getDictCounterValue() {
                // The stored counter reads as 0.
                return 0;
            }
        };
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("competitionId", "7");
        data.put("counter", "fish");
        // An endTime of 1 lies far in the past, so load treats the competition as ended.
        data.put("endTime", 1L);

        competition.load(data);

        // The reset writes 0 under the key that makeCounter builds from the loaded id and counter.
        assertEquals(CompetitionsManager.makeCounter("7", "fish") + "=0", stored.get(0));
    }
}
