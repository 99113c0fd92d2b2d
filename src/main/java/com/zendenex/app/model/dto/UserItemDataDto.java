package com.zendenex.app.model.dto;

/**
 * The user's data for one item.
 */
public class UserItemDataDto {
    /**
     * 0 to 100; null when the item has no saved position.
     */
    private Double PlayedPercentage;
    private boolean IsFavorite;

    public final Double getPlayedPercentage() {
        return this.PlayedPercentage;
    }

    public final boolean getIsFavorite() {
        return this.IsFavorite;
    }
}
