package com.amazon.device.utils;

import android.content.Context;

import com.amazon.dcp.settings.SettingString;
import com.amazon.dp.logger.DPLogger;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Utility for querying device-specific information. Unlike the {@link
 * AmazonDeviceUtil} this utility is blocking and will not return until the requested value is found or the timeout is
 * reached.
 */
public class BlockingAmazonDeviceUtil extends AmazonDeviceUtil {

    
    private static final String TAG = "BlockingAmazonDeviceUtil";
    private static final DPLogger log = new DPLogger(TAG);

    /** The timeout for the instance. */
    private final long mTimeoutMs;

    /**
     * Constructs a new DeviceUtil with the specified parameters.
     * @param context The Android context of the application to use.
     * @param timeoutMs The time out used from acquiring values. Note: a value a zero indicates getters will return null
     *        if there is no value available instead of blocking.
     */
    public BlockingAmazonDeviceUtil(Context context, long timeoutMs) {
        super(context);
        if (timeoutMs < 0) {
            throw new IllegalArgumentException("Timeout must not be less than zero.");
        }
        mTimeoutMs = timeoutMs;
    }

    /*
     * Device Type
     */
    /**
     * Fetch the device type. This method will block, until the device type is
     * retrieved or a time out occurs. If a time out occurs, this method returns null.
     *
     * @return The device type or null if not available.
     */
    @Override
    public String fetchDeviceType() {
        if (mCachedDeviceType == null) {
            final Future<String> result = fetchDeviceTypeAsync();
            try {
                result.get(mTimeoutMs, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                log.warn("fetchDeviceType", "Interrupted during fetchDeviceType.", e);              
            } 
        }
        return super.fetchDeviceType();
    }

    /**
     * Fetch the country of residence. This method will block, until the country
     * of residence is retrieved or a time out occurs. If a time out occurs, this method returns
     * null.
     *
     * @return The customer's country of residence or null if not available.
     */
    @Override
    public String fetchCountryOfResidence() {
        if (mCountryOfResidence == null) {
            final Future<String> result = fetchCountryOfResidenceAsync();
            try {
                result.get(mTimeoutMs, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                log.warn("fetchCountryOfResidence", "Interrupted during fetchCountryOfResidence.", e);             
            } 
        }

        return super.fetchCountryOfResidence();
    }

    /**
     * Fetches the user's preferred marketplace. This method will block, until
     * the user's preferred marketplace is retrieved or a time out occurs. If a time out occurs, this
     * method returns null.
     *
     * @return The user's preferred marketplace or null if not available.
     */
    @Override
    public String fetchPreferredMarketplace() {
        if (mPreferredMarketplace == null) {
            final Future<String> result = fetchPreferredMarketplaceAsync();
            try {
                result.get(mTimeoutMs, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                log.warn("fetchPreferredMarketplace",
                        "Interrupted during fetchPreferredMarketplace.", e);
            }
        }

        return super.fetchPreferredMarketplace();
    }

    /**
     * Fetch the device mode. This method will block, until the device mode is
     * retrieved or a timeout occurs. If a timeout occurs, this method returns null.
     * 
     * @return The device mode name, or null in normal mode or if not available.
     */
    @Override
    public String fetchDeviceMode() {
        if (mDeviceMode == null) {
            final Future<DeviceMode> result = fetchDeviceModeAsync();
            try {
                result.get(mTimeoutMs, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                log.warn("fetchDeviceMode", "Interrupted during fetchDeviceMode.",e);   
            }
        }
        return super.fetchDeviceMode();
    }

    /**
     * Fetch the rsm group name. This method will block, until the setting is
     * retrieved or a time out occurs. If a time out occurs, this method returns null.
     * 
     * @return The default rsm group name or null
     */
    @Override
    public String fetchRsmGroupName() {
        if (mRsmGroupName == null) {
            final Future<SettingString> result = fetchDefaultRsmGroupNameAsync();
            try {
                result.get(mTimeoutMs, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                log.warn("fetchRsmGroupName",
                        "Interrupted during fetchRsmGroupName.", e);                
            }
        }

        return super.fetchRsmGroupName();
    }

    @Override
    protected void primeCachedItems() {
        // Do nothing.
    }
}
