/*
 * One page of design search results; next holds the link to the following page as the server gives
 * it.
 */
package com.evvevio.qinnza.model;

import java.util.List;

public class DesignPage {
    private String next;
    private List<Design> results;

    public String getNext() {
        return next;
    }

    public List<Design> getResults() {
        return results;
    }
}
