package id.astro.trader

import androidx.lifecycle.ViewModel
import id.astro.trader.data.mapEvalAudit
import id.astro.trader.data.mapEvalLessons
import id.astro.trader.data.mapEvalProposals
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class MainViewModel : ViewModel() {
    // Set after a manual disconnect; background refreshes are skipped while it is true.
    private var manualDisconnected = false

    private suspend fun loadEvaluationExtras() {
        // Skip the parallel requests while manually disconnected.
        if (manualDisconnected) return
        // All four requests run concurrently in this scope. If any one throws, the others are
        // cancelled and the exception propagates before state is touched.
        val extras = coroutineScope {
            val lessons = async { fetchLessons() }
            val proposals = async { fetchProposals() }
            val autoLearn = async { fetchAutoLearn() }
            val audit = async { fetchAudit() }
            listOf(lessons.await(), proposals.await(), autoLearn.await(), audit.await())
        }
        // These indices follow the order of the listOf above, so reordering either side mismatches
        // the results.
        val lessonsResult = extras[0]
        val proposalsResult = extras[1]
        val autoLearnResult = extras[2]
        val auditResult = extras[3]
        var evaluation = state.evaluation
        // Each step builds on the previous step's result, so all four sections end up in one copy
        // that is assigned to state once.
        evaluation = when {
            lessonsResult.code == 200 && lessonsResult.body != null -> mapEvalLessons(lessonsResult.body, evaluation)
            // A 404 marks the section as loaded but unavailable. Any other failure leaves the
            // section unchanged.
            lessonsResult.code == 404 -> evaluation.copy(lessonsLoaded = true, lessonsAvailable = false)
            else -> evaluation
        }
        evaluation = when {
            proposalsResult.code == 200 && proposalsResult.body != null -> mapEvalProposals(proposalsResult.body, evaluation)
            proposalsResult.code == 404 -> evaluation.copy(proposalsLoaded = true, proposalsAvailable = false)
            else -> evaluation
        }
        evaluation = when {
            // If "enabled" is absent, the current autoLearnEnabled value is kept.
            autoLearnResult.code == 200 && autoLearnResult.body != null -> evaluation.copy(
                autoLearnEnabled = autoLearnResult.body.optBoolean("enabled", evaluation.autoLearnEnabled),
                autoLearnLoaded = true,
                autoLearnAvailable = true,
            )
            autoLearnResult.code == 404 -> evaluation.copy(autoLearnLoaded = true, autoLearnAvailable = false)
            else -> evaluation
        }
        evaluation = when {
            auditResult.code == 200 && auditResult.body != null -> mapEvalAudit(auditResult.body, evaluation)
            auditResult.code == 404 -> evaluation.copy(auditLoaded = true, auditAvailable = false)
            else -> evaluation
        }
        state = state.copy(evaluation = evaluation)
    }

    /**
     * Unlike the full load, a 404 or failed response here keeps the existing values instead of
     * marking the section unavailable.
     */
    private suspend fun refreshProposalsAndAudit() {
        if (manualDisconnected) return
        val (proposalsResult, auditResult) = coroutineScope {
            val proposals = async { fetchProposals() }
            val audit = async { fetchAudit() }
            proposals.await() to audit.await()
        }
        var evaluation = state.evaluation
        if (proposalsResult.code == 200 && proposalsResult.body != null) {
            evaluation = mapEvalProposals(proposalsResult.body, evaluation)
        }
        if (auditResult.code == 200 && auditResult.body != null) {
            evaluation = mapEvalAudit(auditResult.body, evaluation)
        }
        state = state.copy(evaluation = evaluation)
    }

}
