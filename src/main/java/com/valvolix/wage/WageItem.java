/*
 * Holds a task-list reply: status, message and a list of per-task Content entries, with every
 * field kept as a string.
 */
package com.valvolix.wage;

import java.util.ArrayList;

@SuppressWarnings({"WeakerAccess", "unused"})
public class WageItem
{
    public String status;
    public String message;
    public ArrayList<Content> content;

    public class Content
    {
        public String name = "";
        public String impressions = "";
        public String installs = "";
        public String videos = "";
        public String isComplete = "";
    }
}
