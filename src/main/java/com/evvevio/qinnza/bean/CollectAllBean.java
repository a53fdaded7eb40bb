package com.evvevio.qinnza.bean;

import java.util.List;

/**
 * One page of favorites; next is null on the last page.
 */
public class CollectAllBean {

    private int count;
    private String next;
    private String previous;
    private List<CollectBean> results;

    public String getNext() {
        return next;
    }

    public List<CollectBean> getResults() {
        return results;
    }
}
