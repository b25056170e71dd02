/*
 * Drives one simulation on its own thread. It walks the offset map in ascending order, sleeps the
 * gap up to each offset, and for every row id at that offset produces an event, sends it through
 * the engine runtime and logs it to the shared SimulatorLogKeeper. The loop ends on the shutdown
 * flag, an interrupt, a RuntimeException, an empty search, or the end of the offsets without
 * looping; in each case the stop callback then runs and an end message is logged.
 */
package com.espertech.esperdds.sim;

import com.espertech.esper.client.EventBean;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Thread runner for a particular simulation.
 */
public class SimulationRunnable implements Runnable
{
    private static Log log = LogFactory.getLog(Simulation.class);

    private final Simulation simulation;
    private final SimulatorLogKeeper logKeeper;
    private final SimulationStopCallback stoppedCallback;
    private volatile boolean isShutdown;
    private long loopCurrentTime = -1;
    private int eventCount = 0;
    private boolean loop;

    /**
     * Ctor.
     * @param simulation to run
     * @param logKeeper for logging
     * @param stoppedCallback stop callback
     * @param loop loop
     */
	public SimulationRunnable(Simulation simulation, SimulatorLogKeeper logKeeper, SimulationStopCallback stoppedCallback, boolean loop)
	{
        this.simulation = simulation;
        this.logKeeper = logKeeper;
        this.stoppedCallback = stoppedCallback;
        this.loop = loop;
    }

    /**
     * shutdown indicator
     * @param shutdown true for shutdown
     */
    public void setShutdown(boolean shutdown)
    {
        isShutdown = shutdown;
    }

    public void run()
    {
		String message = "Starting simulation '" + simulation.getId() + "' named '" + simulation.getName() + "' loop " + loop;
		log.debug(message);
        logKeeper.addLog(message);

        loopCurrentTime = 0;
        try
        {
		while(!isShutdown) {

			// higherKey(t - 1) gives the smallest offset at or above t, so an offset equal to the
			// current time is still found.
			Long nextHigher = simulation.getOffsets().higherKey(loopCurrentTime -1);
            // use offsets after the current offset
            if(nextHigher == null) {
                // Resetting to -1 makes the search find the smallest offset of 0 or more on the
                // next pass. Example with offsets {0, 500}: after 500 is sent the time is 501,
                // nothing is found, the time becomes -1, then offset 0 is found, 1 ms is slept and
                // the time is 0.
                loopCurrentTime = -1;
                if (!loop) {
                    isShutdown = true;
                    break;
                }
                nextHigher = simulation.getOffsets().higherKey(loopCurrentTime);
            }

            // no offsets at all
            if(nextHigher == null) {
                break;
            }

			// An offset equal to the time is due: its rows are sent and the time moves up 1 ms, so
			// the next search looks past it.
			if(nextHigher <= loopCurrentTime) {
				List <String> rowIds = simulation.getOffsets().get(nextHigher);
                sendEvents(nextHigher, rowIds);
				loopCurrentTime++;
			} else {
				try {
					// Example: time 1 and next offset 500 gives a 499 ms sleep, after which the
					// time jumps to 500.
					long sleepDurn = nextHigher - loopCurrentTime;
					Thread.sleep(sleepDurn);
					loopCurrentTime = nextHigher;
				} catch (InterruptedException ex) {
                    log.debug("Simulator '" + simulation.getId() + "' was interrupted");
					isShutdown = true;
				}
			}

		}
        }
        catch (RuntimeException ex) {
            log.info("Simulator '" + simulation.getId() + "' reported an error: " + ex.getMessage());
        }

        // Simulation's callback sets STOPPED only if this thread is still the simulation's current
        // thread.
        stoppedCallback.stopped();

		message = "Ended simulation '" + simulation.getId() + "' named '" + simulation.getName() + "'";
		log.debug(message);
        logKeeper.addLog(message);
    }

	private void sendEvents(long offset, List<String> rowIds) {
		for(String rowId : rowIds) {
			SimulationRowFactory factory = simulation.getRowFactories().get(rowId);

            if (factory == null)
            {
                log.warn("Found no row factory for row id '" + rowId + "'");
                continue;
            }

            EventBean event = factory.produce();
			eventCount++;
			simulation.getService().getEPRuntime().sendEvent(event);

			String eventDetail = event.getEventType().getName() + " {" + dumpProperties(event) + "}";
			// rowIds.size() is the number of rows at this offset and repeats on every line, not a
			// per-event count.
			logKeeper.addLog("Sending events for offset "+ offset + " : " + rowIds.size() + " events : " + eventDetail);
		}
	}

	/**
	 * Joins "name:value" for every property with ", ", e.g. "symbol:A, price:10".
	 */
	private String dumpProperties(EventBean newEvent) {
		StringBuilder buf = new StringBuilder();
		String delimiter = "";
		for(String name : newEvent.getEventType().getPropertyNames()) {
			buf.append(delimiter);
			buf.append(name);
			buf.append(":");
			buf.append(newEvent.get(name));
			delimiter = ", ";
		}
		return buf.toString();
	}

}
