package com.amazon.device.logmanager;

import com.amazon.identity.auth.device.api.MAPInformationProvider;

/**
 * Provides information required by MAP.
 */
public class LogManagerMapInformationProvider extends MAPInformationProvider {
}
