package com.evvevio.qinnza.model;

import java.util.List;

public class FavoritePage {
    private String next;
    private List<Favorite> results;

    public String getNext() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }

    public List<Favorite> getResults() {
        return results;
    }

    public void setResults(List<Favorite> results) {
        this.results = results;
    }
}
