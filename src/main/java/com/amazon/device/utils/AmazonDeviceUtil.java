package com.amazon.device.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;

import com.amazon.dcp.settings.SettingString;
import com.amazon.dp.logger.DPLogger;
import com.amazon.identity.auth.device.api.CustomerAttributeStore;
import com.amazon.identity.auth.device.api.DeviceDataStore;
import com.amazon.identity.auth.device.api.DeviceDataStoreException;
import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.identity.auth.device.api.MAPCallbackErrorException;
import com.amazon.identity.auth.device.api.MAPFuture;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Default utility for querying device-specific information.
 */
public class AmazonDeviceUtil extends ContentObserver implements DeviceUtil {

    private static final String TAG = "DeviceUtil";

	/** Build types for which the real device serial number is used. */
    private static final String ENG = "eng";
    private static final String USERDEBUG = "userdebug";

    private static final String SHARED_PREF_FILENAME = "com.amazon.device.utils";

    // constants to create Anonymous customer Id
    private static final String DEFAULT_ANONYMOUS_ID_NAME = "anonymousUUID";
    private static final String BAD_ANONYMOUS_ID = "n9xNCbSQGAhA6xbZa3hVDFsUfFw=";
    private static final String ANONYMOUS_ID_SALT = "Anonymous_Id_Salt$1.";

    private static final String DEMO_MODE_FLAG_URI = "retail_demo_mode";

    // Timeout retrieving customer attributes.
    private static final int DEVICE_TYPE_FETCH_TIMEOUT_MS = 15000;

    /** The setting key for the RSM group name of the device. **/
    private static final String DEVICE_RSM_GROUP_NAME_KEY = "DeviceGroupName";

    private static final String DEFAULT_CLICKSTREAM_CUSTOMER_ID = "clickstreamCustomerID";

    private static final String DEFAULT_CLICKSTREAM_SESSION_ID = "clickstreamSessionID";

    // Default value for the RSM group name setting.
    private static final String DEFAULT_RSM_GROUP_NAME = null;

    private static final DPLogger log = new DPLogger();

    private final ThreadPoolExecutor mFetchDeviceTypeThreadPool;
    private final ThreadPoolExecutor mFetchDeviceCORThreadPool;
    private final ThreadPoolExecutor mFetchDevicePFMThreadPool;
    private final ThreadPoolExecutor mFetchSessionIDThreadPool;
    private final ThreadPoolExecutor mFetchCustomerIDThreadPool;
    private final ThreadPoolExecutor mFetchRsmGroupThreadPool;
    private final ThreadPoolExecutor mFetchDeviceModeThreadPool;


    // Different caches for speeding up DeviceUtil lookups
    // Our device type will probably persist throughout this process's lifetime, so it's OK to
    // cache this.
    protected volatile String mCachedDeviceType = null;
    // Anonymous serial number, generated once and persisted.
    protected String mCachedAnonymousDeviceSerialNumber = null;
    // The customer's country of residence.
    protected volatile String mCountryOfResidence = null;
    // The customer's preferred marketplace.
    protected volatile String mPreferredMarketplace = null;
    // Clickstream session ID
    protected volatile String mSessionID = null;
    // Clickstream customer ID
    protected volatile String mCustomerID = null;
    // User agent
    protected String mUserAgent = null;
    // Remote IP address
    protected String mRemoteIP = null;
    // The device mode: normal or demo.
    protected volatile DeviceMode mDeviceMode = null;
    // The RSM group name setting.
    protected volatile SettingString mRsmGroupName;

    /** The application context for this instance. */
    private final Context mContext;
    /** The android SharedPerferences for this instance. */
    private final SharedPreferences mSharedPrefs;
    private final MAPAccountManager mMAPAccountManager;

    /**
     * Constructs a new DeviceUtil with the specified parameters.
     * @param context the context to use.
     */
    public AmazonDeviceUtil(Context context) {
        super(null);
        
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        
        mContext = context;
        mMAPAccountManager = new MAPAccountManager(mContext);
        final ContentResolver cr = mContext.getContentResolver();
        cr.registerContentObserver(Settings.Secure.getUriFor(DEMO_MODE_FLAG_URI), false, this);
        mSharedPrefs = mContext.getSharedPreferences(SHARED_PREF_FILENAME, Context.MODE_PRIVATE);

        ThreadFactory backgroundThreadFactory = new BackgroundThreadFactory();

        /*
         * We only need 1 task in each queue.
         */
        mFetchDeviceTypeThreadPool = new ThreadPoolExecutor(1, 1, 1000, TimeUnit.MILLISECONDS,
                                                            new LinkedBlockingQueue<Runnable>(1),
                                                            backgroundThreadFactory);
        mFetchDeviceCORThreadPool = new ThreadPoolExecutor(1, 1, 1000, TimeUnit.MILLISECONDS,
                                                           new LinkedBlockingQueue<Runnable>(1),
                                                           backgroundThreadFactory);
        mFetchDevicePFMThreadPool = new ThreadPoolExecutor(1, 1, 1000, TimeUnit.MILLISECONDS,
                                                           new LinkedBlockingQueue<Runnable>(1),
                                                           backgroundThreadFactory);
        mFetchSessionIDThreadPool = new ThreadPoolExecutor(1, 1, 1000, TimeUnit.MILLISECONDS,
                                                           new LinkedBlockingQueue<Runnable>(1),
                                                           backgroundThreadFactory);
        mFetchCustomerIDThreadPool = new ThreadPoolExecutor(1, 1, 1000, TimeUnit.MILLISECONDS,
                                                           new LinkedBlockingQueue<Runnable>(1),
                                                           backgroundThreadFactory);
        mFetchRsmGroupThreadPool = new ThreadPoolExecutor(1, 1, 1000, TimeUnit.MILLISECONDS,
                                                               new LinkedBlockingQueue<Runnable>(1),
                                                               backgroundThreadFactory);
        mFetchDeviceModeThreadPool = new ThreadPoolExecutor(1, 1, 1000, TimeUnit.MILLISECONDS,
                                                          new LinkedBlockingQueue<Runnable>(1),
                                                          backgroundThreadFactory);
        primeCachedItems();
    }

    /*
     * Device Type
     */
    /**
     * Fetch the device type from the device data store. For efficiency, only if there is data right now
     * will it send back a result. If the device type is not ready yet,
     * this method returns null and triggers a fetch.
     *
     * @return The device type or null if not yet available.
     */
    @Override
    public String fetchDeviceType() {
        if (mCachedDeviceType == null) {
            fetchDeviceTypeAsync();
        }

        return mCachedDeviceType;
    }

    /**
     * Fetches the serial number of the device from {@link Build#SERIAL}.
     *
     * @return The device serial number.
     */
    @Override
    public String fetchDeviceSerialNumber() {
        return Build.SERIAL;
    }

    /**
     * Fetches the real serial number or an anonymous one. On eng and userdebug builds and in demo
     * mode the real serial number is returned; otherwise an anonymous value is returned.
     *
     * @return The device serial number or an anonymous value.
     */
    @Override
    public String fetchDeviceSerialNumberOrAnonymous() {
        if (useRealDeviceSerialNumber()) {
            return fetchDeviceSerialNumber();
        } else {
            if (mCachedAnonymousDeviceSerialNumber == null) {
                initalizeAnonymousDeviceSerialNumber();
            }
            return mCachedAnonymousDeviceSerialNumber;
        }
    }

    /**
     * Fetch the country of residence. For efficiency, only if there is data
     * right now will it send back a result. If the user has not logged in yet, this method will
     * return null.
     *
     * @return The customer's country of residence or null if not available.
     */
    @Override
    public String fetchCountryOfResidence() {
        if (mCountryOfResidence == null) {
            fetchCountryOfResidenceAsync();
        }

        return mCountryOfResidence;
    }

    /**
     * Fetches the user's preferred marketplace. For efficiency, only if there
     * is data right now will it send back a result. If the user has not logged in yet, this method
     * will return null.
     *
     * @return The user's preferred marketplace or null if not available.
     */
    @Override
    public String fetchPreferredMarketplace() {
        if (mPreferredMarketplace == null) {
            fetchPreferredMarketplaceAsync();
        }

        return mPreferredMarketplace;
    }

    /**
     * Returns the language of the system via the Locale object.
     *
     * @return The system language or null if not available.
     */
    @Override
    public String fetchDeviceLanguage() {
        final String language = Locale.getDefault().getLanguage();
        return (language == null) || (language.trim().length() == 0) ? null : language;
    }

    /**
     * Fetches the device mode. Returns null in normal mode or while the mode is still being fetched,
     * otherwise the name of the mode.
     * 
     * @return The device mode name or null.
     */
    @Override
    public String fetchDeviceMode() {
        if (mDeviceMode == null) {
            fetchDeviceModeAsync();
        } else {
            if (!DeviceMode.NORMAL.equals(mDeviceMode)) {
                return mDeviceMode.getName();
            }
        }
        return null;

    }

    /**
     * Get the sessionID for the device if one has been generated else generates a new one and returns it.
     * @return the sessionID for the device
     */
    @Override
    public String fetchSessionID() {
        if (mSessionID == null) {
            createSessionID();
        }
        return mSessionID;
    }

    /**
     * Get the customerID for the device if one was generated else generate a new one and return it.
     * @return the customerID for the device
     */
    @Override
    public String fetchCustomerID() {
        if (mCustomerID == null) {
            createCustomerID();
        }
        return mCustomerID;
    }

    /**
     * Get the userAgent for the device if one was generated else generate a new one and return it.
     * @return the userAgent for the device
     */
    @Override
    public String fetchUserAgent() {
        if (mUserAgent == null) {
            createUserAgent();
        }
        return mUserAgent;
    }

    /**
     * Get the remote IP if one is know or create a new one.
     * @return the remote IP
     */
    @Override
    public String fetchRemoteIP() {
        if (mRemoteIP == null) {
            createRemoteIp();
        }
        return mRemoteIP;
    }

    /**
     * Get the RSM group name if one is know or trigger a fetch of the RSM group name.
     * @return mRsmGroupName
     */
    @Override
    public String fetchRsmGroupName() {
        if (mRsmGroupName == null) {
            fetchDefaultRsmGroupNameAsync();
            return null;
        }
        return mRsmGroupName.getValue();
    }

    /**
     * Get the static credential. This implementation has none and returns an empty string.
     * @return the static credential
     */
    @Override
    public String fetchStaticCredential() {
        return "";
    }

    /**
     * Check if the device serial number is anonymous or not.
     * @return true if the device serial number is anonymous and false otherwise
     */
    @Override
    public boolean isDeviceSerialNumberAnonymous() {
        return !useRealDeviceSerialNumber();
    }

    /**
     * Create and store the remote IP.
     */
    private void createRemoteIp() {
        mRemoteIP = "10.0.0.1";

    }

    /**
     * Create and store the user agent. The User-Agent will be of the form <AppName>:::<AppVersion>:::<Device
     * Type>:::<OS Incremental Version>
     */
    private void createUserAgent() {
        String appName = "";
        String appVersion = "";

        if (mCachedDeviceType != null) {
            mUserAgent = String.format("%s:::%s:::%s:::%s", appName, appVersion, mCachedDeviceType,
                                       Build.VERSION.INCREMENTAL);
        }
    }

    /**
     * Create and stores the customerID. If no customerID exists, one will be created and persisted.
     */
    private synchronized void createCustomerID() {
        if (mCustomerID == null) {
            try {
                mFetchCustomerIDThreadPool.execute(new Runnable() {

                    @Override
                    public void run() {
                        String customerID = mSharedPrefs.getString(DEFAULT_CLICKSTREAM_CUSTOMER_ID, null);
                        if (customerID == null) {
                            SecureRandom rand = new SecureRandom();

                            customerID = getRandomDigits(9, rand);

                            final SharedPreferences.Editor editor = mSharedPrefs.edit();
                            editor.putString(DEFAULT_CLICKSTREAM_CUSTOMER_ID, customerID);
                            editor.commit();

                            log.debug(TAG, "Generated a new CustomerId", "CustomerID", customerID);
                        }
                        mCustomerID = customerID;
                    }

                });
            } catch (RejectedExecutionException ree) {
                // This is probably expected.
                log.debug(TAG, "Create customer ID rejected new task. This is probably expected.", ree);
            }
        }
    }

    /**
     * Create and persist a sessionID.
     */
    private synchronized void createSessionID() {
        if (mSessionID == null) {
            try {
                mFetchSessionIDThreadPool.execute(new Runnable() {

                    @Override
                    public void run() {
                        String sessionID = mSharedPrefs.getString(DEFAULT_CLICKSTREAM_SESSION_ID, null);
                        if (sessionID == null) {
                            SecureRandom rand = new SecureRandom();
                            sessionID = String.format("%s-%s-%s", getRandomDigits(3, rand), getRandomDigits(7, rand),
                                                      getRandomDigits(7, rand));

                            final SharedPreferences.Editor editor = mSharedPrefs.edit();
                            editor.putString(DEFAULT_CLICKSTREAM_SESSION_ID, sessionID);
                            editor.commit();
                            log.debug(TAG, "Generated a new SessionID", "Sessionid", sessionID);
                        }
                        mSessionID = sessionID;
                    }

                });
            } catch (RejectedExecutionException ree) {
                // This is probably expected.
                log.debug(TAG, "Create session ID rejected new task. This is probably expected.", ree);
            }
        }
    }

    /**
     * Get the random digit sequence of the specified length for the given random number generator.
     * @param length of the random digit sequence to be returned
     * @param rand random number generator
     * @return random digit sequence of the specified length
     */
    private String getRandomDigits(int length, SecureRandom rand) {
        final StringBuilder formatBuilder = new StringBuilder("%0");
        final String lengthString = String.format("%dd", length);
        formatBuilder.append(lengthString);

        final int startGeneratorIndex = (int) Math.pow(10, length) - 1;
        return String.format(formatBuilder.toString(), rand.nextInt(startGeneratorIndex));
    }

    /**
     * True this method should return the real serial number, false it should return an anonymous version.
     */
    protected boolean useRealDeviceSerialNumber() {
        return Build.TYPE.equals(ENG) || Build.TYPE.equals(USERDEBUG) || DeviceMode.DEMO.equals(mDeviceMode);
    }

    /**
     * Fetch the country of residence asynchronously.
     *
     * @return A future that can be used to wait for completion or null if the task was rejected.
     */
    protected Future<String> fetchCountryOfResidenceAsync() {
        try {
            return mFetchDeviceCORThreadPool.submit(new Callable<String>() {

                @Override
                public String call() throws Exception {
                    mCountryOfResidence = getCustomerAttribute("COR");
                    return mCountryOfResidence;
                }

            });
        } catch (RejectedExecutionException ree) {
            // This is probably expected.
            log.debug(TAG, "Fetch Country of Residence rejected new task. This is probably expected.", ree);
        }
        return null;
    }

    /**
     * Fetch the preferred marketplace asynchronously.
     *
     * @return A future that can be used to wait for completion or null if the task was rejected.
     */
    protected Future<String> fetchPreferredMarketplaceAsync() {
        try {
            return mFetchDevicePFMThreadPool.submit(new Callable<String>() {

                @Override
                public String call() throws Exception {
                    mPreferredMarketplace = getCustomerAttribute("PFM");
                    return mPreferredMarketplace;
                }

            });
        } catch (RejectedExecutionException ree) {
            // This is probably expected.
            log.debug(TAG, "Fetch preferred marketplace rejected new task. This is probably expected.", ree);
        }
        return null;
    }

    /**
     * Create the RSM group name setting asynchronously.
     *
     * @return A future that can be used to wait for completion or null if the task was rejected.
     */
    protected Future<SettingString> fetchDefaultRsmGroupNameAsync() {
        try {
            return mFetchRsmGroupThreadPool.submit(new Callable<SettingString>() {

                @Override
                public SettingString call() throws Exception {
                    mRsmGroupName = new SettingString(DEVICE_RSM_GROUP_NAME_KEY, DEFAULT_RSM_GROUP_NAME);
                    return mRsmGroupName;
                }
            });
        } catch (RejectedExecutionException ex) {
            // This is probably expected.
            log.debug(TAG, "Set default Rsm group rejected new task. This is probably expected.",
                      ex);
        }
        return null;
    }

    /**
     * Fetch the device type from the device data store asynchronously.
     *
     * @return A future that can be used to wait for completion or null if the task was rejected.
     */
    protected Future<String> fetchDeviceTypeAsync() {
        
        try {
        	return mFetchDeviceTypeThreadPool.submit(new Callable<String>() {

                @Override
                public String call() throws Exception {
                    String result = null;
                    try {
                    	log.debug(TAG, "Calling to fetch DeviceType", "DeviceType",
                                mCachedDeviceType);
                        mCachedDeviceType = DeviceDataStore.getInstance(mContext).getValue(
                                "DeviceType");
                        log.debug(TAG, "FetchedDeviceType", "DeviceType",
                                mCachedDeviceType);
                        result = mCachedDeviceType;
                    } catch (DeviceDataStoreException e) {
                        log.error(TAG, "Unable to retrieve the deviceType",
                                e);
                    }
                    return result;
                }

            });
        } catch (RejectedExecutionException ree) {
            // This is probably expected.
            log.debug(TAG, "Fetch device type rejected new task. This is probably expected.", ree);
        }
        return null;
    }

    /**
     * Read the device mode from the retail demo mode secure setting asynchronously.
     * 
     * @return A future that can be used to wait for completion or null if the task was rejected.
     */
    protected Future<DeviceMode> fetchDeviceModeAsync() {
        try {
            return mFetchDeviceModeThreadPool.submit(new Callable<DeviceMode>() {

                @Override
                public DeviceMode call() throws Exception {
                    final int rmsMode = Settings.Secure.getInt(mContext.getContentResolver(), DEMO_MODE_FLAG_URI, 0);
                    final boolean demoOrSetup = (rmsMode == 1);
                    log.debug("syncDeviceMode", "Demo flag value:",
                                               demoOrSetup);

                    mDeviceMode = demoOrSetup ? DeviceMode.DEMO : DeviceMode.NORMAL;
                    return mDeviceMode;
                }
            });
        } catch (RejectedExecutionException ex) {
            // This is probably expected.
            log.debug(TAG, "Fetch device mode rejected new task. This is probably expected.",
                      ex);
        }
        return null;
    }

    @Override
    public void onChange(boolean selfChange) {
        fetchDeviceModeAsync();
    }

    /**
     * Loads the persisted anonymous serial number or derives a new one from a salted SHA-1 of the
     * Android ID, falling back to a random UUID, and persists it.
     */
    private synchronized void initalizeAnonymousDeviceSerialNumber() {
        SharedPreferences sp = mContext.getSharedPreferences(SHARED_PREF_FILENAME, Context.MODE_PRIVATE);
        String uuid = sp.getString(DEFAULT_ANONYMOUS_ID_NAME, null);
        if ((uuid == null) || uuid.startsWith(BAD_ANONYMOUS_ID)) {
        	log.verbose(TAG, "No existing anonymous DSN found, generating a new UUID");

            try {
            	
            	String id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (id != null && id.length() > 0) {
                    MessageDigest digest = MessageDigest.getInstance("SHA-1");
                    digest.update((ANONYMOUS_ID_SALT + id).getBytes("UTF-8"));
                    uuid = Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
                }

            } catch (Exception e) {
            	log.error(TAG, "Failed to generate an anonymous ID. Falling back to UUID.");
            } finally {
                if (uuid == null) {
                    uuid = UUID.randomUUID().toString();
                }
            }

            SharedPreferences.Editor editor = sp.edit();
            editor.putString(DEFAULT_ANONYMOUS_ID_NAME, uuid);
            editor.commit();
        }
        mCachedAnonymousDeviceSerialNumber = uuid;        
    }

    /**
     * Call into the customer attribute store to get a specific attribute of the primary account.
     *
     * @param attribute The attribute to query
     *
     * @return The attribute that was found. This can return null, so the caller should check.
     */
    protected String getCustomerAttribute(String attribute) {
        final String amazonAccount = mMAPAccountManager.getPrimaryAccount();
        if (amazonAccount == null) {
        	log.debug(TAG, "Primary account is null. Returning null customer attribute.");
            return null;
        }

        final CustomerAttributeStore customerAttStore = CustomerAttributeStore.getInstance(mContext);
        if (customerAttStore == null) {
            log.debug(TAG, "CustomerAttributeStore is null. Returning null customer attribute.");
            return null;
        }

        try {
            final MAPFuture<Bundle> attFuture = customerAttStore.getAttribute(amazonAccount, attribute, null);
            final Bundle attBundle = attFuture.get(DEVICE_TYPE_FETCH_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            return CustomerAttributeStore.getValueOrAttributeDefault(attBundle);
        } catch (MAPCallbackErrorException e) {
            switch (e.getErrorBundle().getInt("error_code_key", -1)) {
                case 1:
                    log.error(TAG, "encountered error on customer attribute lookup",
                            "attribute", attribute, "error code", "ERROR_CODE_GENERIC_INTERNAL_ERROR");
                    break;
                case 2:
                    log.info(TAG, "encountered error on customer attribute lookup",
                            "attribute", attribute, "error code", "ERROR_CODE_KEY_NOT_FOUND");
                    break;
                case 4:
                    log.info(TAG, "encountered error on customer attribute lookup",
                            "attribute", attribute, "error code", "ERROR_CODE_UNABLE_TO_GET_ATTRIBUTE_ERROR");
                    break;
                default:
                    log.error(TAG, "Unknown error code found, while looking up attribute",
                            "attribute", attribute);
                    break;
            }
        } catch (Exception e) {
            log.error(TAG, "Unknown Exception thrown while looking up for attribute", "attribute",
                    attribute, "exception", e);
        }

        return null;
    }

    /**
     * Start fetching all of the critical cache items in this class.
     */
    protected void primeCachedItems() {

        /**
         * Prime the mCachedDeviceType
         */
        fetchDeviceTypeAsync();

        /**
         * Prime the COR
         */
        fetchCountryOfResidenceAsync();

        /**
         * Prime the PFM
         */
        fetchPreferredMarketplaceAsync();

        /**
         * Prime the rsm group name value.
         */
        fetchDefaultRsmGroupNameAsync();

        /**
         * Prime the device mode value.
         */
        fetchDeviceModeAsync();
    }

    /**
     * Unregister the observer and terminate the fetch thread pools.
     */
    public void shutdown() {
        final ContentResolver cr = mContext.getContentResolver();
        cr.unregisterContentObserver(this);
        try {
            if (mFetchDeviceTypeThreadPool != null) {
                mFetchDeviceTypeThreadPool.shutdownNow();
            }
            if (mFetchDeviceCORThreadPool != null) {
                mFetchDeviceCORThreadPool.shutdownNow();
            }
            if (mFetchDevicePFMThreadPool != null) {
                mFetchDevicePFMThreadPool.shutdownNow();
            }
            if (mFetchRsmGroupThreadPool != null) {
                mFetchRsmGroupThreadPool.shutdownNow();
            }            
            if (mFetchSessionIDThreadPool != null) {
                mFetchSessionIDThreadPool.shutdownNow();
            }
            if (mFetchCustomerIDThreadPool != null) {
                mFetchCustomerIDThreadPool.shutdownNow();
            }
            if (mFetchDeviceModeThreadPool != null) {
                mFetchDeviceModeThreadPool.shutdownNow();
            }
        } catch (Exception e) {
            log.error("shutdown", "Failed to shutdown device util.", e);            
        }
    }

}
