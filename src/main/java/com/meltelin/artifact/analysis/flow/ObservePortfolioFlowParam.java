/*
 * Holds the four collaborators the observe-portfolio flow reads on every pass: the portfolio and
 * workbench base directories, the worker client for PROCESS tasks and the queue for report and
 * descriptor tasks. Instances come from the nested builder, which hands whatever was set, null for
 * anything left unset, straight to the constructor without checks.
 */
package com.meltelin.artifact.analysis.flow;

import com.meltelin.artifact.analysis.model.PropertyProvider;
import com.meltelin.artifact.analysis.workbench.WorkbenchTaskQueue;
import com.meltelin.artifact.analysis.workbench.grpc.WorkerClient;

import java.io.File;

public class ObservePortfolioFlowParam extends ConfiguredFlowParam<ObservePortfolioFlowParam> {

    private File portfolioBaseDir;
    private WorkerClient workerClient;
    private WorkbenchTaskQueue workbenchTaskQueue;
    private File workbenchBaseDir;

    /**
     * Overridden to return the concrete parameter type; the configuration itself is done by the
     * superclass.
     */
    @Override
    public ObservePortfolioFlowParam configuredBy(PropertyProvider propertyProvider) {
        return super.configuredBy(propertyProvider);
    }

    /**
     * Accepts parameters required by the observe portfolio flow.
     *
     * @param portfolioBaseDir   Base directory of the portfolio.
     * @param workerClient       Worker client being used to push tasks to.
     * @param workbenchTaskQueue Queue used to schedule report and asset descriptor tasks.
     * @param workbenchBaseDir   Base directory of the workbench.
     */
    ObservePortfolioFlowParam(File portfolioBaseDir, WorkerClient workerClient, WorkbenchTaskQueue workbenchTaskQueue, File workbenchBaseDir) {
        this.portfolioBaseDir = portfolioBaseDir;
        this.workerClient = workerClient;
        this.workbenchTaskQueue = workbenchTaskQueue;
        this.workbenchBaseDir = workbenchBaseDir;
    }

    /**
     * Returns a fresh, empty builder on each call, so builders are never shared between callers.
     */
    public static ObservePortfolioFlowParamBuilder builder() {
        return new ObservePortfolioFlowParamBuilder();
    }

    public File getPortfolioBaseDir() {
        return portfolioBaseDir;
    }

    public WorkerClient getWorkerClient() {
        return workerClient;
    }

    public WorkbenchTaskQueue getWorkbenchTaskQueue() {
        return workbenchTaskQueue;
    }

    public File getWorkbenchBaseDir() {
        return workbenchBaseDir;
    }

    /**
     * Mutable builder whose setters return the same builder for chaining; build may be called
     * repeatedly, each call creating a new parameter object from the current values.
     */
    public static class ObservePortfolioFlowParamBuilder {
        private File portfolioBaseDir;
        private WorkerClient workerClient;
        private WorkbenchTaskQueue workbenchTaskQueue;
        private File workbenchBaseDir;

        ObservePortfolioFlowParamBuilder() {
        }

        public ObservePortfolioFlowParamBuilder portfolioBaseDir(File portfolioBaseDir) {
            this.portfolioBaseDir = portfolioBaseDir;
            return this;
        }

        public ObservePortfolioFlowParamBuilder workerClient(WorkerClient workerClient) {
            this.workerClient = workerClient;
            return this;
        }

        public ObservePortfolioFlowParamBuilder workbenchTaskQueue(WorkbenchTaskQueue workbenchTaskQueue) {
            this.workbenchTaskQueue = workbenchTaskQueue;
            return this;
        }

        public ObservePortfolioFlowParamBuilder workbenchBaseDir(File workbenchBaseDir) {
            this.workbenchBaseDir = workbenchBaseDir;
            return this;
        }

        public ObservePortfolioFlowParam build() {
            return new ObservePortfolioFlowParam(portfolioBaseDir, workerClient, workbenchTaskQueue, workbenchBaseDir);
        }

        @Override
        public String toString() {
            // Includes each collaborator's own toString, so it shows the configured values when
            // logged.
            return "ObservePortfolioFlowParam.ObservePortfolioFlowParamBuilder(portfolioBaseDir=" + this.portfolioBaseDir + ", workerClient=" + this.workerClient + ", workbenchTaskQueue=" + this.workbenchTaskQueue + ", workbenchBaseDir=" + this.workbenchBaseDir + ")";
        }
    }
}
