/*
 * OSGi bundle activator that builds the command dispatcher, puts a log service and the NCALayer
 * provider into the static holders, then registers the dispatcher as a ModuleService. Each lookup
 * asks the registry once. If nothing is registered yet, it adds a listener that fills the holder
 * when a matching service registers later. stop does nothing, so trackers and listeners are
 * neither closed nor removed here.
 */
package kz.solletor.taxtech.documents.multisign;

import java.util.Hashtable;

import kz.gov.pki.osgi.layer.api.ModuleService;
import kz.gov.pki.osgi.layer.api.NCALayerService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;
import org.osgi.util.tracker.ServiceTracker;

public class Launcher implements BundleActivator {
    private LogService logService = null;
    private NCALayerService ncaLayerService;

    @SuppressWarnings("unchecked")
    public void start(BundleContext context) throws Exception {
        NCAModule moduleService = new NCAModule();
        // The log lookup comes before registration so that NCAModule's error logging can find a
        // logger; if none is registered yet, LoggerHolder stays empty until the listener fires.
        getLogService(context);
        getNCALayerService(context);
        registerService(context, moduleService);
    }

    public void stop(BundleContext context) {
    }

    private void registerService(BundleContext context, NCAModule moduleService) {
        Hashtable<String, String> props = new Hashtable<String, String>();
        // The module property carries the dispatcher's fully qualified class name next to the
        // registered ModuleService.
        props.put("module", "kz.solletor.taxtech.documents.multisign.NCAModule");
        context.registerService(ModuleService.class, moduleService, props);
    }

    @SuppressWarnings("unchecked")
    private void getLogService(BundleContext context) throws InvalidSyntaxException {
        String logServiceFilter ="(objectClass=" + LogService.class.getName() + ")";
        ServiceTracker<LogService,LogService> logServiceTracker = new ServiceTracker(context, context.createFilter(logServiceFilter),null);
        logServiceTracker.open();
        logService = logServiceTracker.getService();
        if(logService == null) {
            // Only REGISTERED events are acted on, and the filter limits them to LogService.
            // Because LoggerHolder keeps its first value, a later registration updates this field
            // but not the holder.
            context.addServiceListener(e -> {
                if(e.getType() == ServiceEvent.REGISTERED) {
                    logService = logServiceTracker.getService((ServiceReference<LogService>) e.getServiceReference());
                    LoggerHolder.initLogger(logService);
                }
            }, logServiceFilter);
        } else {
            LoggerHolder.initLogger(logService);
        }
    }

    @SuppressWarnings("unchecked")
    private void getNCALayerService(BundleContext context) throws InvalidSyntaxException {
        String filter ="(objectClass=" + NCALayerService.class.getName() + ")";
        ServiceTracker<NCALayerService, NCALayerService> ncaLayerServiceTracker = new ServiceTracker(context, context.createFilter(filter), null);
        ncaLayerServiceTracker.open();
        ncaLayerService = ncaLayerServiceTracker.getService();
        if(ncaLayerService == null) {
            // Same deferred path as the log service: the provider reaches KalkanProvHolder only
            // once an NCALayerService registers, and only the first one counts.
            context.addServiceListener(e -> {
                if (e.getType() == ServiceEvent.REGISTERED) {
                    ncaLayerService = ncaLayerServiceTracker.getService((ServiceReference<NCALayerService>) e.getServiceReference());
                    KalkanProvHolder.initProvider(ncaLayerService.getProvider());
                }
            },filter);
        } else {
            KalkanProvHolder.initProvider(ncaLayerService.getProvider());
        }
    }
}
