package com.meltelin.artifact.analysis.scripting.kotlin

import java.util.function.Consumer

import kotlin.script.experimental.api.ScriptDiagnostic

/**
 * Simple interface to pass diagnostic reports to.
 */
interface Diagnostics : Consumer<ScriptDiagnostic>
