/*
 * Builds a single in-memory report of package versions, one line per package: a synthetic "OS"
 * entry taken from the build's incremental version, followed by every installed package that
 * passes the trust check. A package passes when it has the same signature as the current package,
 * or the same signature as the system UID, or both; callers can ask for either test alone through
 * TrustLevel. The mLogFileAvailable flag makes getNextLogFile return a report only on its first
 * call for each instance and null afterwards.
 */
package com.amazon.device.logmanager;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.amazon.dp.logger.DPLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * LogSource implementation to provide system application version information
 * 
 */
public class PackageInfoLogSource implements LogSource {

    DPLogger log = new DPLogger ("PackageInfoLogSource");
    private final PackageManager mPackageManager;
    private final String mCurrentPackageName;
    /**
     * Cleared on the first getNextLogFile call, before the report is built, so later calls return
     * null even if building the report throws.
     */
    private boolean mLogFileAvailable = true;

    /**
     * Only the PackageManager is checked for null; currentPackageName is stored as given and used
     * as the first package in the signature comparisons.
     */
    PackageInfoLogSource(PackageManager packageManager, String currentPackageName) {

        if (packageManager == null) {
            throw new IllegalArgumentException("PackageManager is null");
        }

        this.mCurrentPackageName = currentPackageName;
        this.mPackageManager = packageManager;

    }

    @Override
    public synchronized LogFile getNextLogFile () {

        LogFile retval = null;

        // Checking and clearing the flag inside this synchronized method lets only one caller get
        // the report.
        if (!mLogFileAvailable) {
            return retval;
        }else {
            mLogFileAvailable = false;
        }

        List<PackageInfo> packageInfos = new ArrayList<PackageInfo> ();

        PackageInfo osPkgInfo = getOSPackage();
        packageInfos.add(osPkgInfo);

        List<PackageInfo> appsPkgInfos = getInstalledPackages();
        packageInfos.addAll(appsPkgInfos);

        // The whole report is buffered in memory and handed out as a byte stream, so no file is
        // written.
        ByteArrayOutputStream bs = new ByteArrayOutputStream ();
        PrintWriter pw = new PrintWriter (bs);

        for (PackageInfo packageInfo : packageInfos) {

            String versionName = packageInfo.versionName;
            String packageName = packageInfo.packageName;

            if (versionName == null) {
                versionName = "";
            }
            if (packageName == null) {
                packageName = "";
            }

            // Colons in the version are replaced so that ':' in each line appears only after the
            // field labels, for example "1.2:beta" becomes "1.2_beta".
            versionName = versionName.replace(':', '_');

            pw.println(String.format("PackageName:%s, VersionName:%s, VersionCode:%d", packageName, versionName,
                    packageInfo.versionCode));
        }

        pw.flush();
        // Stamped with the time the report was built, not with any package's install or update
        // time.
        retval = new LogFile (LogType.PACKAGE_INFO, new ByteArrayInputStream (bs.toByteArray()),
                System.currentTimeMillis());

        return retval;
    }

    /**
     * Uses Build.VERSION.INCREMENTAL as the name and -1 as the code; if INCREMENTAL is null or
     * empty, the OSVersionInfo constructor throws IllegalArgumentException, which propagates out
     * of getNextLogFile.
     */
    protected OSVersionInfo getOSVersionInfo() {

        final String secondsString = Build.VERSION.INCREMENTAL;
        final int buildNumberInt = -1;

        OSVersionInfo versionInfo = new OSVersionInfo (secondsString, buildNumberInt);
        return versionInfo;

    }

    protected PackageInfo getOSPackage() {
        OSVersionInfo versionInfo = getOSVersionInfo();
        PackageInfo osPackageInfo = new PackageInfo ();
        osPackageInfo.packageName = "OS";
        osPackageInfo.versionName = versionInfo.getOSVersionName();
        osPackageInfo.versionCode = versionInfo.getOsVersionCode();
        return osPackageInfo;
    }

    /**
     * Enumeration to allow us to 'generalize' get...Packages() approaches.
     */
    public static enum TrustLevel {
        Signature, System
    }

    /**
     * Applies both trust levels, so a package is kept if either signature test passes.
     */
    public List<PackageInfo> getInstalledPackages() {
        return getInstalledPackages(TrustLevel.Signature, TrustLevel.System);
    }

    public List<PackageInfo> getInstalledPackages(TrustLevel... levels) {

        // Lists every installed package with its signature data, then keeps only those that
        // isTrustedPackage accepts for the given levels.
        List<PackageInfo> packageInfoList = mPackageManager.getInstalledPackages(PackageManager.GET_SIGNATURES);

        List<PackageInfo> retval = new ArrayList<PackageInfo> ();
        for (PackageInfo info : packageInfoList) {
            if (isTrustedPackage(info.packageName, levels)) {
                retval.add(info);
            }
        }
        return retval;
    }

    /**
     * Used to indicate which signatures are trusted
     */
    public boolean isTrustedPackage(String packageName) {
        return isTrustedPackage(packageName, TrustLevel.Signature, TrustLevel.System);
    }

    public boolean isTrustedPackage(String packageName, TrustLevel... levels) {
        // Duplicate levels collapse in the set; with no levels both tests are skipped and every
        // package is rejected.
        Set<TrustLevel> set = new HashSet<TrustLevel> (Arrays.asList(levels));

        return (set.contains(TrustLevel.Signature) && isAmazonSignedPackage(packageName))
                || (set.contains(TrustLevel.System) && isSystemPackage(packageName));
    }

    /**
     * Determine whether a package is signed with an Amazon key.
     */
    private boolean isAmazonSignedPackage(String packageName) {
        // Compares the signing certificates of the current package and the given package by name;
        // only SIGNATURE_MATCH counts, so unsigned or unknown packages fail.
        return (mPackageManager.checkSignatures(mCurrentPackageName, packageName) == PackageManager.SIGNATURE_MATCH);
    }

    /**
     * Determine whether a package is included in the AOSP build
     */
    private boolean isSystemPackage(String packageName) {

        boolean retval;

        try {

            int systemUid = getUidForSystem();
            int packageUid = getUidForPackage(packageName);
            // Compares by UID, so the package's signature is checked against the one held by the
            // system UID.
            retval = (mPackageManager.checkSignatures(systemUid, packageUid) == PackageManager.SIGNATURE_MATCH);

        } catch (PackageManager.NameNotFoundException e) {

            // Reached when the package cannot be resolved, for example if it was removed after
            // being listed; such a package is treated as not trusted.
            log.error ("isSystemPackage","Name not found for package", packageName, e);
            retval = false;
        }

        return retval;
    }

    /**
     * Returns the UID for the android system
     * 
     * @throws PackageManager.NameNotFoundException
     */
    private int getUidForSystem() throws PackageManager.NameNotFoundException {

        return android.os.Process.SYSTEM_UID;

    }

    /**
     * Returns the UID for the specified package.
     * 
     * @throws PackageManager.NameNotFoundException
     */
    private int getUidForPackage(String packageName) throws PackageManager.NameNotFoundException {

        // getApplicationInfo throws NameNotFoundException for an unknown package, and a null
        // result is turned into the same exception so that callers handle a single failure path.
        ApplicationInfo info = mPackageManager.getApplicationInfo(packageName, 0);
        if (info == null) {
            throw new PackageManager.NameNotFoundException();
        } else {
            return info.uid;
        }
    }

    @Override
    public LogType getLogType () {
        return LogType.PACKAGE_INFO;
    }

    @Override
    public String overrideUploadReason() {
        // Returning null leaves the upload reason unchanged for this source.
        return null;
    }

    /**
     * Pairs a version name, which must be non-null and non-empty, with a numeric version code so
     * the OS can be reported in the same shape as a PackageInfo.
     */
    public static class OSVersionInfo {

        private final String mOSVersionName;
        private final int mOsVersionCode;

        public OSVersionInfo(String osVersionName, int osVersionCode) {

            if (((osVersionName == null) || (osVersionName.equals("")))) {
                throw new IllegalArgumentException ("Invalid buildName:" + osVersionName);
            }

            this.mOSVersionName = osVersionName;
            this.mOsVersionCode = osVersionCode;

        }

        public String getOSVersionName () {
            return this.mOSVersionName;
        }

        public int getOsVersionCode () {
            return this.mOsVersionCode;
        }

    }

}
