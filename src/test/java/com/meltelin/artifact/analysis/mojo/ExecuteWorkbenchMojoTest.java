/*
 * Integration tests that run the execute-workbench goal on a background thread against a freshly
 * deleted base folder, place inputs in the workbench folders, and then poll until the expected
 * output files appear before checking their contents. startWorkbench writes the control properties
 * and configures and starts the goal, awaitFiles does the bounded polling, and ids reduces an
 * inventory to its artifact ids. The second test also checks that the embedded worker server,
 * configured for mutual TLS, rejects pushes from clients that present no certificate of their own.
 */
package com.meltelin.artifact.analysis.mojo;

import com.meltelin.artifact.analysis.flow.grpc.worker.Task;
import com.meltelin.artifact.analysis.flow.grpc.worker.TaskType;
import com.meltelin.artifact.analysis.workbench.TaskUtils;
import com.meltelin.artifact.analysis.workbench.grpc.WorkerClient;

import io.grpc.ChannelCredentials;
import io.grpc.InsecureChannelCredentials;
import io.grpc.StatusRuntimeException;
import io.grpc.TlsChannelCredentials;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.processor.model.Inventory;
import org.meltelin.core.inventory.processor.reader.InventoryReader;
import org.meltelin.core.inventory.processor.writer.InventoryWriter;

class ExecuteWorkbenchMojoTest {

    @Test
    void workbenchScansFileDroppedIntoScannerInput() throws Exception {
        // not a @TempDir: the workbench threads keep polling their folders after the goal is stopped
        final File base = new File("target/test-workbench");
        final File workbench = new File(base, ".workbench");
        // Only one control property is written, so the rest of the workbench runs on its defaults.
        final Thread thread = startWorkbench(base, "analyze.scan.copyright.segmentation.enabled=false\n");

        final File input = new File(workbench, "scanner/input");
        // The archive has a single LICENSE entry holding the MIT text, and its base name
        // mit-lib-1.0 reappears in the expected output and status file names.
        ExtractMojoTest.zip(new File(input, "mit-lib-1.0.zip"), "LICENSE", Files.readString(Path.of("example/tmd/licenses/MIT/license/MIT.txt")));
        // A NOOP task in tasks/waiting checks task handling alongside the scanner; it is expected
        // to move to tasks/completed.
        TaskUtils.toJsonFile(new File(workbench, "tasks/waiting/noop-1.task.json"), Task.newBuilder()
                .setType(TaskType.NOOP).setId("noop-1").setCreated(TaskUtils.createIsoTimestamp()).build());

        final File result = new File(workbench, "scanner/output/license-scanner-inventory-mit-lib-1.0.xlsx");
        // the status is written once the consumer is done with the file
        final File status = new File(workbench, "scanner/status/mit-lib-1.0.zip.status.properties");
        final File noop = new File(workbench, "tasks/completed/noop-1.task.json");
        // awaitFiles can return before the files exist, on timeout or when the goal thread ends,
        // so the next assertion separates a finished goal from a slow one.
        awaitFiles(thread, status, noop);
        Assertions.assertTrue(thread.isAlive(), "execute-workbench returned");
        thread.interrupt();
        // The join is bounded at 10 seconds so a goal thread that ignores the interrupt cannot
        // hang the test.
        thread.join(10_000);

        // The result is read only after the status file exists, so the consumer has finished
        // writing the spreadsheet.
        final Inventory inventory = new InventoryReader().readInventory(result);
        Assertions.assertTrue(inventory.getArtifacts().get(0).get("Derived Licenses").contains("MIT"));
        Assertions.assertTrue(noop.isFile(), "NOOP task not completed");
    }

    @Test
    void portfolioIsValidatedReportedPerProjectAndDocumented() throws Exception {
        final File base = new File("target/test-workbench-portfolio").getAbsoluteFile();
        final File workbench = new File(base, ".workbench");
        final File alpha = new File(base, "portfolio/42/Alpha");
        final int port;
        // Binding port 0 gets a free port number; the socket is closed right away so the workbench
        // can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final File certificate = new File("src/test/resources/worker-tls/worker.crt").getAbsoluteFile();
        // the portfolio pushes to the workbench's own worker server, over mutual TLS
        final Thread thread = startWorkbench(base, String.join("\n", "worker.server.port=" + port,
                "worker.tls.cert=" + certificate, "worker.tls.key=" + new File(certificate.getParentFile(), "worker.key"),
                "worker.tls.trust=" + certificate,
                "worker.scanner.host=127.0.0.1", "worker.scanner.port=" + port,
                "workbench.portfolio.dir=" + new File(base, "portfolio"),
                "workbench.portfolio.report.project.name=Portfolio", "workbench.portfolio.report.project.id=0",
                "workbench.documentation.template=" + new File(base, "template"), ""));

        // The web project starts from an already validated inventory with one artifact, so its id
        // should pass straight into the project report.
        final Artifact web = new Artifact();
        web.setId("web-ui-2.0.jar");
        final Inventory webInventory = new Inventory();
        webInventory.getArtifacts().add(web);
        new InventoryWriter().writeInventory(webInventory, new File(alpha, "web/2.0/web-ui_2.0_validated.xlsx"));
        FileUtils.writeStringToFile(new File(alpha, "tools/3.1/cli_3.1_initial.yaml"), String.join("\n",
                "spdxVersion: SPDX-2.3", "dataLicense: CC0-1.0", "SPDXID: SPDXRef-DOCUMENT", "name: tools",
                "documentNamespace: https://example.org/spdx/tools",
                "creationInfo: {created: '2024-01-01T00:00:00Z', creators: ['Tool: test']}",
                "packages:",
                "- {SPDXID: SPDXRef-cli, name: cli-tool-3.1.jar, downloadLocation: NOASSERTION}",
                "- {SPDXID: SPDXRef-core, name: lib-core-1.2.jar, downloadLocation: NOASSERTION}", ""), "UTF-8");
        // The descriptor under project id 42 asks for a notice document in English, which is the
        // source of the _en suffix on the expected PDF.
        FileUtils.writeStringToFile(new File(workbench, "descriptors/42/alpha.yaml"),
                "documents:\n  notice:\n    language: en\n", "UTF-8");
        // the template build writes the reference inventory includes it receives into the document
        FileUtils.writeStringToFile(new File(base, "template/pom.xml"), String.join("\n",
                "<project><modelVersion>4.0.0</modelVersion><groupId>t</groupId><artifactId>t</artifactId>",
                "<version>1</version><packaging>pom</packaging><build><plugins><plugin>",
                "<artifactId>maven-antrun-plugin</artifactId><version>3.1.0</version><executions><execution>",
                "<phase>package</phase><goals><goal>run</goal></goals><configuration><target>",
                "<echo file=\"${output.document.file}\" message=\"${reference.inventory.includes}\"/>",
                "</target></configuration></execution></executions></plugin></plugins></build></project>"), "UTF-8");
        Files.createDirectories(base.toPath().resolve("resources"));

        final File validated = new File(alpha, "tools/3.1/cli_3.1_validated.xlsx");
        final File report = new File(alpha, "Reports/SNAPSHOT/Alpha_report.xlsx");
        final File document = new File(alpha, "Documents/SNAPSHOT/web-2.0-SDA_en.pdf");
        // All three outputs must exist before the refusal checks run, so the worker server is
        // known to be up at that point.
        awaitFiles(thread, validated, report, document);
        // callers without the workbench's certificate are refused
        for (ChannelCredentials credentials : List.of(InsecureChannelCredentials.create(),
                TlsChannelCredentials.newBuilder().trustManager(certificate).build())) {
            final WorkerClient client = new WorkerClient();
            client.initialize("127.0.0.1", String.valueOf(port), credentials);
            Assertions.assertThrows(StatusRuntimeException.class, () -> client.push(Task.newBuilder().setType(TaskType.NOOP).setId("noop-2").build()));
            client.close();
        }
        thread.interrupt();

        Assertions.assertEquals(Set.of("cli-tool-3.1.jar", "lib-core-1.2.jar"), ids(validated));
        // The report merges both projects: one id from the web inventory plus two from the tools
        // inventory gives three.
        Assertions.assertEquals(Set.of("web-ui-2.0.jar", "cli-tool-3.1.jar", "lib-core-1.2.jar"), ids(report));
        // The antrun echo writes the reference.inventory.includes value it receives, so the
        // document must equal the referenceInventoryIncludes set in startWorkbench.
        Assertions.assertEquals("inventory/*.xls*", Files.readString(document.toPath()));
    }

    private static Set<String> ids(File inventory) throws Exception {
        // Collecting into a set means duplicate ids and artifact order are not checked.
        return new InventoryReader().readInventory(inventory).getArtifacts().stream().map(Artifact::getId).collect(Collectors.toSet());
    }

    /**
     * Polls every 200 ms for up to 120 seconds and returns silently on timeout; missing files then
     * surface as failures in the caller's assertions.
     */
    private static void awaitFiles(Thread thread, File... files) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + 120_000;
        while (!Arrays.stream(files).allMatch(File::isFile) && thread.isAlive() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
    }

    private static Thread startWorkbench(File base, String properties) throws Exception {
        // Deleting the base first keeps files from an earlier run from satisfying awaitFiles at
        // once.
        FileUtils.deleteDirectory(base);
        final File propertiesFile = new File(base, "workbench.properties");
        FileUtils.writeStringToFile(propertiesFile, properties, "UTF-8");

        // The map keys are mojo parameter names; every test shares the same reference settings,
        // and only the base folder and properties differ.
        final ExecuteWorkbenchMojo mojo = ScanMojoTest.mojo(new ExecuteWorkbenchMojo(), Map.of("workbenchBaseDir", new File(base, ".workbench"),
                "workbenchControlPropertiesFile", propertiesFile, "referenceInventoryDir", new File(base, "reference"),
                "referenceInventoryIncludes", "inventory/*.xls*"));
        final Thread thread = new Thread(() -> {
            try {
                mojo.execute();
            } catch (Exception e) {
                // stopped by interrupt
            }
        });
        thread.start();
        return thread;
    }
}
