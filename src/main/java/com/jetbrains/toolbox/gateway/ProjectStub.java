package com.jetbrains.toolbox.gateway;

/**
 * Represents an IDE project stub.
 */
public interface ProjectStub {
    /**
     * The project name.
     *
     * @return project name
     */
    String getName();

    /**
     * The project description.
     *
     * @return the project description
     */
    String getDescription();

    /**
     * The product code of the IDE associated with this project.
     *
     * @return The IDE product code
     */
    String getProductCode();

    /**
     * The build number of the IDE associated with this project.
     *
     * @return The IDE build number
     */
    String getBuildNumber();

    /**
     * The path of the project.
     *
     * @return The project path
     */
    String getProjectPath();

    /**
     * An optional path to the IDE; none by default.
     *
     * @return The IDE path, or null
     */
    default String getIdePath() {return null;}
}
