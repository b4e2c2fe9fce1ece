/*
 * Unchecked error whose message lives in its own field; Lombok's getter overrides getMessage.
 */
package io.tenet.dynamic_datasource.exception;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class DataSourceFailedConnectionException extends RuntimeException {
    private final String message;
}
