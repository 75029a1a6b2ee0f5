/*
 * Plain EventBus message. MainActivity receives it on the main thread and passes it to its
 * adapter.
 */
package com.valvanor.ccplus.model;

/**
 * An item's counts and praise state after it changed elsewhere, on EventBus.
 */
public class TopicEvent {
    public String id;
    public boolean isPraised;
    public int commentCount;
    public int praisedCount;
}
