/*
 * Tests ContractsManager by loading a save with one contract, built by saved, and checking how
 * update, stopContracts and startContracts treat its timing. Each test builds its own manager, so
 * no state passes between them.
 */
package com.garsanex.android.island.contracts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContractsManagerTest {
    /**
     * Builds the map that load reads: the building id maps to a list holding one contract map.
     * startTime is in milliseconds, and the second test shows that duration counts seconds.
     */
    private static HashMap<String, Object> saved(String building, int status, long startTime, int duration) {
        HashMap<String, Object> contract = new HashMap<String, Object>();
        contract.put("id", "fish_contract");
        contract.put("buildingId", building);
        contract.put("status", status);
        contract.put("startTime", startTime);
        contract.put("duration", duration);
        contract.put("group", "fish");
        ArrayList<Object> list = new ArrayList<Object>();
        list.add(contract);
        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put(building, list);
        return data;
    }

    @Test
    public void runningContractWithTimeLeftStaysInProgress() {
        ContractsManager manager = new ContractsManager();
        // The contract started just now with 600 seconds to run, so update must leave it running
        // and not complete.
        manager.load(saved("8", 1, System.currentTimeMillis(), 600));

        manager.update();

        assertFalse(manager.haveCompleteContract("8"));
        assertEquals(1, manager.contractsInProgress("8"));
    }

    @Test
    public void stoppedContractKeepsOnlyTheTimeLeftAndRestartsFromNow() {
        ContractsManager manager = new ContractsManager();
        // Started 100000 ms (100 s) ago with 600 seconds, so about 500 remain; the 498-500 check
        // allows for the clock moving between load and stop.
        manager.load(saved("9", 1, System.currentTimeMillis() - 100000, 600));

        manager.stopContracts("9");
        Contract contract = manager.getBuildingContracts("9").get(0);
        assertEquals(0, contract.getStatus());
        assertTrue(contract.getDuration() <= 500 && contract.getDuration() >= 498);

        // Restarting must set status 1 and stamp startTime with the current time, which is checked
        // to within five seconds.
        manager.startContracts("9");
        assertEquals(1, contract.getStatus());
        assertTrue(System.currentTimeMillis() - contract.getStartTime() < 5000);
    }
}
