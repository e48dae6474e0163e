/*
 * Reads entries from an IBM i data queue in several worker loops and hands each entry read into
 * the owning Mule flow. onStart builds a scheduler sized to the consumer count and a semaphore
 * sized to the flow's max concurrency, then submits one Consumer loop per configured consumer.
 * Each pass of a loop takes a permit, opens a connection bound to the source context, and reads
 * one entry through its AS400Connector. It then either hands the entry to the flow or cancels the
 * context. A permit kept for a handled entry comes back in onTerminate, and one for a cancelled
 * pass comes back in cancel. onStop sets each consumer's stop flag and then shuts the scheduler
 * down.
 */
package com.velmemex.mule.as400.internal.source;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.mule.runtime.extension.api.annotation.param.MediaType.ANY;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.AS400SecurityException;
import com.ibm.as400.access.ObjectDoesNotExistException;
import com.velmemex.mule.as400.api.attributes.DataQueueAttributes;
import com.velmemex.mule.as400.api.attributes.DataQueueAttributesWithJobTrace;
import com.velmemex.mule.as400.api.attributes.DataQueueAttributesWithoutJobTrace;
import com.velmemex.mule.as400.api.enums.FileFormatAction;
import com.velmemex.mule.as400.api.enums.SearchType;
import com.velmemex.mule.as400.internal.config.AS400Connector;
import com.velmemex.mule.as400.internal.connection.AS400Connection;
import com.velmemex.mule.as400.internal.error.exception.AS400FormatFileException;
import com.velmemex.mule.as400.internal.error.exception.AS400LicenseException;
import com.velmemex.mule.as400.internal.metadata.AS400DataQueueOutputMetadataResolver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.component.location.ConfigurationComponentLocator;
import org.mule.runtime.api.component.location.Location;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.api.tx.TransactionException;
import org.mule.runtime.core.api.construct.Flow;
import org.mule.runtime.extension.api.annotation.Alias;
import org.mule.runtime.extension.api.annotation.execution.OnTerminate;
import org.mule.runtime.extension.api.annotation.metadata.MetadataScope;
import org.mule.runtime.extension.api.annotation.param.Connection;
import org.mule.runtime.extension.api.annotation.param.MediaType;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;
import org.mule.runtime.extension.api.annotation.param.display.DisplayName;
import org.mule.runtime.extension.api.annotation.param.display.Summary;
import org.mule.runtime.extension.api.runtime.operation.Result;
import org.mule.runtime.extension.api.runtime.source.Source;
import org.mule.runtime.extension.api.runtime.source.SourceCallback;
import org.mule.runtime.extension.api.runtime.source.SourceCallbackContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@MediaType(value = ANY, strict = false)
@Alias("readDataQueue")
@MetadataScope(outputResolver = AS400DataQueueOutputMetadataResolver.class)
public class AS400ConnectorSource extends Source<Object, DataQueueAttributes> {
    private static final Logger logger = LoggerFactory.getLogger(AS400ConnectorSource.class);
    /**
     * With TIME_UNIT this gives the scheduler's shutdown timeout of 5 seconds, set in
     * createScheduler.
     */
    private static final int TIMEOUT = 5;
    private static final TimeUnit TIME_UNIT = SECONDS;

    /**
     * Supplies a new connection on every pass in connect and takes it back in cancel.
     */
    @Connection
    private ConnectionProvider<AS400Connection> connectionProvider;
    @Inject
    private SchedulerService schedulerService;
    @Inject
    private SchedulerConfig schedulerConfig;
    @Inject
    private ConfigurationComponentLocator componentLocator;

    /**
     * Queue name and library go unchanged into every read, together with the optional key and key
     * search type.
     */
    @Parameter
    @DisplayName("Data Queue")
    private String dtaq;
    @Parameter
    @DisplayName("Library")
    private String library;
    @Parameter
    @Optional
    @DisplayName("Key")
    private String dtaqKey;
    @Parameter
    @Optional
    @DisplayName("Key Search Type")
    private SearchType dtaqKeySearchType;
    /**
     * Passed as the peek argument of every read.
     */
    @Parameter
    @DisplayName("Keep messages in Queue")
    private boolean peek;
    @Parameter
    @DisplayName("Format File Name")
    @Optional
    private String formatFileName;
    @Parameter
    @DisplayName("Format File Library")
    @Optional
    private String formatFileLibrary;
    /**
     * Passed through to every read, which decides what a format failure does; a failure surfacing
     * as AS400FormatFileException itself stops the consumer in handleException.
     */
    @Parameter
    @DisplayName("Format Exception Action")
    @Optional(defaultValue = "DISCARD")
    private FileFormatAction formatAction;
    /**
     * Sets both how many Consumer loops start and the scheduler's concurrent task limit, so with
     * the default 4 every loop can hold a thread of its own.
     */
    @Parameter
    @Optional(defaultValue = "4")
    @DisplayName("Number of Consumers")
    private int numberOfConsumers;
    /**
     * Start value of each consumer's retry counter; a negative value such as the default -1 never
     * meets the count-based stop in handleException, so ordinary failures are retried without end.
     */
    @Parameter
    @Optional(defaultValue = "-1")
    @DisplayName("Connection retries")
    @Summary("Number of times to retry")
    private int connectionRetries;
    /**
     * Turned into milliseconds with reconnectionPeriodUnit for the pause after an ordinary
     * failure.
     */
    @Parameter
    @Optional(defaultValue = "1000")
    @DisplayName("Reconnection period")
    @Summary("Time between internal reconnection retries, ms")
    private int reconnectionPeriod;
    @Parameter
    @Optional(defaultValue = "MILLISECONDS")
    @DisplayName("Reconnection period time unit")
    @Summary("Time unit to be used for reconnection period")
    private TimeUnit reconnectionPeriodUnit;

    /**
     * Supplies the root container name used for the scheduler name, log messages and the flow
     * lookup in getMaxConcurrency.
     */
    private ComponentLocation location;
    /**
     * These three are created in startConsumers and are null before onStart, which is why onStop
     * checks them.
     */
    private List<Consumer> consumers;
    private Scheduler scheduler;
    /**
     * Taken at the top of every pass and returned either by cancel or, for an entry passed to
     * handle, by onTerminate.
     */
    private Semaphore semaphore;

    @Override
    public void onStart(SourceCallback<Object, DataQueueAttributes> sourceCallBack) {
        startConsumers(sourceCallBack);
    }

    @Override
    public void onStop() {
        // Consumers are stopped before shutdownNow, so their flags are set and connections dropped
        // before the threads are interrupted out of acquire or a read.
        if (consumers != null) {
            consumers.forEach(Consumer::stop);
        }
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
    }

    @OnTerminate
    public void onTerminate() {
        // Returns the permit that the pass which handed this entry to the flow kept.
        semaphore.release();
    }

    private void startConsumers(SourceCallback<Object, DataQueueAttributes> sourceCallback) {
        // The scheduler must exist before any submit, and the semaphore is built before any loop
        // runs because each loop acquires first.
        createScheduler();

        consumers = new ArrayList<>(numberOfConsumers);
        // Non-fair semaphore whose permit count is the flow's max concurrency.
        semaphore = new Semaphore(getMaxConcurrency(), false);
        for (int i = 0; i < numberOfConsumers; i++) {
            Consumer consumer = new Consumer(sourceCallback);
            consumers.add(consumer);
            scheduler.submit(consumer::start);
        }
    }

    private void createScheduler() {
        // Waiting is allowed because the loops block on the semaphore and on queue reads.
        scheduler = schedulerService.customScheduler(schedulerConfig
                .withMaxConcurrentTasks(numberOfConsumers)
                .withName("as400-listener-flow " + location.getRootContainerName()).withWaitAllowed(true)
                .withShutdownTimeout(TIMEOUT, TIME_UNIT));
    }

    /**
     * Looks the flow up by the root container's global name; when nothing is found it returns 0 as
     * the permit count.
     */
    private int getMaxConcurrency() {
        Flow flow = null;
        java.util.Optional<Component> component = componentLocator
                .find(Location.builder().globalName(location.getRootContainerName()).build());
        if (component.isPresent()) {
            flow = (Flow) component.get();
        }
        return flow == null ? 0 : flow.getMaxConcurrency();
    }

    private class Consumer {

        private final SourceCallback<Object, DataQueueAttributes> sourceCallback;
        /**
         * Atomic because onStop sets it from another thread while the loop reads it.
         */
        private final AtomicBoolean stop = new AtomicBoolean(false);
        /**
         * Owned by this consumer alone; its connection strategy holds the latest pass's
         * connection, which stop and cancel disconnect.
         */
        private final AS400Connector connector = new AS400Connector();

        public Consumer(SourceCallback<Object, DataQueueAttributes> sourceCallback) {
            this.sourceCallback = sourceCallback;
        }

        public void start() {
            // Per-consumer counter, decremented after every failure and reset to connectionRetries
            // after every delivered entry.
            int retryCounter = connectionRetries;
            while (isAlive()) {
                SourceCallbackContext ctx = sourceCallback.createContext();
                boolean acquired = false;
                try {
                    // Blocks until a permit is free; an interrupt here lands in the
                    // InterruptedException branch with acquired still false.
                    semaphore.acquire();
                    acquired = true;
                    AS400Connection as400Connection = connect(ctx);
                    connector.setConnectionStrategy(as400Connection);
                    // Returns a key and payload pair, or null when no entry is read; a null result
                    // cancels the pass, which releases the permit, and the loop starts over.
                    Map.Entry<String, Object> dataQueueEntry =
                            connector.readDataQueueProcessor(dtaq, library, dtaqKey, dtaqKeySearchType, 300, peek,
                                    formatFileName, formatFileLibrary, formatAction);
                    if (dataQueueEntry == null) {
                        cancel(ctx);
                        continue;
                    }
                    Result.Builder<Object, DataQueueAttributes> resultBuilder = Result.builder();
                    resultBuilder.output(dataQueueEntry.getValue());
                    // Attributes are set only when the entry has a key; with job trace on, they
                    // also carry the trace built for the data queue service.
                    if(dataQueueEntry.getKey() != null){
                    resultBuilder
                            .attributes(as400Connection.isJobTrace()
                                    ? new DataQueueAttributesWithJobTrace(dataQueueEntry.getKey(),
                                    as400Connection.buildJobTrace(AS400.DATAQUEUE))
                                    : new DataQueueAttributesWithoutJobTrace(dataQueueEntry.getKey()));}
                    Result<Object, DataQueueAttributes> result = resultBuilder.build();
                    // Checked again because stop can arrive during the read; a stopped consumer
                    // rolls the pass back instead of delivering.
                    if (isAlive()) {
                        // Resetting here makes the counter limit consecutive failures only.
                        retryCounter = connectionRetries;
                        sourceCallback.handle(result, ctx);
                    } else {
                        cancel(ctx);
                    }
                } catch (InterruptedException e) {
                    logger.info(
                            "Consumer for <as400:listener> on flow '{}' was interrupted. No more consuming for thread '{}'",
                            location.getRootContainerName(), Thread.currentThread().getName());
                    // Interrupted while waiting for a permit, the pass holds none to hand back.
                    if (acquired) {
                        cancel(ctx);
                    }
                    stop();
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    // The counter is passed before the decrement: with connectionRetries 3,
                    // failures see 3, 2 and 1, logged as Retry 1/3 to 3/3 with a pause each, and
                    // the fourth sees 0 and stops.
                    handleException(e, retryCounter);
                    retryCounter--;
                    // Runs after handleException, so the reconnection pause happens while the
                    // permit is still held.
                    cancel(ctx);
                }
            }
        }

        private void handleException(Exception e, int retryCounter) {
            // License errors (also when a failed connect wraps them), a missing object as direct
            // cause, and a security error at the root stop the consumer at once, whatever retries
            // remain.
            if (ExceptionUtils.indexOfType(e, AS400LicenseException.class) >= 0
                    || (e.getCause() != null && e.getCause().getClass().equals(ObjectDoesNotExistException.class))
                    || ExceptionUtils.getRootCause(e) instanceof AS400SecurityException) {
                logError(e, "Consumer for <as400:listener> on flow '%s' found exception. Consuming will be stopped'");
                stop();
            } else if (retryCounter == 0 && connectionRetries >= 0) {
                logError(e, "Consumer for <as400:listener> on flow '%s' found exception. Consuming will be stopped'");
                stop();
            } else {
                // Exact class match, so subclasses of AS400FormatFileException take the retry
                // path.
                if (e.getClass().equals(AS400FormatFileException.class)) {
                    logError(e, "Consumer for <as400:listener> on flow '%s' found exception. Consuming will be stopped'");
                    stop();
                } else {
                    logError(e,
                            "Consumer for <as400:listener> on flow '%s' found unexpected exception. Consuming will continue '");
                    // Sleeps on the last connection (a new one when no connect has worked yet)
                    // before the next pass; reconnection period and unit combine, e.g. 1000
                    // MILLISECONDS gives 1000 ms.
                    AS400Connection connection = connector.getConnectionStrategy() != null
                            ? connector.getConnectionStrategy() : new AS400Connection();
                    connection.waitForDelay(reconnectionPeriodUnit.toMillis(reconnectionPeriod));
                    if (logger.isWarnEnabled() && connectionRetries > 0) {
                        logger.warn(String.format("AS400 connector: Retry %s/%s", connectionRetries - retryCounter + 1, connectionRetries), e);
                    }
                }
            }
        }

        /**
         * The message's %s is filled with the flow name.
         */
        private void logError(Exception e, String message) {
            if (logger.isErrorEnabled()) {
                logger.error(String.format(message, location.getRootContainerName()), e);
            }
        }

        private void cancel(SourceCallbackContext ctx) {
            try {
                ctx.getTransactionHandle().rollback();
                // Disconnect runs only if rollback succeeds; the later disconnect on the
                // connector's connection runs in either case. Before the first connect there is
                // no connection to disconnect.
                if (connector.getConnectionStrategy() != null) {
                    connectionProvider.disconnect(connector.getConnectionStrategy());
                }
            } catch (TransactionException e) {
                if (logger.isWarnEnabled()) {
                    logger.warn(String.format("Failed to rollback transaction: %s", e.getMessage()), e);
                }
            }
            // Released whether or not the rollback succeeded, so a failed rollback still frees the
            // permit.
            semaphore.release();
            if (connector.getConnectionStrategy() != null) {
                connector.getConnectionStrategy().disconnect();
            }
        }

        /**
         * Binds the connection to this pass's context, whose transaction handle cancel rolls back.
         */
        private AS400Connection connect(SourceCallbackContext ctx) throws ConnectionException, TransactionException {
            AS400Connection connection = connectionProvider.connect();
            ctx.bindConnection(connection);
            return connection;
        }

        private boolean isAlive() {
            // Also turns false once the thread is interrupted, either by shutdownNow or by the
            // interrupt branch of start.
            return !stop.get() && !Thread.currentThread().isInterrupted();
        }

        public void stop() {
            // Drops the current connection before setting the flag; a running loop leaves at its
            // next isAlive check.
            if (connector.getConnectionStrategy() != null) {
                connector.getConnectionStrategy().disconnect();
            }
            stop.set(true);
        }
    }
}
