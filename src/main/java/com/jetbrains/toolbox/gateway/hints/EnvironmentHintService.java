package com.jetbrains.toolbox.gateway.hints;

import java.util.List;

/**
 * Takes every environment hint together as one list per call.
 */
public interface EnvironmentHintService {
    /**
     * Sets the environment hints.
     *
     * @param hints list of hints
     */
    void setEnvironmentHints(List<EnvironmentHint> hints);
}
