/*
 * Row model for an action stored per server, item and user in the offline_action table.
 */
package com.zendenex.app.sync.data.database;

import java.util.Date;

public class OfflineAction {
    public int ActionId;

    public Date Date;

    public String ItemId;

    public String ServerId;

    public Long PositionTicks = null;

    public int Type;

    public String UserId;
}
