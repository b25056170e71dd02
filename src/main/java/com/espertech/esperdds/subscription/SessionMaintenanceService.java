/*
 * Expires client sessions whose last renewal is older than the configured expiry period. It
 * registers itself as a handle with the publish schedule service. On each call it reads the time
 * source and collects the sessions whose renewed time plus the expiry period has been reached. It
 * removes each one from the directory service and then removes every published item the directory
 * returns for it from the publisher service. It then adds itself again after the resolution
 * interval, so the check repeats.
 */
package com.espertech.esperdds.subscription;

import com.espertech.esper.collection.Pair;
import com.espertech.esperdds.publish.PublisherResourceDescriptor;
import com.espertech.esperdds.publish.PublisherService;
import com.espertech.esperdds.schedule.PublishScheduleHandle;
import com.espertech.esperdds.schedule.PublishScheduleService;
import com.espertech.esperdds.schedule.TimeSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SessionMaintenanceService implements PublishScheduleHandle {

    private static Log log = LogFactory.getLog(SessionMaintenanceService.class);

    private final PublisherService publisherService;
    private final DirectoryService directoryService;
    private final PublishScheduleService scheduleService;
    private final TimeSource timeSource;
    private final long msecResolution;
    private final long msecExpirySession;

    public SessionMaintenanceService(PublisherService publisherService, DirectoryService directoryService, PublishScheduleService schedulingService, TimeSource timeSource, long msecResolution, long msecExpirySession) {
        this.publisherService = publisherService;
        this.directoryService = directoryService;
        this.scheduleService = schedulingService;
        this.timeSource = timeSource;
        this.msecResolution = msecResolution;
        this.msecExpirySession = msecExpirySession;

        // Registration happens in the constructor, so the first expiry check is due one resolution
        // interval after construction.
        scheduleService.add(msecResolution, this);
    }

    public void initialize()
    {
        // Removes the current registration of this handle before adding a new one, so the interval
        // restarts from now.
        scheduleService.remove(this);
        scheduleService.add(msecResolution, this);
    }

    public int priority() {
        return 1;
    }

    public void call() {
        log.debug("Evaluating session expiry");
        long current = timeSource.getTimeInMillis();
        List<String> expired = new ArrayList<String>();

        // determine expired sessions
        List<SessionEntry> sessions = directoryService.getSessionsCurrent();
        for (SessionEntry session : sessions) {
            long renewed = session.getRenewedDate().getTimeInMillis();
            // Example: renewed at 10000 msec with a 30000 msec expiry gives goodTil 40000, so a
            // check at 40000 or later expires the session.
            long goodTil = renewed + msecExpirySession;
            if (current >= goodTil) {
                expired.add(session.getSessionId());
            }
        }

        // Logging is skipped when nothing expired, so quiet checks only produce the debug line.
        if (!expired.isEmpty()) {
            log.info("Found expired sessions: " + Arrays.toString(expired.toArray()));
        }

        // expire sessions
        for (String session : expired) {
            // The directory returns the removed entry together with its publisher-resource pairs,
            // and the integer in each pair identifies a published item to remove.
            Pair<SessionEntry, List<Pair<PublisherResourceDescriptor, Integer>>> handles = directoryService.removeSession(session);
            for (Pair<PublisherResourceDescriptor, Integer> handle : handles.getSecond()) {
                publisherService.removePublished(handle.getSecond());
            }
        }

        // reschedule
        scheduleService.add(msecResolution, this);
    }
}
