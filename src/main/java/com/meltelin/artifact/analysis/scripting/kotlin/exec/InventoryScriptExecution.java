/*
 * Runs an inventory filter Kotlin script and routes each diagnostic it reports to the log level
 * matching its severity. Error and fatal diagnostics are also kept. Once the run returns, any kept
 * error is thrown as a RuntimeException whose message holds them joined by newlines.
 */
package com.meltelin.artifact.analysis.scripting.kotlin.exec;

import com.meltelin.artifact.analysis.scripting.kotlin.Diagnostics;
import com.meltelin.artifact.analysis.scripting.kotlin.KotlinScripting;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.script.experimental.api.ScriptDiagnostic;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class InventoryScriptExecution implements ScriptExecution {

    private static class ErrorCollectingDiagnostics implements Diagnostics {

        List<String> collectedErrors = new ArrayList<>();

        @Override
        public void accept(ScriptDiagnostic diagnostic) {
            switch (diagnostic.getSeverity()) {
                case INFO:
                    log.info(diagnostic.render(false, true, true, true));
                    break;
                case DEBUG:
                    log.debug(diagnostic.render(false, true, true, true));
                    break;
                case ERROR:
                case FATAL:
                    log.error(diagnostic.render(false, true, true, true));
                    collectedErrors.add(diagnostic.render(false, true, true, true));
                    break;
                // Warnings and any severity not listed above are logged at warn level and never
                // counted as errors.
                case WARNING:
                default:
                    log.warn(diagnostic.render(false, true, true, true));
                    break;
            }
        }

        private boolean hasErrors() {
            return !collectedErrors.isEmpty();
        }

        private String getErrorMessages() {
            return String.join("\n", collectedErrors);
        }
    }


    @Override
    public void runScript(File script, Map<String, String> params) {
        // A new collector for each call means errors from one script run never carry into the
        // next.
        ErrorCollectingDiagnostics diagnostics = new ErrorCollectingDiagnostics();
        KotlinScripting.runInventoryFilterScriptWithDiagnostic(script, params, diagnostics);

        // Errors are checked only after the script has run, so warnings alone never make the run
        // fail.
        if (diagnostics.hasErrors()) {
            throw new RuntimeException(diagnostics.getErrorMessages());
        }
    }
}
