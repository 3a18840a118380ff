/*
 * Plain holder for one XML obj: attributes, contained entries by objId, conditions, and ord.
 */
package ru.brinovia.quest.room;

import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class Obj {
	public HashMap<String, String> attrs = new HashMap<String, String>();
	public HashMap<String, Obj> contains;
	public ArrayList<Condition> conditions;	
	public ImageView imageView;
	public int ord;
}
