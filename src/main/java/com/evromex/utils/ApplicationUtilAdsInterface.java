package com.evromex.utils;

/**
 * Advertiser id module of other builds, loaded by name through ClassHandler.
 */
public interface ApplicationUtilAdsInterface
{
    void requestAdvertiserInfoOnNewThread();
}
