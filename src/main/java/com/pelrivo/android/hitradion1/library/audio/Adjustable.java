package com.pelrivo.android.hitradion1.library.audio;

/**
 * Functions for Objects with volume and balance
 */
public interface Adjustable {
    /**
     * Get the active volume of this adjustable object
     * @return the volume
     */
    int getVolume();

    /**
     * Set the volume for this adjustable object
     * @param volume set this volume for this object
     */
    void setVolume(int volume);

    /**
     * Get the current balance
     * @return the current balance for this object
     */
    int getBalance();

    /**
     * Set the balance for this adjustable object
     * @param balance the new balance for this object
     */
    void setBalance(int balance);
}
