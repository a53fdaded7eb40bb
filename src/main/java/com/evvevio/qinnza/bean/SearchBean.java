package com.evvevio.qinnza.bean;

import java.util.List;

/**
 * One page of design search results.
 */
public class SearchBean {

    private String next;
    private List<DesignBean> results;

    public List<DesignBean> getResults() {
        return results;
    }
}
