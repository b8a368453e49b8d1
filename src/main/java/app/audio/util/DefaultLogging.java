/*
 * Single shared LoggerAware whose getLogger delegates to the interface's default implementation,
 * passing itself as the receiver.
 */
package app.audio.util;

import org.slf4j.Logger;

public final class DefaultLogging implements LoggerAware {
    public static final DefaultLogging INSTANCE = new DefaultLogging();

    @Override // app.audio.util.LoggerAware
    public Logger getLogger() {
        return LoggerAware.DefaultImpls.getLogger(this);
    }
}
