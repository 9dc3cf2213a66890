/*
 * Builds the rows of an Android ListView from SmartMessage objects and binds them with a
 * SimpleAdapter. Each row is a map stored in listItem, keyed by names that must match the
 * adapter's from-array. addItem and addSameItem only append to that list. The view shows the rows
 * only after refreshListItem is called.
 */
package com.garlario.aqdimm;

import android.content.Context;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HandleListView implements Serializable {
    private static final long serialVersionUID = 1L;
    public List<Map<String, Object>> listItem = null;
    private Context thisContext = null;
    
    public HandleListView(Context context) {
        thisContext = context;
        listItem = new ArrayList<Map<String, Object>>();
    }
    
    /**
     * Joins hour, the colon string resource and minute exactly as they are, with no padding added
     * here.
     */
    public String makeTimmingText(SmartMessage msg) {
        return msg.hour + thisContext.getString(R.string.colon) + msg.minute;
    }
    public void makeText(Map<String, Object> map, SmartMessage msg) {
        map.put("TimmingText", makeTimmingText(msg));
        map.put("titleTextA", msg.progressA);
        map.put("titleTextB", msg.progressB);
        map.put("titleTextC", msg.progressC);
    }
    
    public void addItem(String title, SmartMessage msg) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("itemTitle", title);              
        this.makeText(map, msg);
        map.put("progressA", msg.progressA);
        map.put("progressB", msg.progressB);
        map.put("progressC", msg.progressC);
        map.put("hour", msg.hour);
        map.put("minute", msg.minute);
        map.put("number", msg.number);
        listItem.add(map);
    }
    
    /**
     * Writes i into the caller's msg before each add, so the rows get numbers 1 to count and msg
     * keeps count afterwards; a title of "Zone" with a count of 2 gives "Zone1" and "Zone2", and a
     * count below 1 adds nothing.
     */
    public void addSameItem(String title, SmartMessage msg, int count) {
        for(int i = 1; i <= count; ++i) {
            msg.number = i;
            addItem(title + i, msg);
        }
    }
        
    /**
     * Each call creates a new adapter over the current list. Only the five keys in the from-array
     * are shown; the other stored keys are not bound to views.
     */
    public void refreshListItem(ListView listview) {
        SimpleAdapter listItemAdapter = new SimpleAdapter(thisContext, listItem,
                R.layout.itemdemo,new String[]{"itemTitle", "TimmingText", "titleTextA", "titleTextB", "titleTextC"},
                new int[]{R.id.itemTitle, R.id.itemTimming, R.id.titleTextA, R.id.titleTextB, R.id.titleTextC});        
        listview.setAdapter(listItemAdapter);
     }
}
