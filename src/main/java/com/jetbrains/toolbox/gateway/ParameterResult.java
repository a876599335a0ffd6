package com.jetbrains.toolbox.gateway;

/**
 * A parameter entered in the new-parameter dialog: its name and its value.
 */
public record ParameterResult(String key, String value) {
}
