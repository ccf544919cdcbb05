/*
 * Keeps the static blueprint catalogue (name to a map with keys such as "parts", "uniq", "hidden",
 * "building" and "resources") and the list of blueprint parts the player holds, one list entry per
 * copy. The add methods validate a part number against the catalogue's "parts" list, and unique
 * blueprints accept one copy of each number. partYouHavent and getAllBlueprintByParentName read
 * the held list to find missing parts, which the random add methods choose from. The class also
 * builds shop icons and image paths, and save and load turn the held list into maps and back.
 */
package com.garsanex.android.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.garsanex.android.island.Game;
import com.garsanex.android.island.R;
import com.garsanex.android.island.StaticInfo;
import com.garsanex.android.island.blueprints.BlueprintPart;
import com.garsanex.android.island.services.ServiceLocator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;

import org.cocos2d.nodes.CCDirector;

public class BlueprintsManager {
    /**
     * Catalogue keyed by blueprint name; each value is cast to HashMap<String, Object> when read.
     */
    HashMap<String, Object> _blueprints;
    /**
     * Parts the player holds; duplicates are kept, so a part held twice appears twice.
     */
    ArrayList<BlueprintPart> _blueprintsPart;

    public BlueprintsManager() {
        _blueprints = new HashMap<String, Object>();
        StaticInfo.instance();
        // The map returned by StaticInfo.Blueprint() replaces the empty map created above, and
        // StaticInfo.instance() is called before it is read.
        _blueprints = StaticInfo.Blueprint();

        _blueprintsPart = new ArrayList<BlueprintPart>();
    }

    public Set<String> getAllNames() {
        return _blueprints.keySet();
    }

    /**
     * Removes duplicates by blueprint name plus part number and keeps the first occurrence in
     * order, e.g. [A1, A2, A1, B1] gives [A1, A2, B1]; null or empty input gives a new empty list.
     */
    public static ArrayList<BlueprintPart>getBlueprintPartNoRepeate(ArrayList<BlueprintPart>arr){
        if(arr == null || arr.size()==0)
            return new ArrayList<BlueprintPart>();
        ArrayList<BlueprintPart>no_repeate = new ArrayList<BlueprintPart>();
        no_repeate.add(arr.get(0));
        for(int i=1;i<arr.size();i++){
            BlueprintPart bp2 = arr.get(i);
            boolean equal = false;
            for(int j=0;j<no_repeate.size();j++){
                if(isEqual(bp2,no_repeate.get(j))){
                    // Setting j to the list size ends the inner scan at the first match.
                    j=no_repeate.size();
                    equal = true;
                }
            }
            if(!equal)
                no_repeate.add(bp2);
        }
        return no_repeate;
    }

    private static boolean isEqual(BlueprintPart bp1,BlueprintPart bp2){
        return  (bp1.getBlueprintName().equals(bp2.getBlueprintName()) && bp1.getNumber()==bp2.getNumber());
    }

    public HashMap<String, Object> getBlueprint(String name) {
        return (HashMap<String, Object>)_blueprints.get(name);
    }

    public String getBuildingName(String name){
        HashMap<String, Object> blueprint_data = getBlueprint(name);
        return (String)blueprint_data.get("building");
    }

    /**
     * The display name is the string resource whose id is "blueprint_" followed by the blueprint
     * name.
     */
    public String getBlueprintName(String name) {
        return Game.getStringById("blueprint_" + name);
    }
    public String getBlueprintShortName(String name, int part) {
        return String.format(Game.getStringById(R.string.blueprintShortDescription), getBlueprintName(name), part);
    }

    /**
     * Splits a name at its last underscore, e.g. "tower_3" gives ("tower", 3). Without an
     * underscore, or when the suffix does not read as a positive number, the whole string is kept
     * with part 0.
     */
    public BlueprintPart getBlueprintPart(String name){

        int partNum=0;
        int sep  = name.lastIndexOf("_");
        String bpName =name;
        if(sep>0){
            partNum = AndroidHelpers.getIntValue(name.substring(sep+1));
            if(partNum>0)
                bpName = name.substring(0,sep);
        }

        return new BlueprintPart(bpName,partNum);
    }

    /**
     * Part numbers are 1-based, so part n reads entry n-1 of "parts"; its "pos" string "x,y", e.g.
     * "120,45", becomes (120, 45). Part 0 is logged and returns (0, 0).
     */
    public Point getPosition(String name, Integer part) {
        Point pos = new Point();
        HashMap<String, Object> blueprint_data = getBlueprint(name);
        if (part == 0) {
            Log.e(getClass().getName(), "invalid bp part: " + part);
            return pos;
        }
        String position = (String)(((HashMap<String, Object>)(((ArrayList) blueprint_data.get("parts")).get(part-1))).get("pos"));
        String[] position_data = position.split(",");
        pos.x = Integer.parseInt(position_data[0]);
        pos.y = Integer.parseInt(position_data[1]);
        return pos;
    }

    /**
     * Prefers the part's own "counterPos" entry. Otherwise it uses the centre of the part image: a
     * position of (100, 50) with a 40x30 image gives (120, 65).
     */
    public  Point getCounterPosition(String name, Integer part){
        Point pos = new Point();
        HashMap<String, Object> blueprint_data = getBlueprint(name);
        if(((HashMap<String, Object>)(((ArrayList) blueprint_data.get("parts")).get(part-1))).containsKey("counterPos")){
            String position = (String)(((HashMap<String, Object>)(((ArrayList) blueprint_data.get("parts")).get(part-1))).get("counterPos"));
            String[] position_data = position.split(",");
            pos.x = Integer.parseInt(position_data[0]);
            pos.y = Integer.parseInt(position_data[1]);
        }
        else {
            float DENSITY = CCDirector.sharedDirector().getActivity()
                    .getResources().getDisplayMetrics().density;

            Bitmap bmp = ServiceLocator.getContentService().getImage(
                    "icons/resources/blueprint/" + name + "_part_" + part + ".png");
            Point position = getPosition(name, part);
            pos.x = position.x + bmp.getWidth()/2;
            pos.y = position.y + bmp.getHeight()/2;
        }
        return pos;
    }

    public ArrayList<BlueprintPart> getAllBlueprintsPart() {
        return _blueprintsPart;
    }

    public String resourceIconLarge(String blueprint){
        return "resources/blueprint/"+blueprint+"_price.png";
    }

    public String resourcesIconLargeWithNumber(String blueprint,String part){
        return "resources/blueprint/"+blueprint+"_shop_"+part+".png";
    }

    public Bitmap createBlueprintShopBitmap(String blueprint,String part) {
        return createBlueprintShopBitmap(blueprint, part, true, true);
    }

    /**
     * Draws up to four layers on a 66x66 canvas in order (border, picture, blink overlay, number
     * badge), each stretched to the full square. Each source bitmap is recycled right after
     * drawing. An exception is printed and the bitmap is returned with the layers drawn so far.
     */
    public Bitmap createBlueprintShopBitmap(String blueprint,String part, boolean bg, boolean blink) {
        Bitmap src=Bitmap.createBitmap(66, 66, Bitmap.Config.ARGB_8888);
        Canvas canvas = null;
        canvas = new Canvas(src);
        try {
            if (bg) {
                Bitmap blueprintBg = ServiceLocator.getContentService().getImage("icons/resources/blueprint/shop_border.png");
                canvas.drawBitmap(blueprintBg, null, new Rect(0, 0, 66, 66), null);
                blueprintBg.recycle();
            }

            Bitmap blueprintPic = ServiceLocator.getContentService().getImage("icons/resources/blueprint/"+ blueprint + "_shop.png");
            canvas.drawBitmap(blueprintPic, null, new Rect(0, 0, 66, 66), null);
            blueprintPic.recycle();

            if (blink) {
                Bitmap blueprintBlink = ServiceLocator.getContentService().getImage("icons/resources/blueprint/shop_blink.png");
                canvas.drawBitmap(blueprintBlink, null, new Rect(0, 0, 66, 66), null);
                blueprintBlink.recycle();
            }

            // The number badge is drawn only when part is non-null and reads as a positive number.
            if(part!=null && AndroidHelpers.getIntValue(part)>0){
                Bitmap partNumBg = ServiceLocator.getContentService().getImage("icons/resources/blueprint/numbers/blueprint_num_"+part+".png");
                canvas.drawBitmap(partNumBg, null, new Rect(0, 0, 66, 66), null);
                partNumBg.recycle();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return src;
    }

    public String resourcesIconPart(String blueprint, String part){
        return "resources/blueprint/"+blueprint+"_part_"+part+".png";
    }

    public int getCount(String blueprint){
        HashMap<String, Object> bp = (HashMap<String, Object>) _blueprints.get(blueprint);
        return ((ArrayList) bp.get("parts")).size();
    }

    public int partsCount(String blueprint, int part) {
        HashMap<String, Object> bp = (HashMap<String, Object>) _blueprints.get(blueprint);
        return ((ArrayList) bp.get("parts")).size();
    }

    /**
     * Builds parts 1..count for the blueprint, or returns null when it has no parts.
     */
    public ArrayList<BlueprintPart> getBlueprintParts(String blueprintName) {
        ArrayList<BlueprintPart> parts = new ArrayList<BlueprintPart>();
        int partsCount = getPartsCountInBlueprints(blueprintName);
        if (partsCount > 0) {
            for (int i = 1; i <= partsCount; i++) {
                parts.add(new BlueprintPart(blueprintName, i));
            }
        } else {
            return null;
        }
        return parts;
    }

    /**
     * Passes the same count to addBlueprintPart for every part number of the blueprint.
     */
    public void addWholeBlueprint(String blueprintName, int part) {

        int partsCount = getPartsCountInBlueprints(blueprintName);
        if (partsCount > 0) {
            for (int i = 1; i <= partsCount; i++) {
                addBlueprintPart(blueprintName, i, part);
            }
        } else {
            Log.w("", "Empty blueprint.");
        }
    }

    /**
     * Accepts numbers from 1 to the catalogue part count and otherwise returns false. A unique
     * blueprint gets one copy and is refused with false if that number is already held. Otherwise
     * the same BlueprintPart object is appended count times, and a count of 0 adds nothing but
     * still returns true.
     */
    public boolean addBlueprintPart(String name, int number, int count) {
        if (number < 1 || number > getCount(name)) {
            return  false;
        }
        BlueprintPart part = new BlueprintPart(name, number);
        HashMap<String,Object> blueprint = getBlueprint(name);
        Boolean isUnique = (Boolean)blueprint.get("uniq");
        boolean add = true;
        if(isUnique!=null && isUnique){
            ArrayList<BlueprintPart>bps = getAllBlueprintByParentName(name);
            boolean find = false;
            if(bps != null) {
                //  проверяем, есть ли уже такая часть уникального чертежа
                for (int i = 0; i < bps.size(); i++) {
                    if (bps.get(i).getNumber() == number) {
                        find = true;
                    }
                }
            }

            if (find) add = false;

            if (add == false) return false;

            _blueprintsPart.add(part);

        } else {
            for (int i = 0; i < count; i++) {
                _blueprintsPart.add(part);
            }
        }
        return true;
    }

    public void addRandomBlueprint() {
        int number;
        boolean added = false;
        boolean canAdd = false;
        // A blueprint can take a part when it is not unique or is still missing a part; the method
        // returns early when none can.
        for (String name : _blueprints.keySet()) {
            Boolean uniq = (Boolean) getBlueprint(name).get("uniq");
            if (uniq == null || !uniq || CanAddOneBlueprint(name)) {
                canAdd = true;
            }
        }
        if (!canAdd) {
            return;
        }
        // Repeats random picks until addBlueprintPart accepts one, which is why the check above
        // must find at least one blueprint able to take a part.
        while (!added) {
            Set<String> allPlans = _blueprints.keySet();
            int randomPlan = new Random().nextInt(allPlans.size());
            String blueprintName = "";
            int i = 0;
            // Walks the key set to the random index, because a Set has no indexed access.
            for (String tmp : allPlans) {
                if (i == randomPlan) {
                    blueprintName = tmp;
                }
                i++;
            }

            int count = getCount(blueprintName);
            // The number is picked from 1 to count, so any part may be chosen.
            number = new Random().nextInt(count) + 1;
            added = addBlueprintPart(blueprintName, number, 1);
        }


    }

    /**
     * Adds one randomly chosen part that is not yet held, or nothing when all are held; the loop
     * body runs at most once.
     */
    public void addOneBlueprint(String blueprintName) {
        ArrayList<Integer> listPart = partYouHavent(blueprintName);

        while(true){
            if(listPart==null || listPart.size()==0)
                return;
            int number = listPart.get(new Random().nextInt(listPart.size()));
            addBlueprintPart(blueprintName, number, 1);
            break;
        }

    }

    /**
     * Same choice as addOneBlueprint, but returns true when a missing part was found and added.
     */
    public boolean addOneBlueprintBool(String blueprintName) {
        ArrayList<Integer> listPart = partYouHavent(blueprintName);

        boolean res = false;
            if (listPart != null && listPart.size()!=0) {
                int number = listPart.get(new Random().nextInt(listPart.size()));
                addBlueprintPart(blueprintName, number, 1);
                res = true;
            }
        return  res;
    }

    public boolean CanAddOneBlueprint(String blueprintName){
        ArrayList<Integer> listPart = partYouHavent(blueprintName);
        if(listPart==null || listPart.size() == 0) {
            return  false;
        }
        return  true;
    }

    /**
     * Returns null rather than an empty list when no held part matches, and callers test for null.
     */
    public ArrayList<BlueprintPart> getAllBlueprintByParentName(String name){
        ArrayList<BlueprintPart> retData = new ArrayList<BlueprintPart>();
        if(_blueprintsPart == null) return (null);

        for(int i = 0; i < _blueprintsPart.size(); i++){
            if(_blueprintsPart.get(i).getBlueprintName().equals(name)){
                retData.add(_blueprintsPart.get(i));
            }
        }
        if(retData.size() == 0) return null;
        else return retData;
    }

    /**
     * Returns 0 when the catalogue entry has no "parts" list.
     */
    public int getPartsCountInBlueprints(String name){
        HashMap<String, Object> blueprint = (HashMap<String, Object>)_blueprints.get(name);

        ArrayList parts = (ArrayList)blueprint.get("parts");

        if(parts == null) return 0;
        return parts.size();
    }

    public int getPartCount(String name, int part){
        return 0;
    }

    /**
     * Counts held copies of the blueprint, duplicates included.
     */
    public int getBlueprintPartCount(String name){
         ArrayList<BlueprintPart> retData = new ArrayList<BlueprintPart>();
         if(_blueprintsPart == null) return 0;

         for(int i = 0; i < _blueprintsPart.size(); i++){
            if(_blueprintsPart.get(i).getBlueprintName().equals(name)) retData.add(_blueprintsPart.get(i));
         }
         if(retData.size() == 0)  return 0;
         else return retData.size();
    }


    //получить количество разных чертежей
    public int getBlueprintPartCount_noRepeat(String name){
        if(_blueprintsPart ==null)
            return 0;
        HashMap<Integer,Object> map = new HashMap<Integer, Object>();
        for(int i=0;i<_blueprintsPart.size();i++){
            if(_blueprintsPart.get(i).getBlueprintName().equals(name))
                map.put(_blueprintsPart.get(i).getNumber(),null);
        }
        return map.size();
    }

    /**
     * Refused (false) unless every part number is held at least once. It then removes one copy of
     * each part number and leaves the extra copies. For example A1, A2, A2, A3 with three parts
     * leaves one A2.
     */
    public boolean deleteBlueprintByParentName(String name){

        if(_blueprintsPart == null) return false;
        ArrayList<Integer> repeatPart = new ArrayList<Integer>();

        if(_blueprints == null || _blueprints.size() == 0) return false;

        int partCount = getBlueprintPartCount_noRepeat(name);
        int blCount = getCount(name);
        if(partCount<blCount)
            return false;

        for(int i = 0; i < _blueprintsPart.size(); i++){
            BlueprintPart part = _blueprintsPart.get(i);
            if(part.getBlueprintName().equals(name)){
                if(!((i == 0 && repeatPart.size() == 0) || repeatPart.size() == 0)){
                    boolean find = false;
                    for(int j = 0;j < repeatPart.size();j++){
                        if(part.getNumber() == repeatPart.get(j)){
                            find = true;
                        }
                    }
                    if(!find){
                        repeatPart.add(part.getNumber());
                        // After a removal the index steps back, so the element shifted into slot i
                        // is still checked.
                        _blueprintsPart.remove(i);
                        i--;
                        continue;
                    }
                }else {
                    repeatPart.add(part.getNumber());
                    _blueprintsPart.remove(i);
                    i--;
                    continue;
                }
            }
        }

        return true;
    }



    //  сохранить все данные по чертежам
    public ArrayList<HashMap<String, Object>> save(){
        ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();

        for(int i = 0;i < _blueprintsPart.size();i++){
            data.add(_blueprintsPart.get(i).getBlueprintPart());
        }

        return data;
    }

    //  загрузить все данные по чертежам
    public void load(ArrayList<HashMap<String, Object>> data){
        reset();
        for(HashMap<String, Object> blueprintPartData : data){
            String name = (String)blueprintPartData.get("blueprint_name");
            Integer number = (Integer)blueprintPartData.get("number");
            BlueprintPart part = new BlueprintPart(name, number);
            _blueprintsPart.add(part);
        }
    }

    // очищает список имеющихся частей чертежей
    public void reset(){
        _blueprintsPart = new ArrayList<BlueprintPart>();
    }



    /**
     * Lists the part numbers from 1 to count that are not held, in ascending order. For example,
     * four parts with 2, 2 and 4 held gives [1, 3]; with nothing held it gives every number.
     */
    public ArrayList<Integer> partYouHavent(String name){
        ArrayList<Integer> dataYouHavent = new ArrayList<Integer>();
        ArrayList<BlueprintPart> dataYouHave = getAllBlueprintByParentName(name);
        int blueprintCount = getCount(name);
        if(dataYouHave != null){
            for(int i = 1;i < blueprintCount+1;i++){
                boolean find = false;
                for(int j = 0;j < dataYouHave.size();j++){
                    if(dataYouHave.get(j).getNumber() == i){
                        j = dataYouHave.size()+1;
                        find = true;
                    }
                }
                if(!find){
                    dataYouHavent.add(i);
                }
            }

        }else {
            for(int i = 1;i < blueprintCount+1;i++){
                dataYouHavent.add(i);
            }
        }
        return dataYouHavent;
    }

    /**
     * Counts the held copies of one part number; this is 0 when the blueprint has none.
     */
    public int getPrintCount(String name, int partNum){
        ArrayList<BlueprintPart> bp = getAllBlueprintByParentName(name);
        if(bp == null) return 0;
        int count = 0;
        for(BlueprintPart bpPart:bp){
            if(bpPart.getNumber()==partNum)
                count++;
        }
        return count;
    }

    /**
     * Keeps names whose "uniq" and "hidden" flags both equal the arguments, and a missing flag
     * counts as false. For example (false, false) lists ordinary visible blueprints.
     */
    public ArrayList<String> blueprintList(boolean unique, boolean hidden) {
        ArrayList<String> bps = new ArrayList<String>();

        for (String bpStr : getAllNames() ) {
            HashMap<String, Object> blueprint = getBlueprint(bpStr);

            Object isUniqObj = blueprint.get("uniq");
            boolean isUniq = (isUniqObj == null)?false:(Boolean)isUniqObj;

            Object isHiddenObj = blueprint.get("hidden");
            boolean isHidden = (isHiddenObj == null)?false:(Boolean)isHiddenObj;

            if (isUniq == unique && isHidden == hidden) {
                bps.add(bpStr);
            }
        }

        return bps;
    }

    public HashMap<String,Object> getResources(String bpName){
        HashMap<String,Object> bp = getBlueprint(bpName);
        HashMap<String,Object> resources = (HashMap<String,Object>)bp.get("resources");
        return resources;
    }

    /**
     * A part's own "resources" map overrides the blueprint-level one; part numbers are 1-based, so
     * index partNum-1 is read.
     */
    public HashMap<String,Object> getResources(String bpName,Object part) {
        int partNum = AndroidHelpers.getIntValue(part);
        HashMap<String,Object> bp = getBlueprint(bpName);
        HashMap<String,Object> resources = (HashMap<String,Object>)bp.get("resources");

        HashMap<String,Object>parts = getBlueprint(bpName);
        ArrayList<HashMap<String,Object>>arr_parts = (ArrayList<HashMap<String,Object>>) parts.get("parts");
        HashMap<String,Object>n_part = arr_parts.get(partNum-1);

        if(n_part!=null && n_part.get("resources")!=null){
            return  (HashMap<String,Object>)n_part.get("resources");
        }
        return resources;
    }

    /**
     * True when title is one of the catalogue names.
     */
    public boolean isBlueprint(String title) {
        for(String name:getAllNames()){
            if(title.equals(name))
                return true;
        }
        return false;
    }

}
