/*
 * Hands out communication managers and helpers built on them, preferring an Android system service
 * registered under a fixed name and otherwise building a local implementation on the application
 * context. The two manager getters first obtain a metrics factory, falling back to a no-op one,
 * then log and record a metric when called on the main looper thread. The gateway, identity, RMR
 * and SRR getters reuse getCommunicationManager for their lookup, fallback and thread check,
 * though the identity and SRR getters do so only on one branch. No state is kept beyond a logger
 * and a metrics source name.
 */
package amazon.communication;

import amazon.communication.connection.Policy;
import amazon.communication.devicetodevice.DeviceToDeviceCommunicationManager;
import amazon.communication.identity.IdentityResolver;
import amazon.communication.rmr.DeviceRmrManager;
import amazon.communication.rmr.RmrInitializationFailedException;
import amazon.communication.rmr.RmrManager;
import amazon.communication.srr.DeviceTCommSrrManager;
import amazon.communication.srr.SrrManager;

import android.content.Context;
import android.os.Looper;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;
import com.amazon.client.metrics.NullMetricsFactory;
import com.amazon.communication.AndroidIdentityResolver;
import com.amazon.communication.AndroidTCommManager;
import com.amazon.communication.devicetodevice.AndroidDeviceToDeviceCommunicationManager;
import com.amazon.communication.utils.StackTraceUtils;
import com.amazon.dp.logger.DPLogger;
import com.dp.utils.FailFast;

/**
 * A factory for getting a {@link CommunicationManager}, {@link DeviceToDeviceCommunicationManager},
 * {@link GatewayConnectivity}, etc.
 */
public final class CommunicationFactory {
    private static final DPLogger log = new DPLogger("TComm.CommunicationFactory");
    private static final String METRICS_SOURCE = "CommunicationFactory";

    /**
     * Does nothing off the main thread; otherwise logs the operation name with a single-line stack
     * trace and records a TCommServer event carrying that trace and a counter of 1.0.
     */
    private static void checkAndHandleIfInUiThread(final String operation, final MetricsFactory metricsFactory) {
        if (inUIThread()) {
            final String stackTrace = StackTraceUtils.buildSingleLineFormattedStackTrace();
            log.warn(operation, "client called getCommunicationManager in the UI thread", "stackTrace",
                      stackTrace);
            final MetricEvent event = metricsFactory.createMetricEvent("TCommServer", METRICS_SOURCE);
            event.appendString("stackTrace", stackTrace);
            event.addCounter("CountUIThreadInvocation", 1.0);
            metricsFactory.record(event);
        }

    }

    /**
     * Returns the system service if present; otherwise creates a manager on the application context
     * obtained via {@link Context#getApplicationContext()}.
     */
    public static CommunicationManager getCommunicationManager(final Context context) {
        MetricsFactory metricsFactory;
        try {
            // A thrown exception is turned into null so that the null check below covers both a
            // failed and a null lookup, and later code never sees a null factory.
            metricsFactory = AndroidMetricsFactoryImpl.getInstance(context.getApplicationContext());
        } catch (final Exception exception) {
            log.warn("getCommunicationManager",
                    "failed to obtain MetricsFactory instance - will use NullMetricsFactory instead", exception);
            metricsFactory = null;
        }

        if (metricsFactory == null) {
            metricsFactory = new NullMetricsFactory();
        }

        // Runs before the service lookup, so a main-thread call is reported even when the system
        // service is present.
        checkAndHandleIfInUiThread("getCommunicationManager", metricsFactory);

        // The cast assumes whatever is registered under this name implements CommunicationManager;
        // a different type would raise ClassCastException here.
        final CommunicationManager systemService = (CommunicationManager)context.getSystemService("com.amazon.CommunicationManager");
        if (systemService != null) {
            return systemService;
        }
        // Nothing is cached, so each call made without the system service builds a fresh manager.
        return new AndroidTCommManager(context.getApplicationContext(), metricsFactory);
    }

    /**
     * Returns the system service if present; otherwise creates a manager on the application context
     * obtained via {@link Context#getApplicationContext()}.
     */
    public static DeviceToDeviceCommunicationManager getDeviceToDeviceCommunicationManager(final Context context, final String deviceTypeId) throws TCommServiceDownException {
        MetricsFactory metricsFactory;
        try {
            metricsFactory = AndroidMetricsFactoryImpl.getInstance(context.getApplicationContext());
        } catch (final Exception exception) {
            log.warn("getDeviceToDeviceManager",
                    "failed to obtain MetricsFactory instance - will use NullMetricsFactory instead", exception);
            metricsFactory = null;
        }

        if (metricsFactory == null) {
            metricsFactory = new NullMetricsFactory();
        }

        checkAndHandleIfInUiThread("getDeviceToDeviceManager", metricsFactory);

        final DeviceToDeviceCommunicationManager systemService = (DeviceToDeviceCommunicationManager)context.getSystemService("com.amazon.devicetodevice.DeviceToDeviceCommunicationManager");
        if (systemService != null) {
            return systemService;
        }
        // deviceTypeId is only used on this fallback path; a registered system service is returned
        // without it.
        return new AndroidDeviceToDeviceCommunicationManager(context.getApplicationContext(), deviceTypeId, metricsFactory);
    }

    /**
     * Get a {@link GatewayConnectivity} instance so you can inquire about this device's connectivity.
     * <p>
     * Fails if the communication manager obtained is not an {@link AndroidTCommManager}.
     */
    public static GatewayConnectivity getGatewayConnectivity(final Context context) throws TCommServiceDownException {
        final CommunicationManager communicationManager = CommunicationFactory.getCommunicationManager(context);
        // Checked before the cast because getGatewayConnectivity is reached through
        // AndroidTCommManager, so a system service of another type is reported with this message.
        FailFast.expectTrue(communicationManager instanceof AndroidTCommManager, "Unable to get an AndroidTCommManager!");
        return ((AndroidTCommManager)communicationManager).getGatewayConnectivity();
    }

    /**
     * Uses the communication manager's resolver if the system service is available, otherwise creates one on the
     * application context.
     */
    public static IdentityResolver getIdentityResolver(final Context context) {
        // Makes its own lookup of the same service name that getCommunicationManager checks, so
        // when true the resolver comes from the system service.
        if (isSystemServiceEnabled(context)) {
            return CommunicationFactory.getCommunicationManager(context).getIdentityResolver();
        }

        // This path skips the metrics setup and the main-thread check.
        return new AndroidIdentityResolver(context.getApplicationContext());
    }

    /**
     * Get an RMR manager that registers with the specified RMR type.
     *
     * @param context the context to create this object in
     */
    public static RmrManager getRmrManager(final Context context,
                                           final int rmrType) throws RmrInitializationFailedException {
        final CommunicationManager communicationManager = getCommunicationManager(context);
        // rmrType is passed through unchanged; the declared RmrInitializationFailedException can
        // only arise from this constructor, since getCommunicationManager does not declare it.
        return new DeviceRmrManager(communicationManager, rmrType);
    }

    /**
     * The main-thread check and metrics setup happen only on the fallback path, because a
     * registered SRR system service is returned without calling getCommunicationManager.
     */
    public static SrrManager getSrrManager(final Context context) {
        // use the system service if present, otherwise build one on top of a communication manager
        SrrManager srrManager = (SrrManager)context.getSystemService("com.amazon.SingleRequestResponseManager");
        if (srrManager == null) {
            final CommunicationManager communicationManager = getCommunicationManager(context);
            // ONE_SHOT is the policy given to the manager this SRR manager is built on.
            srrManager = new DeviceTCommSrrManager(communicationManager, Policy.ONE_SHOT);
        }

        FailFast.expectNotNull(srrManager, "Unable to get SrrManager implementation");

        return srrManager;
    }

    private static boolean inUIThread() {
        // Threads without a looper return null from myLooper and therefore never count as the UI
        // thread.
        return ((Looper.myLooper() != null) && (Looper.myLooper() == Looper.getMainLooper()));
    }

    private static boolean isSystemServiceEnabled(final Context context) {
        // Uses the same service name as getCommunicationManager, so the two agree on whether the
        // system service exists.
        return (context.getSystemService("com.amazon.CommunicationManager") != null);
    }
}
