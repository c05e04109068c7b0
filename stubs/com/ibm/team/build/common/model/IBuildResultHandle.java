/*
 * Stand-in for the build engine (com.ibm.team.*), which no registry serves: only the members that
 * the participant, the example and the tests call.
 */
package com.ibm.team.build.common.model;

/**
 * A reference to the result of one build.
 */
public interface IBuildResultHandle {
}
