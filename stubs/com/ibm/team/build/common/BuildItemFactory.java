/*
 * Stand-in for the build engine (com.ibm.team.*), which no registry serves: only the members that
 * the participant, the example and the tests call.
 */
package com.ibm.team.build.common;

import java.util.HashMap;
import java.util.Map;

import com.ibm.team.build.common.model.BuildStatus;
import com.ibm.team.build.common.model.IBuildResultContribution;
import com.ibm.team.repository.common.IContent;

public class BuildItemFactory {

    public static IBuildResultContribution createBuildResultContribution() {
        return new BuildResultContribution();
    }

    private static class BuildResultContribution implements IBuildResultContribution {
        private String typeId;
        private IContent data;
        private final Map<String, String> properties = new HashMap<String, String>();
        private boolean impactsPrimaryResult;
        private String componentName;
        private String label;
        private BuildStatus status = BuildStatus.OK;

        public void setExtendedContributionTypeId(String typeId) {
            this.typeId = typeId;
        }

        public void setExtendedContributionData(IContent data) {
            this.data = data;
        }

        public void setExtendedContributionProperty(String name, String value) {
            properties.put(name, value);
        }

        public void setImpactsPrimaryResult(boolean impactsPrimaryResult) {
            this.impactsPrimaryResult = impactsPrimaryResult;
        }

        public void setComponentName(String componentName) {
            this.componentName = componentName;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setStatus(BuildStatus status) {
            this.status = status;
        }

        public String getExtendedContributionTypeId() {
            return typeId;
        }

        public IContent getExtendedContributionData() {
            return data;
        }

        public String getExtendedContributionProperty(String name) {
            return properties.get(name);
        }

        public boolean isImpactsPrimaryResult() {
            return impactsPrimaryResult;
        }

        public String getComponentName() {
            return componentName;
        }

        public String getLabel() {
            return label;
        }

        public BuildStatus getStatus() {
            return status;
        }
    }
}
