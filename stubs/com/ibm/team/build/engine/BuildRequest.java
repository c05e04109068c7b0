/*
 * Stand-in for the build engine (com.ibm.team.*), which no registry serves: only the members that
 * the participant, the example and the tests call.
 */
package com.ibm.team.build.engine;

import java.util.Map;

import com.ibm.team.build.common.model.IBuildConfigurationElement;
import com.ibm.team.build.common.model.IBuildDefinitionInstance;
import com.ibm.team.build.common.model.IBuildRequest;

/**
 * A build request of a definition, with the properties of its configuration elements, and the
 * result that it is recorded on.
 */
public class BuildRequest implements IBuildRequest, IBuildDefinitionInstance {

    private final String buildDefinitionId;
    private final Map<String, Map<String, String>> configurationElements;
    private final BuildResult buildResult = new BuildResult();

    /**
     * @param configurationElements the properties (name to value) of each configuration element id
     */
    public BuildRequest(String buildDefinitionId, Map<String, Map<String, String>> configurationElements) {
        this.buildDefinitionId = buildDefinitionId;
        this.configurationElements = configurationElements;
    }

    public BuildResult getBuildResult() {
        return buildResult;
    }

    public IBuildDefinitionInstance getBuildDefinitionInstance() {
        return this;
    }

    public String getBuildDefinitionId() {
        return buildDefinitionId;
    }

    public IBuildConfigurationElement getConfigurationElement(String elementId) {
        final Map<String, String> properties = configurationElements.get(elementId);
        if (properties == null) {
            return null;
        }
        return name -> properties.containsKey(name) ? () -> properties.get(name) : null;
    }
}
