/*
 * Answers catalogue queries about map objects by name. It returns name sets for buildings, plants,
 * monuments and golden buildings, untyped lists for presents, gifts and the shop, a raw info map
 * per name, money2 costs with and without bonus, and category checks. reloadData takes no
 * arguments and returns nothing, so it acts only on state the implementation holds.
 */
package com.garsanex.android.island.services;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public interface MapObjectInfoService {

    int getMoney2WithBonus(String name);

    int getMoney2(String mName);

    Set<String> getAllBuildings();
    Set<String> getAllAchiBuildings();
    Set<String> getAllPlants();
    Set<String> getAllMonuments();
    Set<String> getAllGoldenBuildings();

    ArrayList<Object> getAllPresents();

    ArrayList<Object> getAllGiftsSendBack();

    ArrayList<Object> getShop();

    HashMap<String, Object> info(String name);

    boolean isPayableBuilding(String mName);

    void reloadData();

    boolean isGoldenBuilding(String mName);

    boolean isBuildingFabric(String mName);

    Set<String> getAllGoldenAchiBuildings();

    boolean isBuildingNew(String name);
}
