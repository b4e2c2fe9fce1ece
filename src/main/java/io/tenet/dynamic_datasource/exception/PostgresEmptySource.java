/*
 * Unchecked error; its message field backs the generated getMessage.
 */
package io.tenet.dynamic_datasource.exception;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class PostgresEmptySource extends RuntimeException {
    private final String message;
}
