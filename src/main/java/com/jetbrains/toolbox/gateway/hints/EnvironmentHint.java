package com.jetbrains.toolbox.gateway.hints;

import com.jetbrains.toolbox.gateway.ProjectStub;

import java.util.List;

/**
 * A named hint tied to one environment, carrying the projects it could open and ending in either
 * accept or reject.
 */
public interface EnvironmentHint {
    /**
     * Uniquely identifies this hint.
     *
     * @return hint id
     */
    String getId();

    /**
     * A hint name to display to the user.
     *
     * @return hint name
     */
    String getName();

    /**
     * A short hint description.
     *
     * @return hint description
     */
    String getDescription();

    /**
     * The environment ID the hint relates to.
     *
     * @return environment ID
     */
    String getEnvironmentId();

    /**
     * Source of the hint.
     *
     * @return source
     */
    String getSource();

    /**
     * Information about the projects to potentially open in the IDE, if user accepts the hint.
     *
     * @return projects to open
     */
    List<ProjectStub> getProjectStubs();

    /**
     * accept and reject take no arguments and return nothing, so the outcome is kept by the
     * implementation.
     */
    void accept();

    void reject();
}
