/*
 * Stand-in for the team repository (com.ibm.team.repository.*), which no registry serves: only the
 * members that the participant, the example and the tests call.
 */
package com.ibm.team.repository.common;

/**
 * How the repository converts the line delimiters of stored text: none means the bytes are kept.
 */
public enum LineDelimiter {
    LINE_DELIMITER_NONE
}
