@file:JvmName("KotlinScripting")

package com.meltelin.artifact.analysis.scripting.kotlin

import com.meltelin.artifact.analysis.scripting.kotlin.config.inventory.InventoryFilterImplicitReceiver
import com.meltelin.artifact.analysis.scripting.kotlin.config.inventory.InventoryFilterScript
import com.meltelin.artifact.analysis.scripting.kotlin.config.inventory.Predicates
import com.meltelin.artifact.analysis.scripting.kotlin.config.inventory.Transformations

import java.io.File
import java.nio.file.Path

import org.meltelin.core.inventory.processor.reader.InventoryReader
import org.meltelin.core.inventory.processor.writer.InventoryWriter

import kotlin.script.experimental.api.EvaluationResult
import kotlin.script.experimental.api.KotlinType
import kotlin.script.experimental.api.ResultValue
import kotlin.script.experimental.api.ResultWithDiagnostics
import kotlin.script.experimental.api.ScriptCompilationConfiguration
import kotlin.script.experimental.api.ScriptDiagnostic
import kotlin.script.experimental.api.ScriptEvaluationConfiguration
import kotlin.script.experimental.api.SourceCode
import kotlin.script.experimental.api.implicitReceivers
import kotlin.script.experimental.host.createCompilationConfigurationFromTemplate
import kotlin.script.experimental.host.createEvaluationConfigurationFromTemplate
import kotlin.script.experimental.host.toScriptSource
import kotlin.script.experimental.host.withDefaultsFrom
import kotlin.script.experimental.jvm.defaultJvmScriptingHostConfiguration
import kotlin.script.experimental.jvmhost.BasicJvmScriptingHost

/**
 * Basically a wrapper for the [BasicJvmScriptingHost].
 */

/**
 * Evaluates a provide source code file and reports diagnostic messages with a severity above
 * [ScriptDiagnostic.Severity.DEBUG]. In case the Script evaluates to an [Throwable] this exception is thrown.
 *
 * @param fileName A file containing a Kotlin DSL script to be processed.
 * @param params The parameters that are available in the provided [InventoryFilterScript].
 * @param diagnostics The [Diagnostics] to consume any diagnostics reported by the Kotlin scripting engine.
 *
 * @throws Throwable if a [Throwable] is returned as [ResultValue] of evaluation context.
 */
fun runInventoryFilterScriptWithDiagnostic(
    fileName: String,
    params: Map<String, String>,
    diagnostics: Diagnostics,
) = runInventoryFilterScriptInternal(params, diagnostics::accept, File(fileName).toScriptSource())

/**
 * Evaluates a provide source code file and reports diagnostic messages with a severity above
 * [ScriptDiagnostic.Severity.DEBUG]. In case the Script evaluates to an [Throwable] this exception is thrown.
 *
 * @param file A file containing a Kotlin DSL script to be processed.
 * @param params The parameters that are available in the provided [InventoryFilterScript].
 * @param diagnostics The [Diagnostics] to consume any diagnostics reported by the Kotlin scripting engine.
 *
 * @throws Throwable if a [Throwable] is returned as [ResultValue] of evaluation context.
 */
fun runInventoryFilterScriptWithDiagnostic(
    file: File,
    params: Map<String, String>,
    diagnostics: Diagnostics,
) = runInventoryFilterScriptInternal(params, diagnostics::accept, file.toScriptSource())

/**
 * Evaluates a provide source code file and reports diagnostic messages with a severity above
 * [ScriptDiagnostic.Severity.DEBUG]. In case the Script evaluates to an [Throwable] this exception is thrown.
 *
 * @param filePath A file containing a Kotlin DSL script to be processed.
 * @param params The parameters that are available in the provided [InventoryFilterScript].
 * @param diagnostics The [Diagnostics] to consume any diagnostics reported by the Kotlin scripting engine.
 *
 * @throws Throwable if a [Throwable] is returned as [ResultValue] of evaluation context.
 */
fun runInventoryFilterScriptWithDiagnostic(
    filePath: Path,
    params: Map<String, String>,
    diagnostics: Diagnostics,
) {
    // toFile only succeeds for paths on the default file system; other providers throw
    // UnsupportedOperationException.
    val file = filePath.toFile()
    runInventoryFilterScriptInternal(params, diagnostics::accept, file.toScriptSource())
}

/**
 * Evaluates a provide source code as [String] and reports diagnostic messages with a severity above
 * [ScriptDiagnostic.Severity.DEBUG]. In case the Script evaluates to an [Throwable] this exception is thrown.
 *
 * @param inlineScript A script in form of a [String] to be processed.
 * @param params The parameters that are available in the provided [InventoryFilterScript].
 * @param diagnostics The [Diagnostics] to consume any diagnostics reported by the Kotlin scripting engine.
 *
 * @throws Throwable if a [Throwable] is returned as [ResultValue] of evaluation context.
 */
fun runInlineInventoryFilterScriptWithDiagnostic(
    inlineScript: String,
    params: Map<String, String>,
    diagnostics: Diagnostics,
) = runInventoryFilterScriptInternal(params, diagnostics::accept, inlineScript.toScriptSource())

/**
 * #Internal implementation of the script evaluation by providing an [InventoryFilterScript] with the according
 * [ScriptCompilationConfiguration] and [ScriptEvaluationConfiguration] to the [BasicJvmScriptingHost]
 */
private fun runInventoryFilterScriptInternal(
    params: Map<String, String>,
    block: (ScriptDiagnostic) -> Unit,
    sourceCode: SourceCode,
) {
    // A fresh receiver with new reader, writer, predicates and transformations is built for every
    // run, so no state carries over between scripts. The params map is passed to the receiver
    // unchanged.
    val receiver = InventoryFilterImplicitReceiver(
        reader = InventoryReader(),
        writer = InventoryWriter(),
        predicates = Predicates(),
        transformations = Transformations(),
        params = params
    )

    // The compilation configuration is derived from the annotations on the InventoryFilterScript
    // template. The lambda adds nothing beyond that template.
    val compilationConfiguration =
        createCompilationConfigurationFromTemplate(
            KotlinType(InventoryFilterScript::class),
            null.withDefaultsFrom(defaultJvmScriptingHostConfiguration),
            ScriptCompilationConfiguration::class
        ) { /* UNUSED */ }

    // The evaluation configuration must name the same template type as the compilation
    // configuration, otherwise the compiled script class and the evaluation settings would not
    // agree.
    val evaluationConfiguration =
        createEvaluationConfigurationFromTemplate(
            KotlinType(InventoryFilterScript::class),
            null.withDefaultsFrom(defaultJvmScriptingHostConfiguration),
            ScriptEvaluationConfiguration::class
        ) {
            // The receiver's members become callable without qualification in the script body. The
            // order here has to match the implicit receiver types declared on the
            // InventoryFilterScript template.
            implicitReceivers(receiver)
        }

    // A new host is created per call. Compilation and evaluation both happen in this one call, and
    // nothing is cached between runs.
    val result = BasicJvmScriptingHost().eval(sourceCode, compilationConfiguration, evaluationConfiguration)

    // Reports are rendered before the success check so that diagnostics reach the caller even when
    // the script then throws or fails to compile.
    result.renderReports(block)

    if (result is ResultWithDiagnostics.Success) {
        val returnValue = result.value.returnValue
        // Only a successful evaluation is checked here; a failed compile or evaluation is surfaced
        // solely through the diagnostics rendered above and does not throw. A script that throws
        // ends up as ResultValue.Error, and rethrowing its error lets callers see the script's own
        // exception.
        if (returnValue is ResultValue.Error) throw returnValue.error
    }
}

/**
 * Severity is an enum ordered DEBUG, INFO, WARNING, ERROR, FATAL, so the strict comparison drops
 * only DEBUG and passes INFO and everything above it to the consumer.
 */
private fun <R> ResultWithDiagnostics<R>.renderReports(block: (ScriptDiagnostic) -> Unit) =
    reports.forEach { if (it.severity > ScriptDiagnostic.Severity.DEBUG) block(it) }

/**
 * This is the generic counterpart for any template type T with a single implicit receiver. Unlike
 * the filter runners, it neither renders diagnostics nor rethrows script errors; the caller must
 * inspect the returned result.
 */
inline fun <reified T : Any> evalFile(
    sourceCode: SourceCode,
    receiver: Any
): ResultWithDiagnostics<EvaluationResult> {
    // Reified T is required so that its class can be read here; this is why the function is
    // inline.
    val compilationConfiguration = createCompilationConfigurationFromTemplate(
        KotlinType(T::class),
        null.withDefaultsFrom(defaultJvmScriptingHostConfiguration),
        ScriptCompilationConfiguration::class
    ) {
    }
    val evaluationConfiguration = createEvaluationConfigurationFromTemplate(
        KotlinType(T::class),
        null.withDefaultsFrom(defaultJvmScriptingHostConfiguration),
        ScriptEvaluationConfiguration::class
    ) {
        // The receiver's runtime type must match the implicit receiver declared by T's template,
        // since receiver is accepted as Any and no type check is made here.
        implicitReceivers(receiver)
    }
    return BasicJvmScriptingHost().eval(sourceCode, compilationConfiguration, evaluationConfiguration)
}
