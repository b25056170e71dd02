/*
 * Builds and runs an endpoint from a ConfigurationDDS. The constructor checks the control-bus
 * provider, connects and starts JMS, picks a time source and wires the schedule, directory, audit,
 * publisher, session-maintenance and simulator services into one shared ServiceContext. If the
 * timer is enabled, it also starts a daemon timer. The expected call order is construct,
 * initialize, start and destroy. start drains the control queue and attaches a listener. destroy
 * cancels the timer and tears down the bus. When the timer is disabled, callers advance time by
 * hand through setTimeAndEvaluate.
 */
package com.espertech.esperdds.endpoint;

import com.espertech.esperdds.client.config.ConfigurationDDS;
import com.espertech.esperdds.client.config.ConfigurationException;
import com.espertech.esperdds.client.config.ControlBus;
import com.espertech.esperdds.client.config.Provider;
import com.espertech.esperdds.controlbus.ControlBusMessageListener;
import com.espertech.esperdds.controlbus.EsperDDS;
import com.espertech.esperdds.controlbus.ServiceContext;
import com.espertech.esperdds.jms.JMSConnectionContext;
import com.espertech.esperdds.jms.JMSConnectionContextFactory;
import com.espertech.esperdds.jms.JMSRuntimeException;
import com.espertech.esperdds.publish.PublisherService;
import com.espertech.esperdds.publish.PublisherServiceImpl;
import com.espertech.esperdds.schedule.PublishScheduleService;
import com.espertech.esperdds.schedule.PublishScheduleServiceImpl;
import com.espertech.esperdds.schedule.PublishScheduleTimerTask;
import com.espertech.esperdds.schedule.TimeSource;
import com.espertech.esperdds.schedule.TimeSourceSupport;
import com.espertech.esperdds.schedule.TimeSourceVM;
import com.espertech.esperdds.sim.SimulatorService;
import com.espertech.esperdds.sim.SimulatorServiceImpl;
import com.espertech.esperdds.subscription.AuditService;
import com.espertech.esperdds.subscription.DirectoryServiceImpl;
import com.espertech.esperdds.subscription.SessionMaintenanceService;

import java.util.Timer;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Entry point that looks up configuration, connects to the JMS provider and then sets up the JMS control bus for publish-subscribe engine management.
 */
public class EsperDDSEndpoint implements EsperDDSEndpointSPI {

	private static Log log = LogFactory.getLog(EsperDDSEndpoint.class);

	private final ConfigurationDDS config;
	/**
	 * Connected and started in the constructor, then shared by the publisher service and the
	 * control-bus session.
	 */
	private JMSConnectionContext connContext;
	private ServiceContext serviceContext;
	/**
	 * Non-null only between start and destroy, so both methods use it to detect a repeated call.
	 */
	private EsperDDS esperDDS;
	/**
	 * Stays null when the timer is disabled, so destroy checks it before cancelling.
	 */
	private Timer timer;
	
	/**
	 * Ctor.
	 * @param config the configuration
	 */
	public EsperDDSEndpoint(ConfigurationDDS config)
	{
		this.config = config;

		String providerName = config.getSettings().getControlBus().getProviderName();
		// A whitespace-only name such as "  " counts as missing and is rejected before the
		// provider lookup.
		if ((providerName == null) || (providerName.trim().length() == 0))
		{
			throw new ConfigurationException("No value has been provided for provider name for control bus");
		}
		Provider provider = config.getProviders().get(providerName);
		if (provider == null)
		{
			throw new ConfigurationException("No provider has been configured for provider name '" + providerName + "'");
		}
		try
		{
			connContext = JMSConnectionContextFactory.getConnection(provider.getObjectName(), provider.getContext());
			connContext.start();
		}
		catch (Exception e)
		{
			// Any failure, checked or unchecked, leaves the constructor as an unchecked exception
			// that carries the provider's message.
			throw new RuntimeException("Error connecting to JMS provider: " + e.getMessage(), e);
		}

		TimeSource timeSource;
		// With the timer enabled, time follows the VM clock. Otherwise TimeSourceSupport starts at
		// 0 and only moves through setTimeAndEvaluate.
		if (config.getSettings().getTimerSettings().isTimerEnabled())
		{
			timeSource = new TimeSourceVM();
		}
		else
		{
			timeSource = new TimeSourceSupport(0);
		}

		// The schedule service is seeded with the chosen source's current time, so under a
		// disabled timer it starts at 0.
		PublishScheduleService scheduleService = new PublishScheduleServiceImpl(timeSource.getTimeInMillis());
		// The same task instance is either run by the timer or run directly by setTimeAndEvaluate.
		PublishScheduleTimerTask timerTask = new PublishScheduleTimerTask(scheduleService, timeSource);
		AuditService auditService = new AuditService();
		DirectoryServiceImpl directorySvc = new DirectoryServiceImpl(timeSource, auditService);
		PublisherService publisherService = new PublisherServiceImpl(connContext, config.getSubjectSpaces(), config.getChannels(), scheduleService, config.getSettings().getWorkQueue());
		SessionMaintenanceService sessionMaintenanceService = new SessionMaintenanceService(publisherService, directorySvc, scheduleService, timeSource, config.getSettings().getSessionMgmt().getIntervalMSec(), config.getSettings().getSessionMgmt().getExpiryMSec());
		SimulatorService simulatorService = new SimulatorServiceImpl();
		serviceContext = new ServiceContext(directorySvc, timeSource, publisherService, scheduleService, timerTask, sessionMaintenanceService, config, simulatorService, auditService);

		if (config.getSettings().getTimerSettings().isTimerEnabled())
		{
			// Seconds become milliseconds with truncation: 0.25 gives 250, while 0.005 gives 5 and
			// is raised to the 10 ms floor.
			long resolution = (long) (config.getSettings().getTimerSettings().getTimerResolutionSec() * 1000);
			if (resolution < 10) {
				resolution = 10;
			}
			log.debug("Starting scheduler execution every " + resolution + " milliseconds");
			// A daemon thread, so the timer does not keep the JVM alive.
			timer = new Timer("SchedulerTimerTask", true);
			// The first run comes after one period, and each later run follows with a fixed delay
			// of that period.
			timer.schedule(timerTask, resolution, resolution);
		}
	}

	/**
	 * Initializes the endpoint.
	 */
	public void initialize()
	{
		// With the timer disabled, evaluates the schedule at time 0 before the dependent services are initialized.
		if (!config.getSettings().getTimerSettings().isTimerEnabled()) {
			setTimeAndEvaluate(0);
		}
		serviceContext.getPublisherService().initialize();
		serviceContext.getSessionMaintenanceService().initialize();
		serviceContext.getAuditService().initialize();
		serviceContext.getDirectoryService().initialize();
	}

	/**
	 * Sets the time source and the schedule service to the same time, then runs the timer task on
	 * the caller's thread. The cast requires the disabled-timer TimeSourceSupport; with
	 * TimeSourceVM it throws ClassCastException.
	 */
	public void setTimeAndEvaluate(long time)
	{
		((TimeSourceSupport) serviceContext.getTimeSource()).setTime(time);
		serviceContext.getScheduleService().setTime(time);
		serviceContext.getTimerTask().run();
	}

	/**
	 * Start listening on the control bus.
	 */
	public synchronized void start()
	{
		if (log.isInfoEnabled())
		{
			log.info("Starting JMS control bus destination '" + config.getSettings().getControlBus().getQueueName() +
							 "' style '" + config.getSettings().getControlBus().getRequestResponseStyle() + "'");
		}

		// The method is synchronized, so concurrent starts cannot both pass this check and open
		// two control sessions.
		if (esperDDS != null)
		{
			log.warn("Endpoint already started");
			return;
		}

		Session session = attachControlBus(connContext, serviceContext.getConfiguration().getSettings().getControlBus(), serviceContext);
		// The session attached to the control queue is handed to EsperDDS, which destroy later
		// releases.
		esperDDS = new EsperDDS(connContext, session, serviceContext.getPublisherService());

		if (log.isInfoEnabled())
		{
			log.info("Started JMS control bus.");
		}
	}
	
	/**
	 * Disconnect JMX connector.
	 */
	public synchronized void destroy()
	{
		if (log.isDebugEnabled())
		{
			log.debug("Disconnecting JMX connector");
		}
		// The schedule timer stops even when the endpoint was never started.
		if (timer != null)
		{
			timer.cancel();
		}
		// This is reached after the timer cancel, so an endpoint that was never started still
		// stops its schedule thread.
		if (esperDDS == null)
	    {
	    	log.warn("Connector already destroyed");
	    	return;
	    }

    	log.debug("Unregistering DDS");
		serviceContext.getSimulationService().destroy();
		esperDDS.destroy();
		serviceContext = null;
		// Clearing esperDDS turns a second destroy into a warned no-op.
		esperDDS = null;
    }
	
	private static Session attachControlBus(JMSConnectionContext context, ControlBus controlBus, ServiceContext serviceContext)
	{
		Session session = null;
		try
		{
			// Setup reception of control messages
			session = context.getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
			Queue destination = session.createQueue(controlBus.getQueueName());
			MessageConsumer consumer = session.createConsumer(destination);

			// Drain all messages from the queue, acknowledging as well
			while (true) {
				// receiveNoWait returns null once nothing is immediately available. That ends the
				// loop, so messages queued before start are discarded rather than handled.
				Message msg = consumer.receiveNoWait();
				if (msg == null) {
					break;
				}
				msg.acknowledge();
			}

			MessageProducer optionalReplyProducerCorrelId = null;
			// Only the CORRELID style gets a producer with no fixed destination, which can send
			// non-persistent replies to per-message destinations. Other styles pass null to the
			// listener.
			if (serviceContext.getConfiguration().getSettings().getControlBus().getRequestResponseStyle() == ControlBus.RequestResponseStyle.CORRELID)
			{
				optionalReplyProducerCorrelId = session.createProducer(null);
				optionalReplyProducerCorrelId.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
			}
			// The listener is attached only after draining, so it sees only messages that arrive
			// after start.
			consumer.setMessageListener(new ControlBusMessageListener(serviceContext, session, optionalReplyProducerCorrelId, serviceContext.getConfiguration().getSettings().getControlBus()));

			return session;
		}
		catch (JMSException ex)
		{
			String message = "Error attaching to control bus";
			log.error(message, ex);
			if (session != null)
			{
				try
				{
					// Close errors are logged and swallowed, so the original JMSException is still
					// converted and thrown.
					session.close();
				}
				catch (JMSException e)
				{
					log.error("Error closing control bus session", e);
				}
			}
			throw JMSRuntimeException.convert(message, ex);
		}
	}
}
