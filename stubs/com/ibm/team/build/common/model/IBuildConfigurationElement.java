/*
 * Stand-in for the build engine (com.ibm.team.*), which no registry serves: only the members that
 * the participant, the example and the tests call.
 */
package com.ibm.team.build.common.model;

public interface IBuildConfigurationElement {

    /**
     * @return the property, or null when it is not set
     */
    IConfigurationProperty getConfigurationProperty(String name);
}
