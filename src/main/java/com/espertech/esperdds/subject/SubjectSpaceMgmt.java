/*
 * Compiles the configured subject spaces into SubjectSpaceDesc objects and routes each resource
 * row to the channel bound to the first space that accepts it. The constructor first only warns
 * about spaces with no channel or with several channels. It then compiles every expression against
 * one engine, failing with ConfigurationException on the first invalid one. getChannel scans
 * spaces in the config map's iteration order and channels in list order, so both orders decide
 * which channel wins.
 */
package com.espertech.esperdds.subject;

import com.espertech.esper.client.EPServiceProviderManager;
import com.espertech.esper.collection.Pair;
import com.espertech.esper.core.service.EPServiceProviderSPI;
import com.espertech.esper.epl.expression.ExprNode;
import com.espertech.esperdds.client.config.Channel;
import com.espertech.esperdds.client.config.ConfigurationException;
import com.espertech.esperdds.client.config.SubjectSpace;
import com.espertech.esperdds.spi.resource.LogicalResourceRow;
import com.espertech.esperdds.util.GeneralExpressionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SubjectSpaceMgmt {
    private static Log log = LogFactory.getLog(SubjectSpaceMgmt.class);

    private final Map<String, SubjectSpace> config;
    /**
     * Channels in configuration order; channels with a null subject space are never chosen.
     */
    private final List<Channel> channels;
    /**
     * One descriptor per configured space, added in map iteration order, which is the order
     * getChannel tries them in.
     */
    private final List<SubjectSpaceDesc> spaces;

    public SubjectSpaceMgmt(Map<String, SubjectSpace> config, List<Channel> channels) {
        this.spaces = new ArrayList<SubjectSpaceDesc>();
        this.config = config;
        this.channels = channels;

        // With no provider registered yet, the default one is created so that the URI array read
        // on the next line has at least one element.
        if (EPServiceProviderManager.getProviderURIs().length == 0) {
            EPServiceProviderManager.getDefaultProvider();
        }
        // All expressions are compiled with the engine of whichever provider URI comes first.
        EPServiceProviderSPI engine = (EPServiceProviderSPI) EPServiceProviderManager.getProvider(EPServiceProviderManager.getProviderURIs()[0]);

        // check that we have a channel for each subject space
        for (Map.Entry<String, SubjectSpace> subject : config.entrySet()) {
            // Missing or duplicate channels only produce warnings here; a row that later lands in
            // a space without a channel makes getChannel throw instead.
            Channel found = null;
            for (Channel channel : channels) {
                if (channel.getSubjectSpace() == null) {
                    continue;
                }
                if (channel.getSubjectSpace().equals(subject.getKey())) {
                    // found only serves to notice a second match, so one warning is logged for
                    // each extra channel on the same space.
                    if (found != null) {
                        log.warn("Subject space '" + subject.getKey() + "' has multiple channels assigned, the system will use the first channel for the subject space.");
                    }
                    found = channel;
                }
            }
            if (found == null) {
                log.warn("Subject space '" + subject.getKey() + "' has no channel assigned.");
            }
        }

        for (Map.Entry<String, SubjectSpace> space : config.entrySet()) {
            List<SubjectSpaceExpr> entries = new ArrayList<SubjectSpaceExpr>();
            // The descriptor is created with the list that is filled below, so it sees every
            // expression added to that list.
            SubjectSpaceDesc desc = new SubjectSpaceDesc(space.getKey(), entries);
            spaces.add(desc);

            for (SubjectSpace.SubjectSpaceEntry entry : space.getValue().getExpressions()) {
                // The second element carries an error message and the first the compiled node; a
                // non-null message aborts construction.
                Pair<ExprNode, String> pair = GeneralExpressionUtil.compileValidateSubscriptionExpr(engine, entry.getExpression());
                if (pair.getSecond() != null) {
                    throw new ConfigurationException("Invalid subject space expression '" + entry.getExpression() + "' for subject space '" + space.getKey() + "' : " + pair.getSecond());
                }
                // Configuration order is kept, since appliesTo lets the last matching expression
                // decide.
                entries.add(new SubjectSpaceExpr(entry.isIncludes(), pair.getFirst()));
            }
        }
    }

    /**
     * Picks the first space whose appliesTo accepts the row, then the first channel naming that
     * space. A space with no expressions accepts every row, so spaces after it are never reached.
     */
    public Channel getChannel(LogicalResourceRow logicalResourceRow) throws SubjectSpaceException {

        SubjectSpaceDesc found = null;
        for (SubjectSpaceDesc space : spaces) {
            if (space.appliesTo(logicalResourceRow)) {
                found = space;
                break;
            }
        }
        if (found == null) {
            throw new SubjectSpaceException("No subject space applies to the targeted resource " + logicalResourceRow.toString());
        }
        for (Channel channel : channels) {
            if (channel.getSubjectSpace() == null) {
                continue;
            }
            if (channel.getSubjectSpace().equals(found.getName())) {
                return channel;
            }
        }
        throw new SubjectSpaceException("No channel assigned to subject space '" + found.getName() + "'");
    }
}
