/*
 * Declares the single startup hook that gets the Main activity; FirebaseMessagingManager uses it
 * to begin token registration.
 */
package com.evromex.utils;

import com.evromex.badlandbrawl.Main;

public interface FirebaseMessagingManagerInterface
{
    void onCreate(Main main);
}
