package com.meltelin.artifact.analysis.scripting.kotlin.exec;

import java.io.File;
import java.util.Map;

/**
 * Runs a script file with string parameters.
 */
public interface ScriptExecution {


    /**
     * Runs a kotlin script with the given parameters.
     *
     * @param script The script to run.
     * @param params The parameters to pass to the script.
     */
    void runScript(File script, Map<String, String> params);
}
