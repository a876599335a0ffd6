package com.jetbrains.toolbox.gateway;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Allows registering tool paths for the Toolbox App.
 */
public interface ToolPathRegisterService {

    /**
     * Register the paths of an installed tool.
     *
     * @param toolId a unique ID of the tool
     * @param toolPaths a list of tool paths
     * @return a future which completes when the tool's paths are registered
     */
    CompletableFuture<?> registerToolPaths(String toolId, List<String> toolPaths);
}
