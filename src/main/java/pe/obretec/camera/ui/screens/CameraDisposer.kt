package pe.obretec.camera.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import java.util.concurrent.ExecutorService
import pe.obretec.camera.engine.ai.HybridAnalyzer
import pe.obretec.camera.perf.PerfMonitor

class CameraDisposer(
    private val perf: PerfMonitor?,
    private val analysisExecutor: ExecutorService,
    private val analyzer: HybridAnalyzer,
) : DisposableEffectResult {
    /**
     * The perf monitor, if statistics are on, closes first, then the executor takes no new analysis
     * tasks, and the analyzer closes last.
     */
    override fun dispose() {
        perf?.close()
        analysisExecutor.shutdown()
        analyzer.close()
    }
}
