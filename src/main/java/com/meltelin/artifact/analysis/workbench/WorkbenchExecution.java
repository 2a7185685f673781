/*
 * Starts and keeps running a file-based workbench under one base directory. The constructor sets
 * up the utilities with the normalization metadata and creates the task queue under tasks;
 * configureReferenceInventory, if used, must come before executeWorkbench, which reads those
 * fields. executeWorkbench loads every setting from the control properties file, builds the
 * optional gRPC worker clients and server, and registers the task executors. It then hands
 * long-running jobs to a thread pool: the input folder observer, the document flow polled every
 * two seconds and, when configured, the portfolio loop and the worker server. The calling thread
 * then waits, checking every two seconds, until the pool terminates.
 */
package com.meltelin.artifact.analysis.workbench;

import com.meltelin.artifact.analysis.flow.AssetDescriptorExecutionFlowParam;
import com.meltelin.artifact.analysis.flow.DocumentFlow;
import com.meltelin.artifact.analysis.flow.DocumentFlowParam;
import com.meltelin.artifact.analysis.flow.ObserveFolderFlow;
import com.meltelin.artifact.analysis.flow.ObserveFolderFlowParam;
import com.meltelin.artifact.analysis.flow.ObservePortfolioFlow;
import com.meltelin.artifact.analysis.flow.ObservePortfolioFlowParam;
import com.meltelin.artifact.analysis.flow.ResolverFlowParam;
import com.meltelin.artifact.analysis.flow.ScanConsumer;
import com.meltelin.artifact.analysis.flow.ScanFlowParam;
import com.meltelin.artifact.analysis.model.DefaultPropertyProvider;
import com.meltelin.artifact.analysis.model.PropertyProvider;
import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.artifact.analysis.utils.InventoryUtils;
import com.meltelin.artifact.analysis.utils.PropertyUtils;
import com.meltelin.artifact.analysis.workbench.executors.AssetDescriptorTaskExecutor;
import com.meltelin.artifact.analysis.workbench.executors.NoopTaskExecutor;
import com.meltelin.artifact.analysis.workbench.executors.OverallReportTaskExecutor;
import com.meltelin.artifact.analysis.workbench.executors.PrepareTransferTaskExecutor;
import com.meltelin.artifact.analysis.workbench.executors.ReportTaskExecutor;
import com.meltelin.artifact.analysis.workbench.executors.ResolveTaskExecutor;
import com.meltelin.artifact.analysis.workbench.executors.ScanTaskExecutor;
import com.meltelin.artifact.analysis.workbench.grpc.WorkerClient;
import com.meltelin.artifact.analysis.workbench.grpc.WorkerServer;
import com.meltelin.artifact.terms.model.LicenseTextProvider;
import com.meltelin.artifact.terms.model.NormalizationMetaData;
import com.meltelin.resource.InventoryDirResource;

import io.grpc.ChannelCredentials;
import io.grpc.InsecureChannelCredentials;
import io.grpc.InsecureServerCredentials;
import io.grpc.ServerCredentials;
import io.grpc.TlsChannelCredentials;
import io.grpc.TlsServerCredentials;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WorkbenchExecution orchestrates the overall workbench process, managing tasks, worker clients, document flows, and scanning processes.
 */
public class WorkbenchExecution {

    private static final Logger LOG = LoggerFactory.getLogger(WorkbenchExecution.class);

    // workbench directories, configuration files, task queue
    private final File workbenchBaseDir;
    private final File workbenchControlPropertiesFile;
    private final NormalizationMetaData normalizationMetaData;
    private final LicenseTextProvider licenseTextProvider;
    private final WorkbenchTaskQueue workbenchTaskQueue;

    // reference inventory
    private File referenceInventoryDir;
    /**
     * Default file pattern for reference inventories; the directory stays null until
     * configureReferenceInventory sets it.
     */
    private String referenceInventoryIncludes = "inventory/*.xls*";

    public WorkbenchExecution(
            NormalizationMetaData normalizationMetaData, LicenseTextProvider licenseTextProvider,
            File workbenchBaseDir, File workbenchControlPropertiesFile) {

        // The utilities are initialized first, so any flow or executor created later works with
        // this metadata.
        InventoryUtils.initialize(normalizationMetaData);
        WorkbenchUtils.initialize(normalizationMetaData);

        this.normalizationMetaData = normalizationMetaData;
        this.licenseTextProvider = licenseTextProvider;

        // workbench directories and control properties
        this.workbenchBaseDir = workbenchBaseDir;
        this.workbenchControlPropertiesFile = workbenchControlPropertiesFile;

        // create task queue
        this.workbenchTaskQueue = new WorkbenchTaskQueue(new File(workbenchBaseDir, "tasks"));
    }

    /**
     * Affects only later calls: executeWorkbench and the param factories read these fields when
     * they build the reference inventory resource and the flow params.
     */
    public void configureReferenceInventory(File referenceInventoryDir, String referenceInventoryIncludes) {
        this.referenceInventoryDir = referenceInventoryDir;
        this.referenceInventoryIncludes = referenceInventoryIncludes;
    }

    /**
     * Executes the workbench.
     *
     * @throws Exception if any error occurs during the execution.
     */
    public void executeWorkbench() throws Exception {

        // scanner directories
        final File scannerInputDir = new File(workbenchBaseDir, "scanner/input");
        // Layout under the base dir: scanner/input is observed, results go to scanner/output,
        // status goes to scanner/status, and the temporary dir sits inside scanner/analysis.
        final File scannerOutputDir = new File(workbenchBaseDir, "scanner/output");
        final File scannerAnalysisDir = new File(workbenchBaseDir, "scanner/analysis");
        final File scannerTmpBaseDir = new File(workbenchBaseDir, "scanner/analysis/tmp");
        final File scannerStatusBaseDir = new File(workbenchBaseDir, "scanner/status");

        // document directory
        final File documentBaseDir = new File(workbenchBaseDir, "documents");

        // portfolio directory
        final File portfolioSyncBaseDir = new File(workbenchBaseDir, "portfolio");

        // create property provider
        final DefaultPropertyProvider propertyProvider = createPropertyProvider();

        // create worker clients and worker server
        final WorkerClient scanWorkerClient = initializeScanWorkerClient(propertyProvider);
        // Each client is null unless both its host and its port are set, and the server is null
        // unless worker.server.port is set. The control client is passed on to
        // PrepareTransferTaskExecutor even when it is null.
        final WorkerClient controlWorkerClient = initializeControlWorkerClient(propertyProvider);
        final WorkerServer workerServer = initializeWorkerServer(propertyProvider, portfolioSyncBaseDir, workbenchTaskQueue);

        // create parameter for the scan flow template
        final ScanFlowParam scanFlowParamTemplate = createScanFlowParam(normalizationMetaData, licenseTextProvider, propertyProvider, scannerAnalysisDir);

        // resolver flow param template
        final ResolverFlowParam resolverFlowParamTemplate = new ResolverFlowParam();
        resolverFlowParamTemplate.configuredBy(propertyProvider);

        // attach reference inventory
        final InventoryDirResource referenceInventoryResource = InventoryDirResource.attach(referenceInventoryDir, referenceInventoryIncludes);

        // register task executors
        workbenchTaskQueue.add(new ResolveTaskExecutor(resolverFlowParamTemplate));
        // The scan executor and the ScanConsumer below share the same ScanFlowParam instance, and
        // both report executors share one reference inventory resource.
        workbenchTaskQueue.add(new ScanTaskExecutor(scanFlowParamTemplate));
        workbenchTaskQueue.add(new PrepareTransferTaskExecutor(controlWorkerClient));
        workbenchTaskQueue.add(new ReportTaskExecutor(referenceInventoryResource));
        workbenchTaskQueue.add(new OverallReportTaskExecutor(referenceInventoryResource));
        workbenchTaskQueue.add(new AssetDescriptorTaskExecutor(createAssetDescriptorExecutionFlowParam(propertyProvider)));
        workbenchTaskQueue.add(new NoopTaskExecutor());

        // create a scan consumer processing the input artifacts
        final Consumer<File> consumer = new ScanConsumer(scannerAnalysisDir, scannerTmpBaseDir, scannerOutputDir, referenceInventoryResource, scanFlowParamTemplate);

        // create a folder observation flow
        final ObserveFolderFlowParam observeFolderFlowParam = createObserveFolderParam(
                scannerInputDir, scannerTmpBaseDir, scannerStatusBaseDir, consumer, propertyProvider);

        // make sure that the structure in O.F.P. is consistent
        FileUtils.forceMkdir(observeFolderFlowParam.getObservationDir());
        // The observed folder is created if it is missing, and the temporary dir is deleted and
        // recreated, so nothing from an earlier run remains in it at startup.
        FileUtils.deleteDirectory(observeFolderFlowParam.getTmpBaseDir());
        FileUtils.forceMkdir(observeFolderFlowParam.getTmpBaseDir());

        // create document flow
        final DocumentFlowParam documentFlowParam = createDocumentFlowParam(propertyProvider, documentBaseDir, scannerOutputDir);

        // start processing of task queue
        workbenchTaskQueue.startProcessing();

        // submit handler for observer and document flow
        final ExecutorService executor = Executors.newFixedThreadPool(6);

        // At most four long-running jobs are submitted, so the pool of six gives each one its own
        // thread.
        executor.execute(() -> new ObserveFolderFlow().process(observeFolderFlowParam));

        // validate if the 'portfolio.dir' directory is configured
        final String portfolioBaseDir = propertyProvider.getProperty("workbench.portfolio.dir");
        // The portfolio loop needs both workbench.portfolio.dir and a scan worker client, that is,
        // worker.scanner.host and worker.scanner.port as well.
        if (portfolioBaseDir != null && scanWorkerClient != null) {
            // create portfolio observation flow parameter
            final ObservePortfolioFlowParam observePortfolioFlowParam = ObservePortfolioFlowParam.builder()
                    .portfolioBaseDir(new File(portfolioBaseDir))
                    .workerClient(scanWorkerClient)
                    .workbenchTaskQueue(workbenchTaskQueue)
                    .workbenchBaseDir(workbenchBaseDir)
                    .build();

            // configure portfolio observation flow parameter
            observePortfolioFlowParam.configuredBy(propertyProvider);

            executor.execute(() -> new ObservePortfolioFlow().loop(observePortfolioFlowParam));
        }

        if (workerServer != null) {
            // start worker server
            executor.execute(workerServer::startBlocking);
        }

        // Document loop: it waits two seconds before each DocumentFlow run. An interrupt is
        // swallowed and a failing run is only logged, so in both cases the loop keeps going.
        executor.execute(() -> {
            while (true) {
                try {
                    Thread.sleep(2000); // polling interval
                } catch (InterruptedException e) {
                    // ignore
                }
                try {
                    new DocumentFlow().process(documentFlowParam);
                } catch (Exception e) {
                    LOG.error(e.getMessage(), e);
                }
            }
        });

        // Keeps executeWorkbench from returning while the submitted jobs run; termination is
        // checked every two seconds.
        while (!executor.isTerminated()) {
            Thread.sleep(2000); // polling interval
        }
    }

    /**
     * Reads the reference inventory fields, so the result reflects configureReferenceInventory
     * only if that method was called earlier.
     */
    private AssetDescriptorExecutionFlowParam createAssetDescriptorExecutionFlowParam(PropertyProvider propertyProvider) {
        return new AssetDescriptorExecutionFlowParam()
                .withWorkbenchBaseDir(workbenchBaseDir)
                .withReferenceInventory(referenceInventoryDir, referenceInventoryIncludes)
                .usingNormalizationMetaData(normalizationMetaData)
                .configuredBy(propertyProvider);
    }

    /**
     * The scanner and controller clients differ only in their property keys; both get credentials
     * from the same worker.tls settings.
     */
    private WorkerClient initializeScanWorkerClient(DefaultPropertyProvider propertyProvider) throws IOException {
        final String workerHost = propertyProvider.getProperty("worker.scanner.host");
        final String workerPort = propertyProvider.getProperty("worker.scanner.port");

        return initializeWorkerClient(workerHost, workerPort, propertyProvider);
    }

    private WorkerClient initializeControlWorkerClient(DefaultPropertyProvider propertyProvider) throws IOException {
        final String workerHost = propertyProvider.getProperty("worker.controller.host");
        final String workerPort = propertyProvider.getProperty("worker.controller.port");

        return initializeWorkerClient(workerHost, workerPort, propertyProvider);
    }

    /**
     * Returns null when either value is missing; apart from that, the values are not checked here.
     */
    private WorkerClient initializeWorkerClient(String workerHost, String workerPort, DefaultPropertyProvider propertyProvider) throws IOException {
        WorkerClient workerClient = null;
        if (workerHost != null && workerPort != null) {
            // initialize worker client
            workerClient = new WorkerClient();
            workerClient.initialize(workerHost, workerPort, createChannelCredentials(propertyProvider));
        }
        return workerClient;
    }

    private WorkerServer initializeWorkerServer(
            DefaultPropertyProvider propertyProvider, File portfolioSyncBaseDir, WorkbenchTaskQueue taskQueue) throws IOException {
        // A non-numeric worker.server.port makes Integer.parseInt throw NumberFormatException,
        // which propagates out of executeWorkbench before the task queue starts.
        final String workerPort = propertyProvider.getProperty("worker.server.port");
        WorkerServer workerServer = null;
        if (workerPort != null) {
            // initialize worker server
            workerServer = new WorkerServer();
            workerServer.initialize(Integer.parseInt(workerPort), portfolioSyncBaseDir, workbenchTaskQueue, createServerCredentials(propertyProvider));
        }
        return workerServer;
    }

    /**
     * With {@code worker.tls.cert}, {@code worker.tls.key} and {@code worker.tls.trust} (PEM files) the worker server and
     * clients use mutual TLS: each side presents the certificate and accepts only peers whose certificate the trust file
     * holds or has signed. Without them the worker connections are plaintext and unauthenticated.
     */
    private ServerCredentials createServerCredentials(DefaultPropertyProvider propertyProvider) throws IOException {
        // Only the presence of worker.tls.cert decides the mode. Once it is set, worker.tls.key
        // and worker.tls.trust must be set too, since new File(null) throws NullPointerException.
        final String certificate = propertyProvider.getProperty("worker.tls.cert");
        if (certificate == null) {
            return InsecureServerCredentials.create();
        }
        return TlsServerCredentials.newBuilder()
                .keyManager(new File(certificate), new File(propertyProvider.getProperty("worker.tls.key")))
                .trustManager(new File(propertyProvider.getProperty("worker.tls.trust")))
                .clientAuth(TlsServerCredentials.ClientAuth.REQUIRE).build();
    }

    private ChannelCredentials createChannelCredentials(DefaultPropertyProvider propertyProvider) throws IOException {
        // Uses the same keys and the same rule as createServerCredentials; the client
        // authentication setting lives on the server side only.
        final String certificate = propertyProvider.getProperty("worker.tls.cert");
        if (certificate == null) {
            return InsecureChannelCredentials.create();
        }
        return TlsChannelCredentials.newBuilder()
                .keyManager(new File(certificate), new File(propertyProvider.getProperty("worker.tls.key")))
                .trustManager(new File(propertyProvider.getProperty("worker.tls.trust"))).build();
    }

    /**
     * Mind the argument order: this method takes tmp before status, while the
     * ObserveFolderFlowParam constructor takes status before tmp.
     */
    private ObserveFolderFlowParam createObserveFolderParam(
            File scannerInputDir, File scannerTmpBaseDir, File scannerStatusDir, Consumer<File> consumer, PropertyProvider propertyProvider) {
        final ObserveFolderFlowParam param =
                new ObserveFolderFlowParam(scannerInputDir, scannerStatusDir, scannerTmpBaseDir, consumer);
        param.configuredBy(propertyProvider);
        return param;
    }

    private ScanFlowParam createScanFlowParam(NormalizationMetaData normalizationMetaData, LicenseTextProvider licenseTextProvider, DefaultPropertyProvider propertyProvider, File scannerAnalysisDir) {
        return ScanFlowParam.build()
                .using(normalizationMetaData)
                .using(licenseTextProvider)
                .using(scannerAnalysisDir)
                .configuredBy(propertyProvider);
    }

    /**
     * Every property used by this class comes from the one control properties file, which is
     * loaded anew on each call.
     */
    private DefaultPropertyProvider createPropertyProvider() {
        final DefaultPropertyProvider propertyProvider = new DefaultPropertyProvider();

        final Properties properties = PropertyUtils.loadProperties(workbenchControlPropertiesFile);
        propertyProvider.putAll(properties);
        return propertyProvider;
    }

    /**
     * Documents live under documents, in output, tmp and document-control.xlsx. The pattern picks
     * up scanner inventories from scannerOutputDir, the same directory given to the ScanConsumer
     * as its output dir, and this ties the scan flow to the document flow.
     */
    public DocumentFlowParam createDocumentFlowParam(PropertyProvider propertyProvider, File documentBaseDir, File scannerOutputDir) {
        final String sourceInventoryPattern = "license-scanner-inventory-*.xls*";

        final File documentOutputDir = new File(documentBaseDir, "output");
        final File documentTempBaseDir = new File(documentBaseDir, "tmp");
        final File documentControlFile = new File(documentBaseDir, "document-control.xlsx");

        final DocumentFlowParam documentFlowParam = new DocumentFlowParam()
                .withDocumentControl(documentControlFile)
                .useScannerOutputDir(scannerOutputDir)
                .useScannerInventoryOutputPattern(sourceInventoryPattern)
                .useTempBaseDir(documentTempBaseDir)
                .publishResultsTo(documentOutputDir)
                .using(normalizationMetaData)
                .using(licenseTextProvider)
                .withReferenceInventory(referenceInventoryDir, referenceInventoryIncludes);

        // Property-based settings are applied after the fixed directories and resources above have
        // been set.
        documentFlowParam.configuredBy(propertyProvider);

        return documentFlowParam;
    }

}
