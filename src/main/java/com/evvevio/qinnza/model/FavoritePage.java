/*
 * One page of the user's favorites, with next as the server's link to the following page.
 */
package com.evvevio.qinnza.model;

import java.util.List;

public class FavoritePage {
    private String next;
    private List<Favorite> results;

    public String getNext() {
        return next;
    }

    public List<Favorite> getResults() {
        return results;
    }
}
