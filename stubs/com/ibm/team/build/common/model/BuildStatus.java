/*
 * Stand-in for the build engine (com.ibm.team.*), which no registry serves: only the members that
 * the participant, the example and the tests call.
 */
package com.ibm.team.build.common.model;

public enum BuildStatus {
    OK, INFO, WARNING, ERROR
}
