/*
 * Reads an achievements plist, flattens its nested dictionaries into two static record lists,
 * reorders them, and writes them back out as a grouped plist file. writePlist drives the sequence:
 * readFile parses the source, makeArray walks each top-level entry recursively and files records
 * by whether they carry a not_count key, sortAchievements places each list by its order values,
 * and makeString with writeDict renders the XML. The static lists, indexes and count_flag are
 * shared state that makeArray builds up and the later steps read. qSort works on its own on a row
 * array.
 */
package com.garsanex.android.common;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.cocos2d.utils.PlistParser;

public class PlistWriter
{
    /**
     * Records whose source dictionary has no not_count key; each is a map holding the keys
     * makeArray copies plus hashMapName.
     */
    static ArrayList<HashMap<String,Object> > _achievements1 = new ArrayList<HashMap<String,Object> >();
    /**
     * Records whose source dictionary contains a not_count key; they are rendered after the first
     * list as a separate set of groups.
     */
    static ArrayList<HashMap<String,Object> > _achievements2 = new ArrayList<HashMap<String,Object> >();
    /**
     * Index of the newest record in _achievements1, so -1 while that list is empty; makeArray
     * writes scalar keys into the record at this index.
     */
    static int _i = -1;
    /**
     * Same as _i, for _achievements2.
     */
    static int _j = -1;
    static String _filePath = "/mnt/sdcard/plisttry/";
    static String _originalFile = "config/achievements1.plist";
    static String hashMapName = new String();
    /**
     * True when the most recently opened record went into _achievements2; it decides which list
     * later scalar keys land in.
     */
    static boolean count_flag = false;

    /**
     * Recursive walk: every HashMap value opens a new record named after its key, and then its
     * entries are visited in turn. Whitelisted scalar keys and restrictions are copied into the
     * record opened last, and any other key is dropped.
     */
    public static void makeArray(String key, Object data) {
    	HashMap<String, Object> tempDictionary = new HashMap<String, Object>();
    	tempDictionary.clear();
    	if(data instanceof HashMap) {
			tempDictionary.put("hashMapName", key);
    		@SuppressWarnings("unchecked")
			HashMap<String, Object> dictionary = (HashMap<String, Object>)data;
    		// The presence of not_count, whatever its value, sends the record to the second list.
    		if(dictionary.containsKey("not_count")) {
    			_achievements2.add(tempDictionary);
    			_j++;
    			count_flag = true;
    		}
    		else {
    			_achievements1.add(tempDictionary);
    			_i++;
    			count_flag = false;
    		}
    		// Children are visited only after the record is added and the index is bumped, so
    		// their keys go into this record. HashMap iteration order is unspecified, which is why
    		// the records are sorted afterwards by order.
    		for (String hashKey : dictionary.keySet()) {
    			makeArray(hashKey, dictionary.get(hashKey));
            }
    	}
    	else if(key.equals("money1")||key.equals("money2")||key.equals("value")||key.equals("exp")||key.equals("order")||
    			key.equals("group")||key.equals("counter")||key.equals("hideprogress")||key.equals("hidden")||key.equals("format")||
    			key.equals("sound_id")||key.equals("equal")||key.equals("format")||key.equals("isnew")||key.equals("gpsId")) {
            // Writes into the current record of the chosen list. A whitelisted key met before any
            // dictionary would read index -1 and throw IndexOutOfBoundsException.
            if(!count_flag) {
                _achievements1.get(_i).put(key,data);
                tempDictionary.clear();
                tempDictionary.put(key, data);
            }
            else {
                _achievements2.get(_j).put(key,data);
                tempDictionary.clear();
                tempDictionary.put(key, data);
            }
        }
    	else if(key.equals("restrictions")) {
    		// The restrictions list object itself is stored, by reference, and the same list
    		// choice as for scalar keys applies.
    		if(!count_flag) {
                _achievements1.get(_i).put(key,(ArrayList<HashMap<String, Object> >) data);
                tempDictionary.clear();
                tempDictionary.put(key, data);
            }
            else {
                @SuppressWarnings("unchecked")
				ArrayList<HashMap<String,Object>> savedList = (ArrayList<HashMap<String,Object> >) data;
                _achievements2.get(_j).put(key, savedList);
                tempDictionary.clear();
                tempDictionary.put(key, data);
            }
    	}
	}

    /**
     * Reorders the list in place by ascending order value, then removes order from every record so
     * writeDict does not emit it. Each record goes to the index where its value first appears in
     * the sorted values, and that slot is then set to 0 so an equal value finds the next slot.
     * Example: orders 3, 1, 3 sort to 1, 3, 3. The first record goes to index 1, the second to
     * index 0, and the third to index 2.
     */
    public static void sortAchievements(ArrayList<HashMap<String,Object> > array) {
        List<Integer> list = new ArrayList<Integer>();
        ArrayList<HashMap<String,Object> > sortedArray = new ArrayList<HashMap<String,Object> >();

        // Keeps the original positions, since array is overwritten while records are still being
        // read.
        for(int i = 0; i < array.size(); i++)
            sortedArray.add(array.get(i));

        // Each record must hold an Integer under order; the cast fails on any other non-null type.
        for(int i = 0; i < sortedArray.size(); i++)
            list.add((Integer) sortedArray.get(i).get("order"));

        Collections.sort(list);

        for(int i = 0; i < sortedArray.size(); i++) {
            array.set(list.indexOf(sortedArray.get(i).get("order")), sortedArray.get(i));
            list.set(list.indexOf(sortedArray.get(i).get("order")), 0);
            if(sortedArray.get(i).containsKey("order"))
                sortedArray.get(i).remove("order");
        }
    }

    // Sorts rows by column 1, carrying column 2 along with it
    public static void qSort(Integer[][] ar, int first, int last) {
        int i = first;
        int j = last;
        // The pivot is the column-1 value of the middle row. Bounds are inclusive, every row needs
        // at least three columns because index 2 is swapped too, and column 0 stays in place.
        int x = ar[(first + last) / 2][1];
        do {
            while(ar[i][1] < x) i++;
            while(ar[j][1] > x) j--;
            // Swaps the out-of-place pair in both columns and steps past it. Values equal to the
            // pivot may be swapped, which keeps both scans moving.
            if(i <= j){
                int tmp = ar[i][1];
                ar[i][1] = ar[j][1];
                ar[j][1] = tmp;
                int temp = ar[i][2];
                ar[i][2] = ar[j][2];
                ar[j][2] = temp;
                i++;
                j--;
            }
        } while(i <= j);

        // Recurses on the two partitions left once the scans cross.
        if(first < j) qSort(ar, first, j);
        if(i < last) qSort(ar, i, last);
    }

    /**
     * Renders one record as a plist dict at five-tab indent, with a key element followed by a
     * value element for each entry, in HashMap iteration order.
     */
    public static String writeDict(Object data) {
        StringBuilder string = new StringBuilder();
        String type = new String();
        string.append("\t\t\t\t<dict>\n");
        @SuppressWarnings("unchecked")
		HashMap<String, Object> dict = (HashMap<String, Object>) data;
        for (String key : dict.keySet()) {
            // makeString writes group and counter once per group, and hashMapName only names the
            // record, so none of these appear inside the item.
            if(key.equals("group") || key.equals("counter") || key.equals("hashMapName"))
                continue;
            // A Boolean becomes the empty true element, with no typed element following it.
            if(dict.get(key) instanceof Boolean) {
                string.append("\t\t\t\t\t<key>" + key + "</key>\n" );
                string.append("\t\t\t\t\t<true/>\n");
                continue;
            }
            else if(dict.get(key) instanceof Integer)
                type = "integer";
            else if(dict.get(key) instanceof String)
                type = "string";
            else if(dict.get(key) instanceof ArrayList) {
                @SuppressWarnings("unchecked")
				ArrayList<String> array1 = (ArrayList<String>) dict.get(key);
                // A list becomes an array element that holds each entry as a string element.
                string.append("\t\t\t\t\t<key>" + key + "</key>\n");
                string.append("\t\t\t\t\t<array>\n");
                for(int i = 0; i < array1.size(); i++) {
                    string.append("\t\t\t\t\t\t<string>" + array1.get(i).substring(0, array1.get(i).length()) + "</string>\n");
                }
                string.append("\t\t\t\t\t</array>\n");
                // Moves on to the next key once a list is written.
                continue;
            }
            // Integers and strings are written with an element named after their type. For
            // example, key exp with value 10 gives <key>exp</key> followed by
            // <integer>10</integer>.
            string.append("\t\t\t\t\t<key>" + key + "</key>\n");
            string.append("\t\t\t\t\t<" + type + ">" + dict.get(key) + "</" + type + ">\n");
        }
        string.append("\t\t\t\t</dict>\n");
        return string.toString();
    }

    /**
     * Renders a sorted record list as an array of group dicts, each holding an items array of
     * writeDict output plus the group name and counter string. It walks the records in order and
     * starts a new group whenever a record falls outside the current one. The list must not be
     * empty, since the first record seeds the group name and counter.
     */
    public static String makeString(ArrayList<HashMap<String,Object> > readArray) {
        StringBuilder string = new StringBuilder();
        String groupName = new String();
        Boolean currentGroup = false;
        String counter = new String();
        String gpsId = new String();
        counter = (String) readArray.get(0).get("counter");
        gpsId = (String) readArray.get(0).get("gpsId");
        if(readArray.get(0).containsKey("group"))
            groupName = (String) readArray.get(0).get("group");
        else
            groupName = (String) readArray.get(0).get("hashMapName");

        for(int i = 0; i < readArray.size(); i++) {
            // an item outside the current group starts a new group dict
            if(!readArray.get(i).containsKey("group") ||
                    (!groupName.equals(readArray.get(i).get("group")) && !groupName.equals(readArray.get(i).get("hashMapName").toString().substring(0, readArray.get(i).get("hashMapName").toString().length() - 1))))
                currentGroup = false;
            // A record without a group key always fails the test above, so each such record opens
            // a group dict of its own.
            if(!currentGroup) {
                // The first record opens the outer array and the first group, since there is no
                // earlier group to close.
                if(i == 0) {
                    string.append("\t<array>\n");
                    string.append("\t\t<dict>\n");
                    string.append("\t\t\t<key>items</key>\n");
                    string.append("\t\t\t<array>\n");
                    currentGroup = true;
                }
                else {
                    // Closes the previous group with the name and counter still held from it,
                    // before they are replaced below.
                    string.append("\t\t\t</array>\n");
                    string.append("\t\t\t<key>group</key>\n");
                    string.append("\t\t\t<string>" + groupName + "</string>\n");
                    string.append("\t\t\t<key>counter</key>\n");
                    string.append("\t\t\t<string>" + counter + "</string>\n");
                    string.append("\t\t</dict>\n");
                    string.append("\t\t<dict>\n");
                    string.append("\t\t\t<key>items</key>\n");
                    string.append("\t\t\t<array>\n");
                    currentGroup = true;
                    if(readArray.get(i).containsKey("group"))
                        groupName = (String) readArray.get(i).get("group");
                    else
                        groupName = (String) readArray.get(i).get("hashMapName");
                    counter = (String) readArray.get(i).get("counter");
                    gpsId = (String) readArray.get(i).get("gpsId");
                    // When the record's hashMapName is longer than its group value, hashMapName is
                    // used instead.
                    if(groupName.length() < readArray.get(i).get("hashMapName").toString().length())
                        groupName = (String) readArray.get(i).get("hashMapName");
                    // Drops a single trailing digit before the part suffix. For example,
                    // quest3_part2 becomes quest3, then quest, then quest_part2. The digit is
                    // dropped only when everything before it is non-digits.
                    if(groupName.contains("_part2")) {
                        groupName = groupName.substring(0, groupName.length() - 6);
                        if(groupName.matches("^\\D+\\d$"))
                            groupName = groupName.substring(0, groupName.length() - 1);
                        groupName = groupName + "_part2";
                        Log.i("achi_", "groupName = " + groupName);
                    }
                    else if(groupName.contains("_part3")) {
                        groupName = groupName.substring(0, groupName.length() - 6);
                        if(groupName.matches("^\\D+\\d$"))
                            groupName = groupName.substring(0, groupName.length() - 1);
                        groupName = groupName + "_part3";
                        Log.i("achi_", "groupName = " + groupName);
                    }
                    else if(Pattern.compile("[\\w\\_]*\\d").matcher((String) readArray.get(i).get("hashMapName")).matches())
                        if(!groupName.equals(readArray.get(i).get("hashMapName").toString().substring(0, readArray.get(i).get("hashMapName").toString().length() - 1)))
                            groupName = readArray.get(i).get("hashMapName").toString().substring(0, readArray.get(i).get("hashMapName").toString().length() - 1);
                }
            }
            // Each record is written into whichever group is open at this point.
            string.append(writeDict(readArray.get(i)));
            // After the last record, the open group and the outer array are closed; nothing is
            // emitted after the loop.
            if(i == readArray.size() - 1) {
                string.append("\t\t\t</array>\n");
                string.append("\t\t\t<key>group</key>\n");
                string.append("\t\t\t<string>" + groupName + "</string>\n");
                string.append("\t\t\t<key>counter</key>\n");
                string.append("\t\t\t<string>" + counter + "</string>\n");
                string.append("\t\t</dict>\n");
                string.append("\t</array>\n");
            }
        }
        return string.toString();
    }

    /**
     * Parses the source plist through cocos2d's PlistParser; writePlist treats a null result as
     * nothing to do.
     */
    public static HashMap<String, Object> readFile() {
    	return PlistParser.parse(_originalFile);
    }

    /**
     * Runs the whole pipeline and writes the result to achievements.plist under _filePath,
     * replacing any existing file. Nothing here clears the static lists or indexes, so records
     * parsed by one call are still present in the next.
     */
    public static void writePlist() {
        StringBuilder string = new StringBuilder();
        string.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        string.append("<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n");
        string.append("<plist version=\"1.0\">\n");
        HashMap<String, Object> readArray = new HashMap<String, Object>();
        readArray = readFile();
        if (readArray != null) {
            try {
                for (String key : readArray.keySet()) {
                    makeArray(key, readArray.get(key));
                }
                // Sorting has to follow the full walk, because makeArray adds records in HashMap
                // iteration order.
                sortAchievements(_achievements1);
                sortAchievements(_achievements2);
                string.append("<array>\n");
                // _achievements1 is rendered unconditionally, so it needs at least one record; the
                // second list is skipped when it is empty.
                string.append(makeString(_achievements1));
                if(!_achievements2.isEmpty())
                    string.append(makeString(_achievements2));
                string.append("</array>\n");
                string.append("</plist>\n");
                File file = new File(_filePath);
                // Creates the output directory and any missing parents before the file is opened.
                if(!file.exists())
                    file.mkdirs();
                File file1 = new File(_filePath + "achievements.plist");
                FileWriter stream = new FileWriter(file1);
                BufferedWriter out = new BufferedWriter(stream);
                out.write(string.toString());
                out.close();
                Log.i("achi_new", "SUCCESS");
            } catch (IOException e) {
                Log.i("achi_new", "FAIL");
            }
        }
    }
}
