package com.espertech.esperdds.sim;

import com.espertech.esper.core.service.EPServiceProviderSPI;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A simulation runs a preset set of event generator in a chronological order. Uses the {@link SimulationRowFactory}
 * to generate rows from prototype definitions.
 */
public class Simulation
{
    private static Log log = LogFactory.getLog(Simulation.class);

    private final String id;
    private final String name;
    private final String description;
    private final boolean loop;
    private final String xml;

    private final EPServiceProviderSPI service;
    /**
     * Millisecond offsets from the run start, each mapped to the row ids sent at that offset. The
     * map is sorted so the runner can step through it with higherKey.
     */
    private final TreeMap<Long, List<String>> offsets;
    private final Map<String, SimulationRowFactory> rowFactories;

    /**
     * The runner thread also sets this to STOPPED through the stop callback when its loop ends,
     * unless a newer run has replaced it.
     */
    private volatile SimulationState state;
    private SimulatorLogKeeper logKeeper;
    private volatile Thread thread;
    private SimulationRunnable runnable;

    /**
     * Ctor.
     * @param id id
     * @param name name
     * @param description description
     * @param loop if looped
     * @param xml all the definition info
     * @param service service provider
     * @param offsets time offsets
     * @param rowFactories row factories per row id
     */
    public Simulation(String id, String name, String description, boolean loop, String xml, EPServiceProviderSPI service, TreeMap<Long, List<String>> offsets, Map<String, SimulationRowFactory> rowFactories)
    {
        this.logKeeper = new SimulatorLogKeeper();
        this.id = id;
        this.name = name;
        this.description = description;
        this.xml = xml;
        this.loop = loop;
        this.service = service;
        this.offsets = offsets;
        this.rowFactories = rowFactories;
        this.state = SimulationState.STOPPED;
    }

    /**
     * Returns log entries.
     * @return entries
     */
    public SimulatorLogEntry[] getLogEntries()
    {
        return logKeeper.getLogEntries();
    }

    /**
     * State.
     * @return stopped or started
     */
    public SimulationState getState()
    {
        return state;
    }

    /**
     * Start.
     */
    public synchronized void start()
    {
        // Does nothing unless stopped, so a second start does not launch a second thread.
        if (state != SimulationState.STOPPED)
        {
            return;
        }

        // The runner calls this however its loop ends, so a non-looping run returns to STOPPED by
        // itself.
        SimulationStopCallback callback = new SimulationStopCallback()
        {
            public void stopped()
            {
                if (thread == Thread.currentThread())
                {
                    state = SimulationState.STOPPED;
                }
            }
        };
        runnable = new SimulationRunnable(this, logKeeper, callback, loop);
        String uri = service.getURI();
        thread = new Thread(runnable);
        thread.setName("com.espertech.esperdds.Simulator-" + uri + "-" + id);
        // A daemon thread does not keep the JVM alive.
        thread.setDaemon(true);
        // STARTED is set first, so a run that ends at once is not left STARTED.
        state = SimulationState.STARTED;
        thread.start();
    }

    /**
     * Destroy.
     */
    public synchronized void destroy()
    {
        stop();
    }

    /**
     * Stop.
     */
    public synchronized void stop()
    {
        // Does nothing unless started.
        if (state != SimulationState.STARTED)
        {
            return;
        }

        if (runnable != null)
        {
            // The flag is checked between steps. The join waits up to one second, then an
            // interrupt wakes a sleeping runner, then it waits one more second.
            runnable.setShutdown(true);
        }
        if (thread != null)
        {
            try
            {
                thread.join(1000);
            }
            catch (InterruptedException e)
            {
                // If the caller is interrupted, this throws and the state stays STARTED with the
                // thread still referenced.
                throw new RuntimeException("Interruped in destroy");
            }
            if (thread.isAlive())
            {
                thread.interrupt();
                try
                {
                    thread.join(1000);
                }
                catch (InterruptedException e)
                {
                    throw new RuntimeException("Interruped in destroy");
                }
            }
            if (thread.isAlive())
            {
                // The state below is set to STOPPED even if the thread is still alive.
                log.warn("Simulator thread could not be stopped");
            }
        }
        runnable = null;
        thread = null;
        state = SimulationState.STOPPED;
    }

    public String getId()
    {
        return id;
    }

    public TreeMap<Long, List<String>> getOffsets()
    {
        return offsets;
    }

    public Map<String, SimulationRowFactory> getRowFactories()
    {
        return rowFactories;
    }

    public EPServiceProviderSPI getService()
    {
        return service;
    }

    public String getName()
    {
        return name;
    }

    public String getDescription()
    {
        return description;
    }

    public String getXml()
    {
        return xml;
    }

    public boolean isLoop()
    {
        return loop;
    }
}
