package ru.brinovia.quest.room;

import java.util.ArrayList;

/**
 * Holds the action lists for both outcomes and the inventory item it needs.
 */
public class Condition {

    /** First nested array of actions */
    public ArrayList<Action> conditionTrue;

    /** Second nested array of actions */
    public ArrayList<Action> conditionFalse;

    /** Name of inventory object that is active for apply */
    public String inventoryActive;
}
