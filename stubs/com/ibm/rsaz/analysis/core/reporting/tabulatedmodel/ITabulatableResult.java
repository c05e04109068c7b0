/*
 * Stand-in for the code analyzer (com.ibm.rsaz.*, com.ibm.rsar.analysis.*, com.ibm.xtools.*), which no
 * registry serves: only the members that the participant, the example and the tests call.
 */
package com.ibm.rsaz.analysis.core.reporting.tabulatedmodel;

/**
 * A result that can be shown as a row of a table.
 */
public interface ITabulatableResult {

    Object tabulate();
}
