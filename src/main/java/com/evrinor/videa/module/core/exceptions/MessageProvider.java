package com.evrinor.videa.module.core.exceptions;

/**
 * Provides a custom message string.
 */
public interface MessageProvider {
    
    /**
     * @return the message string
     */
    String getDisplayMessage();
}
