/*
 * Stores one prefix rule as an entity with a Long id: an original prefix, a prefix to add and a
 * count of characters to remove. The class only holds these values; nothing here applies them to a
 * number. Its id accessors override those of ProvisionalEntity.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v2;

import com.oblezo.ws.hostlynx.ProvisionalEntity;

public class PrefixManipulator extends ProvisionalEntity {
    private Long id;

    private String originalPrefix;

    private String addedPrefix;

    private int numberOfCharsToRemove;


    @Override
    public Long getId() {
        return id;
    }


    @Override
    public void setId(Long id) {
        this.id = id;
    }


    public String getOriginalPrefix() {
        return originalPrefix;
    }


    public void setOriginalPrefix(String originalPrefix) {
        this.originalPrefix = originalPrefix;
    }


    public String getAddedPrefix() {
        return addedPrefix;
    }


    public void setAddedPrefix(String addedPrefix) {
        this.addedPrefix = addedPrefix;
    }


    public int getNumberOfCharsToRemove() {
        return numberOfCharsToRemove;
    }


    public void setNumberOfCharsToRemove(int numberOfCharsToRemove) {
        this.numberOfCharsToRemove = numberOfCharsToRemove;
    }
}
