/*
 * Stand-in for the exception of the host's coupling library: thrown for a command that the
 * server cannot run.
 */
package de.abasoftgmbh.EVAJavaCouplingInterface.exceptions;

public class MumpsExecuteException extends Exception {

    public MumpsExecuteException(String message) {
        super(message);
    }
}
