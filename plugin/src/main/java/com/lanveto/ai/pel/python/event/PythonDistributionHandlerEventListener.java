package com.lanveto.ai.pel.python.event;

import com.lanveto.ai.pel.distribution.PythonDistribution;

import java.util.EventListener;

/**
 * EventListener is a marker interface, so implementations can be kept in an EventListenerList.
 */
public interface PythonDistributionHandlerEventListener extends EventListener {

    /**
     * Called on changes to the {@link PythonDistribution} registration.
     *
     * @param event a {@link PythonDistributionHandlerEvent} with details.
     * @param pyDist the Python distribution this event occurred for
     */
    void pythonDistributionRegistrationChanged(PythonDistributionHandlerEvent event, PythonDistribution pyDist);

}
