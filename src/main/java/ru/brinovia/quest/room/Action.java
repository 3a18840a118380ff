package ru.brinovia.quest.room;

import java.util.HashMap;

/**
 * One action, described only by string attributes keyed by attribute name.
 */
public class Action {

    /** Attributes of action */
    public HashMap<String, String> attrs;

    /**
     * Instantiates a new action.
     */
    public Action(){

        this.attrs = new HashMap<String, String>();
    }
}
