package com.amazon.device.logmanager;

/**
 * This file contains all the actions and extras associated with them.
 */
public class LogManagerActions {
    /*
     * Broadcast action for upload logs intent
     */
    public static final String ACTION_UPLOAD_LOGS = "com.amazon.device.logmanager.UPLOAD_LOGS";
    
    /*
     * Broadcast action for upload logs intent in the metrics namespace
     */
    public static final String ACTION_UPLOAD_LOGS_BROADCAST = "com.amazon.dcp.metrics.UPLOAD_LOGS";

    /*
     * Broadcast action offload logs onto a zip file
     */
    public static final String ACTION_OFFLOAD_LOGS_BROADCAST = "com.amazon.dcp.metrics.OFFLOAD_LOGS";
    
    /*
     * Broadcast action offload logs onto a zip file
     */
    public static final String ACTION_OFFLOAD_LOGS = "com.amazon.device.logmanager.OFFLOAD_LOGS";

    /*
     * Intent action for LogServiceReceiver to start log manager service
     */
    public static final String ACTION_START_LOGSERVICE = "com.amazon.device.logmanager.START_SERVICE";

    /*
     * Intent action for LogServiceReceiver to stop log manager service
     */
    public static final String ACTION_STOP_LOGSERVICE = "com.amazon.device.logmanager.STOP_SERVICE";

    /*
     * Intent action to initiate uploading of log snapshot
     */
    public static final String ACTION_UPLOAD_LOGS_SNAPSHOT = "CREATE_LOG_SNAPSHOT";

    /*
     * Intent action broadcast on upload status
     */
    public static final String ACTION_UPLOAD_STATUS = "com.amazon.device.logmanager.UPLOAD_STATUS";

    /*
     * Intent action broadcast to initiate upload of location logs
     */
    public static final String ACTION_UPLOAD_LOCATION_LOGS = "SHOULD_UPLOAD_LOCATION_LOGS";

    /*
     * Intent action broadcast to initiate upload of logs Anonymously
     */
    public static final String ACTION_UPLOAD_LOGS_ANONYMOUSLY = "UPLOAD_LOGS_ANONYMOUSLY";

    /*
     * Extra key for the list of buffers whose logs are to be uploaded
     */
    public static final String ACTION_UPLOAD_LOGS_BUFFERS_KEY = "BUFFERS_KEY";
    
    /*
     * Extra key for the upload request source
     */
    public static final String ACTION_UPLOAD_LOGS_SOURCE_KEY = "SOURCE_KEY";

    /*
     * Extra key for the upload reason
     */
    public static final String ACTION_UPLOAD_LOGS_UPLOAD_REASON_KEY = "UPLOAD_REASON_KEY";

    /*
     * Extra key for the mobile data flag
     */
    public static final String ACTION_UPLOAD_LOGS_MOBILE_ALLOWED_KEY = "MOBILE_ALLOWED_KEY";
    
    /*
     * Intent action for easter egg from unified search
     */
    public static final String ACTION_UNIFIED_SEARCH_EASTER_EGG = "com.amazon.kindle.unifiedSearch.EasterEgg";

}
