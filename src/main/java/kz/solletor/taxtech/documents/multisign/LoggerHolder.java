/*
 * Holds one shared OSGi LogService: initLogger keeps only the first service passed, and
 * getInstance returns null before that call.
 */
package kz.solletor.taxtech.documents.multisign;

import org.osgi.service.log.LogService;

public class LoggerHolder {

    private static LoggerHolder instance;

    public static void initLogger(LogService logService) {
        if(instance!=null) {
            return;
        }
        instance = new LoggerHolder(logService);
    }

    private LoggerHolder(LogService logService) {
        this.logService = logService;
    }

    public static LoggerHolder getInstance() {
        return instance;
    }

    private final LogService logService;

    public LogService getLogService() {
        return logService;
    }
}
