package com.meltelin.artifact.analysis.mojo;

import com.meltelin.artifact.analysis.flow.InventoryResult;
import com.meltelin.artifact.analysis.flow.ResolverFlow;
import com.meltelin.artifact.analysis.flow.ResolverFlowParam;
import com.meltelin.artifact.analysis.maven.AbstractTermsMetaDataBasedMojo;
import com.meltelin.artifact.analysis.model.DefaultPropertyProvider;
import com.meltelin.artifact.analysis.utils.FileUtils;
import com.meltelin.resource.InventoryResource;

import java.io.File;

import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.reader.InventoryReader;
import org.meltelin.core.inventory.processor.writer.InventoryWriter;

/**
 * Maven goal "resolve-artifacts". It reads the input inventory, runs the resolver flow, and writes
 * the resolved inventory to outputInventoryFile.
 */
@Mojo(name = "resolve-artifacts", defaultPhase = LifecyclePhase.COMPILE)
public class ResolverMojo extends AbstractTermsMetaDataBasedMojo {
    /** Location of the file with the input inventory */
    @Parameter(required = true)
    private File inputInventoryFile;

    /**  Location of the file for the output inventory */
    @Parameter(required = true)
    private File outputInventoryFile;

    /** Location of the artifact resolver configuration. */
    @Parameter(required = true)
    private File artifactResolverConfig;

    /** Location of the proxy config */
    @Parameter(required = true)
    private File proxyConfig;

    /** Location where downloads are stored. */
    @Parameter
    private File downloadBaseDir;


    @Override
    protected void doRun() throws Exception {

        // prepare flow configuration with all parameters
        final ResolverFlowParam resolverFlowParam = new ResolverFlowParam();

        // read inventory from specified location and wrap it into an InventoryResource,
        // as it is required by ResolverFlow
        final Inventory inputInventory = new InventoryReader().readInventory(inputInventoryFile);
        resolverFlowParam.withInventory(InventoryResource.fromInventory(inputInventory));

        // The download dir, proxy config and resolver config reach the flow only through this
        // provider, under the keys set below.
        DefaultPropertyProvider propertyProvider = new DefaultPropertyProvider();
        if (this.downloadBaseDir != null) {
            propertyProvider.setProperty("artifact.resolver.download.dir", this.downloadBaseDir.getPath());
        } else {
            // Without a configured download dir, the key is still set, explicitly with a null
            // value.
            propertyProvider.setProperty("artifact.resolver.download.dir", null);
        }
        // proxyConfig and artifactResolverConfig are required parameters, so Maven ensures they
        // are set before getPath() is called.
        propertyProvider.setProperty("artifact.resolver.proxy.config", proxyConfig.getPath());
        propertyProvider.setProperty("artifact.resolver.config", artifactResolverConfig.getPath());
        resolverFlowParam.configuredBy(propertyProvider);

        // run flow
        final ResolverFlow resolverFlow = new ResolverFlow();
        final InventoryResult result = resolverFlow.process(resolverFlowParam);

        // write updated inventory to specified location
        final Inventory resolvedInventory = result.getInventoryResource().getInventory();
        final InventoryWriter writer = new InventoryWriter();
        // A bare file name such as "out.xls" has no parent, so there is no directory to create.
        if (outputInventoryFile.getParentFile() != null) {
            FileUtils.forceMkdir(outputInventoryFile.getParentFile());
        }
        writer.writeInventory(resolvedInventory, outputInventoryFile);
    }
}
