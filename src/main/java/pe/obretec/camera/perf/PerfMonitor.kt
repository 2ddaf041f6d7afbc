/*
 * Collects timing, memory, battery and CPU figures for a camera analysis session and serializes
 * them into a performance.json report. Callers feed it three events: onIncomingFrame for each
 * frame received, onAnalyzed when a result is published, and onDisplayedFrame when the UI draws.
 * The pending fields carry the last published result from onAnalyzed to the next onDisplayedFrame,
 * which measures display latency from them. The event methods and buildJson synchronize on the
 * instance and share the sample lists and counters. onAnalyzed throttles memory sampling and
 * queues a report about every 10 s on a single writer thread. close comes last: after it, analysis
 * and display events are ignored and a final report is written on the caller's thread.
 */
package pe.obretec.camera.perf

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.Debug
import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import pe.obretec.camera.model.CompositionResult

class PerfMonitor(private val context: Context) {

    /**
     * The monotonic start measures duration and opens the first fps window, while startedEpoch
     * anchors wall-clock time, so generatedAt is startedEpoch plus elapsed duration and ignores
     * clock changes during the run.
     */
    private val startedElapsed = SystemClock.elapsedRealtime()
    private val startedEpoch = System.currentTimeMillis()
    /**
     * The run id is the start epoch in ms, and it tags every log line and report of this session.
     */
    private val runId = startedEpoch

    /**
     * These lists grow for the whole session, and the capacities only presize them. Each list
     * feeds one stats block in the report.
     */
    private val analysisMs = ArrayList<Long>(2048)
    private val sensorToResultMs = ArrayList<Long>(2048)
    private val arrivalToResultMs = ArrayList<Long>(2048)
    private val publishToDisplayMs = ArrayList<Long>(256)
    private val sensorToDisplayMs = ArrayList<Long>(256)
    private val sceneChangeMs = ArrayList<Long>(32)
    private val sceneChangeToDisplayMs = ArrayList<Long>(32)
    private val inferenceMs = ArrayList<Long>(2048)
    /**
     * Insertion order lists engines in the report in the order they were first seen.
     */
    private val engineCounts = LinkedHashMap<String, Int>()

    private var incomingFrames = 0L
    private var analyzedFrames = 0L
    private var uiFrames = 0L
    private var sceneChanges = 0

    private var firstAnalysisElapsed = 0L
    private var lastAnalysisElapsed = 0L
    private var windowStart = startedElapsed
    private var windowFrames = 0
    private var maxWindowFps = 0f

    private var startPssKb = 0
    private var lastPssKb = 0
    private var peakPssKb = 0
    private var peakJavaHeapKb = 0
    private var peakNativeHeapKb = 0
    private var lastMemorySample = 0L

    /**
     * currentNowUa keeps the latest magnitude, but only in-range readings go into the sum and the
     * sample count.
     */
    private var currentNowUa = 0
    private var currentSumUa = 0L
    private var batterySamples = 0
    /**
     * Start values are read once at construction. Int.MIN_VALUE marks a counter that could not be
     * read, and -1 marks an unknown percentage.
     */
    private val battery: BatteryManager? = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
    private val startBatteryPct = battery?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
    private val startChargeUah = battery?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
        ?: Int.MIN_VALUE
    private val startEnergyNwh = battery?.getIntProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER)
        ?: Int.MIN_VALUE
    /**
     * These stay at their sentinels until buildJson or close reads them.
     */
    private var endBatteryPct = -1
    private var endChargeUah = Int.MIN_VALUE
    private var endEnergyNwh = Int.MIN_VALUE

    /**
     * The CPU baseline makes processCpuPercent cover only time since construction.
     */
    private val processStartCpuMs = Process.getElapsedCpuTime()
    private var lastLog = 0L
    private var lastPeriodicWrite = 0L
    /**
     * This engine name is reported until the first analyzed result replaces it.
     */
    private var lastEngine = "CLASSIC_FALLBACK"
    private var modelsReady = 0

    /**
     * This holds the scene key of the previous result and is null before the first one.
     */
    private var lastSceneKey: String? = null
    private var pendingSceneChange = false
    private var pendingFrameTimestampNs = 0L
    private var pendingSceneFrameTimestampNs = 0L
    private var pendingSceneArrivalElapsed = 0L
    /**
     * A pendingPublishElapsed of 0 means no result is waiting for display. Otherwise it and
     * pendingFrameTimestampNs describe the latest published result, and pendingScene* hold the
     * frame that changed the scene until it is shown.
     */
    private var pendingPublishElapsed = 0L

    /**
     * A single thread runs queued report writes one at a time in submit order. The daemon flag
     * keeps it from holding the process open.
     */
    private val writer: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "ObreTecPerfWriter").apply { isDaemon = true }
    }
    /**
     * This is set once, by close.
     */
    @Volatile private var closed = false

    init {
        // A forced sample makes startPss reflect memory at construction.
        sampleMemory(force = true)
        Log.i(TAG, "session $runId started on ${Build.MANUFACTURER} ${Build.MODEL} (sdk ${Build.VERSION.SDK_INT})")
    }

    @Synchronized
    fun onIncomingFrame(frameTimestampNs: Long) {
        // Frames are counted here even after close.
        incomingFrames++
        // A result still waiting for display keeps its own frame's timestamp.
        if (pendingPublishElapsed == 0L) pendingFrameTimestampNs = frameTimestampNs
    }

    @Synchronized
    fun onAnalyzed(
        frameTimestampNs: Long,
        arrivalElapsed: Long,
        analysisStartElapsed: Long,
        publishElapsed: Long,
        result: CompositionResult
    ) {
        if (closed) return
        // The value is clamped at 0, so mismatched instants from callers never add a negative
        // sample.
        val analysis = (publishElapsed - analysisStartElapsed).coerceAtLeast(0L)
        analysisMs.add(analysis)
        inferenceMs.add(result.aiInferenceMs.coerceAtLeast(0L))

        // This latency includes any wait between frame arrival and the start of analysis.
        val queueLatency = (publishElapsed - arrivalElapsed).coerceAtLeast(0L)
        arrivalToResultMs.add(queueLatency)
        // The result is null when the timestamp is missing or the age falls outside 0..5000 ms,
        // and then this frame is left out of sensorToResult.
        val e2e = sensorAgeMs(frameTimestampNs, publishElapsed)
        if (e2e != null) sensorToResultMs.add(e2e)

        // A value of 0 means unset, so fps counts from the start of the first analysis.
        if (firstAnalysisElapsed == 0L) firstAnalysisElapsed = analysisStartElapsed
        lastAnalysisElapsed = publishElapsed
        analyzedFrames++
        modelsReady = result.aiModelsReady
        lastEngine = result.aiEngine.name
        engineCounts[result.aiEngine.name] = (engineCounts[result.aiEngine.name] ?: 0) + 1

        // The key joins the scene label ("none" when absent) and the rule, so a change in either
        // counts. For example, "a/X" followed by "a/Y" is one change.
        val key = "${result.scene?.label ?: "none"}/${result.rule.name}"
        // The first result only seeds the key and never counts as a change.
        if (lastSceneKey != null && lastSceneKey != key) {
            sceneChanges++
            val lag = e2e ?: queueLatency
            sceneChangeMs.add(lag.coerceAtLeast(0L))
            // This arms scene-to-display measurement. A further change before the next display
            // overwrites the stored frame timestamp and arrival time.
            pendingSceneChange = true
            pendingSceneFrameTimestampNs = frameTimestampNs
            pendingSceneArrivalElapsed = arrivalElapsed
        }
        lastSceneKey = key

        // These always point at the newest result, so a result that was published but not yet
        // displayed is replaced.
        pendingFrameTimestampNs = frameTimestampNs
        pendingPublishElapsed = publishElapsed

        val windowElapsed = publishElapsed - windowStart
        // When a publish lands 5 s or more after the window start, windowFrames holds the frames
        // before this one; for example, 100 frames over 5000 ms gives 20.0 fps. This frame then
        // opens the next window.
        if (windowElapsed >= 5000L) {
            val fps = windowFrames * 1000f / windowElapsed.coerceAtLeast(1L)
            if (fps > maxWindowFps) maxWindowFps = fps
            windowStart = publishElapsed
            windowFrames = 0
        }
        windowFrames++

        sampleMemory(force = false)
        sampleBattery()
        maybeWritePeriodic(publishElapsed)
    }

    @Synchronized
    fun onDisplayedFrame(nowElapsed: Long) {
        if (closed) return
        // Each published result is consumed by at most one displayed frame. Display callbacks with
        // nothing pending return without counting a UI frame.
        val pendingAt = pendingPublishElapsed
        if (pendingAt == 0L) return

        // Clamping to 0..1000 keeps one long gap, such as a paused UI, from dominating the stats.
        val ui = (nowElapsed - pendingAt).coerceIn(0L, 1000L)
        publishToDisplayMs.add(ui)
        val e2e = sensorAgeMs(pendingFrameTimestampNs, nowElapsed)
        if (e2e != null) sensorToDisplayMs.add(e2e)

        if (pendingSceneChange) {
            // Without a usable sensor age, the lag falls back to time since the changed frame
            // arrived.
            val sceneLag = sensorAgeMs(pendingSceneFrameTimestampNs, nowElapsed)
                ?: (nowElapsed - pendingSceneArrivalElapsed).coerceAtLeast(0L)
            sceneChangeToDisplayMs.add(sceneLag)
            pendingSceneChange = false
        }

        // Clearing the publish time ends the measurement and lets onIncomingFrame update the frame
        // timestamp again.
        uiFrames++
        pendingPublishElapsed = 0L
    }

    // Age in ms of a frame timestamp against an elapsed-realtime instant; null if missing or outside 0..5000 ms.
    private fun sensorAgeMs(frameTimestampNs: Long, endElapsed: Long): Long? {
        if (frameTimestampNs <= 0L) return null
        // This treats the frame timestamp as nanoseconds on the elapsedRealtime base. For example,
        // end 10_000 ms and timestamp 9_950_000_000 ns give 50 ms, and a timestamp later than the
        // end gives a negative age, which returns null.
        val age = (endElapsed * 1_000_000L - frameTimestampNs) / 1_000_000L
        return age.takeIf { it in 0L..5000L }
    }

    private fun sampleMemory(force: Boolean) {
        val now = SystemClock.elapsedRealtime()
        // Unforced samples run at most once per second, which matches the sampleIntervalMs in the
        // report.
        if (!force && now - lastMemorySample < 1000L) return
        lastMemorySample = now

        try {
            val memoryInfo = Debug.MemoryInfo()
            Debug.getMemoryInfo(memoryInfo)
            lastPssKb = memoryInfo.totalPss
            // startPss takes the first nonzero reading.
            if (startPssKb == 0) startPssKb = lastPssKb
            if (lastPssKb > peakPssKb) peakPssKb = lastPssKb

            val runtime = Runtime.getRuntime()
            // Used Java heap is the allocated total minus the free part.
            val javaHeapKb = ((runtime.totalMemory() - runtime.freeMemory()) / 1024).toInt()
            if (javaHeapKb > peakJavaHeapKb) peakJavaHeapKb = javaHeapKb

            val nativeHeapKb = (Debug.getNativeHeapAllocatedSize() / 1024).toInt()
            if (nativeHeapKb > peakNativeHeapKb) peakNativeHeapKb = nativeHeapKb
        } catch (t: Throwable) {
            // On failure, the previous values stay in place and only a warning is logged.
            Log.w(TAG, "memory sample failed: ${t.javaClass.simpleName}")
        }
    }

    private fun sampleBattery() {
        val manager = battery ?: return
        // The absolute value averages the magnitude whatever sign the device reports.
        val ua = kotlin.math.abs(manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW))
        currentNowUa = ua
        // Zero readings and readings above 20 A stay out of the average, though currentNowUa still
        // shows them.
        if (ua in 1..20_000_000) {
            currentSumUa += ua.toLong()
            batterySamples++
        }
    }

    private fun maybeWritePeriodic(now: Long) {
        // Writes happen at most every 10 s and only after 5 analyzed frames. lastPeriodicWrite
        // starts at 0, so the first write comes at the fifth frame.
        if (now - lastPeriodicWrite < 10_000L || analyzedFrames < 5L) return
        lastPeriodicWrite = now
        writeReport(sync = false)

        // This check sits inside the 10 s gate, so it logs at most once per periodic write.
        if (now - lastLog >= 5000L) {
            lastLog = now
            val s = stats(analysisMs)
            Log.i(
                TAG,
                "PERF run=$runId frames=$analyzedFrames fps=${fmt(fps())} " +
                    "analysisP50=${s.p50}ms p95=${s.p95}ms peakPss=${peakPssKb}kB ai=$lastEngine"
            )
        }
    }

    fun fps(): Float {
        if (analyzedFrames < 2) return 0f
        val elapsed = (lastAnalysisElapsed - firstAnalysisElapsed).coerceAtLeast(1L)
        // Frames minus one gives the intervals. For example, 31 frames from a first start of 0 to
        // a last publish of 1500 ms give 30 × 1000 / 1500 = 20.0.
        return (analyzedFrames - 1) * 1000f / elapsed
    }

    private data class Stats(val n: Int, val p50: Long, val p95: Long, val max: Long, val mean: Long)

    private fun stats(values: List<Long>): Stats {
        if (values.isEmpty()) return Stats(0, 0, 0, 0, 0)
        val sorted = values.sorted()
        /**
         * The index is floor(n × q), clamped to the last element. With n = 10, p50 is index 5 and
         * p95 is index 9, the maximum, and with n = 1 every field is the single value.
         */
        val p50 = sorted[(sorted.size * 0.50).toInt().coerceAtMost(sorted.size - 1)]
        val p95 = sorted[(sorted.size * 0.95).toInt().coerceAtMost(sorted.size - 1)]
        var sum = 0L
        for (value in sorted) sum += value
        /**
         * The mean uses integer division, which truncates.
         */
        return Stats(sorted.size, p50, p95, sorted.last(), sum / sorted.size)
    }

    fun writeReport(sync: Boolean) {
        // The JSON is built on the caller's thread under the monitor, so the writer thread only
        // receives a fixed string.
        val json = buildJson()
        val task = { writeFile(json) }
        if (sync) {
            task()
        } else {
            try {
                // Once close has shut the writer down, execute is rejected and the report is only
                // logged.
                writer.execute(task)
            } catch (t: Throwable) {
                Log.w(TAG, "report queue rejected: ${t.javaClass.simpleName}")
            }
        }
    }

    private fun writeFile(json: String) {
        try {
            // The external app directory is used, with internal storage when it is null. Each
            // write replaces the whole file.
            val base = context.getExternalFilesDir(null) ?: context.filesDir
            if (!base.exists()) base.mkdirs()
            File(base, "performance.json").writeText(json)
        } catch (t: Throwable) {
            Log.w(TAG, "cannot write performance.json: ${t.message}")
        }
    }

    @Synchronized
    private fun buildJson(): String {
        val durationMs = SystemClock.elapsedRealtime() - startedElapsed
        // End readings are taken only while unset, so later periodic reports reuse them until
        // close overwrites them.
        if (endBatteryPct < 0) {
            endBatteryPct = battery?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
            endChargeUah = battery?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
                ?: Int.MIN_VALUE
            endEnergyNwh = battery?.getIntProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER)
                ?: Int.MIN_VALUE
        }

        val analysis = stats(analysisMs)
        val sensorToResult = stats(sensorToResultMs)
        val arrivalToResult = stats(arrivalToResultMs)
        val publishToDisplay = stats(publishToDisplayMs)
        val sensorToDisplay = stats(sensorToDisplayMs)
        val sceneChange = stats(sceneChangeMs)
        val sceneChangeToDisplay = stats(sceneChangeToDisplayMs)
        val inference = stats(inferenceMs)

        val hours = durationMs.toDouble() / 3_600_000.0
        val averageCurrentUa = if (batterySamples > 0) currentSumUa / batterySamples else 0L
        // The average current in mA equals the mAh drawn per hour.
        val avgMa = if (averageCurrentUa > 0) averageCurrentUa / 1000.0 else null
        // A null receiver returns the sticky battery broadcast without registering anything.
        val sticky: Intent? = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val voltageMv = sticky?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1) ?: -1
        // For example, 300_000 µA at 3800 mV gives 300 × 3800 / 1000 = 1140 mW.
        val mw = if (averageCurrentUa > 0 && voltageMv > 0) (averageCurrentUa / 1000.0) * voltageMv / 1000.0 else null
        // The rate needs at least 3.6 s of run time. For example, going from 80 % to 78 % in 0.5 h
        // gives 4.0 %/h.
        val pctPerHour = if (startBatteryPct >= 0 && endBatteryPct >= 0 && hours > 0.001) {
            (startBatteryPct - endBatteryPct) / hours
        } else {
            null
        }

        // A positive delta means the counter fell over the run. A missing or nonpositive reading
        // gives null, which the report writes as -1.
        val chargeDelta = if (startChargeUah != Int.MIN_VALUE && endChargeUah != Int.MIN_VALUE &&
            startChargeUah > 0 && endChargeUah > 0
        ) {
            startChargeUah - endChargeUah
        } else {
            null
        }
        val energyDelta = if (startEnergyNwh != Int.MIN_VALUE && endEnergyNwh != Int.MIN_VALUE &&
            startEnergyNwh > 0 && endEnergyNwh > 0
        ) {
            startEnergyNwh - endEnergyNwh
        } else {
            null
        }

        val emulator = isEmulator()
        // For example, 3000 ms of process CPU over 10000 ms of wall time gives 30.0.
        val cpuPct = if (durationMs > 0L) {
            ((Process.getElapsedCpuTime() - processStartCpuMs).toDouble() / durationMs) * 100.0
        } else {
            0.0
        }

        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        val ramInfo = ActivityManager.MemoryInfo()
        activityManager?.getMemoryInfo(ramInfo)
        val packageManager = context.packageManager
        val packageName = context.packageName
        val packageInfo = try {
            packageManager.getPackageInfo(packageName, 0)
        } catch (t: Throwable) {
            null
        }

        // Build.SOC_MODEL exists only from API 31, so older devices report the hardware name
        // instead.
        val soc = if (Build.VERSION.SDK_INT >= 31) Build.SOC_MODEL else Build.HARDWARE
        val primaryAbi = Build.SUPPORTED_ABIS.firstOrNull()
        val supportedAbis = Build.SUPPORTED_ABIS.joinToString(", ") { "\"${esc(it)}\"" }

        return buildString(4096) {
            appendLine("{")
            appendLine("  \"schema\": 1,")
            appendLine("  \"task\": \"AND-005\",")
            appendLine("  \"runId\": $runId,")
            appendLine("  \"generatedAt\": \"${iso(startedEpoch + durationMs)}\",")
            appendLine("  \"device\": {")
            appendLine("    \"manufacturer\": \"${esc(Build.MANUFACTURER)}\",")
            appendLine("    \"model\": \"${esc(Build.MODEL)}\",")
            appendLine("    \"device\": \"${esc(Build.DEVICE)}\",")
            appendLine("    \"soc\": \"${esc(soc)}\",")
            appendLine("    \"sdk\": ${Build.VERSION.SDK_INT},")
            appendLine("    \"release\": \"${esc(Build.VERSION.RELEASE)}\",")
            appendLine("    \"abi\": \"${esc(primaryAbi ?: "?")}\",")
            appendLine("    \"supportedAbis\": [$supportedAbis],")
            appendLine("    \"cores\": ${Runtime.getRuntime().availableProcessors()},")
            // totalMem is in bytes, so dividing by 1048576 gives MB, and -1 means the service was
            // unavailable.
            appendLine("    \"ramMb\": ${if (activityManager != null) ramInfo.totalMem / 1048576L else -1L},")
            appendLine("    \"isEmulator\": $emulator,")
            appendLine("    \"fingerprint\": \"${esc(Build.FINGERPRINT)}\"")
            appendLine("  },")
            appendLine("  \"app\": {\"package\": \"${esc(packageName)}\", \"versionName\": \"${esc(packageInfo?.versionName ?: "?")}\", \"versionCode\": ${packageInfo?.versionCode ?: -1}},")
            appendLine("  \"run\": {")
            appendLine("    \"durationMs\": $durationMs,")
            appendLine("    \"incomingFrames\": $incomingFrames,")
            appendLine("    \"analyzedFrames\": $analyzedFrames,")
            // Skipped frames are received frames that never produced a result, clamped so the
            // count is never negative.
            appendLine("    \"skippedFrames\": ${(incomingFrames - analyzedFrames).coerceAtLeast(0L)},")
            appendLine("    \"uiFrames\": $uiFrames,")
            appendLine("    \"analyzedFps\": ${num(fps())},")
            appendLine("    \"maxWindowFps\": ${num(maxWindowFps)},")
            appendLine("    \"processCpuPercent\": ${numOrNull(cpuPct)},")
            appendLine("    \"sceneChanges\": $sceneChanges,")
            appendLine("    \"engineCounts\": {${engineCounts.entries.joinToString(", ") { "\"${it.key}\": ${it.value}" }}}")
            appendLine("  },")
            appendLine("  \"latencyMs\": {")
            appendLine("    \"analysis\": ${json(analysis)},")
            appendLine("    \"sensorToResult\": ${json(sensorToResult)},")
            appendLine("    \"arrivalToResult\": ${json(arrivalToResult)},")
            appendLine("    \"publishToDisplay\": ${json(publishToDisplay)},")
            appendLine("    \"sensorToDisplay\": ${json(sensorToDisplay)},")
            appendLine("    \"sceneChange\": ${json(sceneChange)},")
            appendLine("    \"sceneChangeToDisplay\": ${json(sceneChangeToDisplay)}")
            appendLine("  },")
            appendLine("  \"ai\": {")
            appendLine("    \"lastEngine\": \"$lastEngine\",")
            appendLine("    \"modelsReady\": $modelsReady,")
            appendLine("    \"inference\": ${json(inference)}")
            appendLine("  },")
            appendLine("  \"memoryKb\": {")
            appendLine("    \"startPss\": $startPssKb,")
            appendLine("    \"lastPss\": $lastPssKb,")
            appendLine("    \"peakPss\": $peakPssKb,")
            appendLine("    \"peakJavaHeap\": $peakJavaHeapKb,")
            appendLine("    \"peakNativeHeap\": $peakNativeHeapKb,")
            appendLine("    \"sampleIntervalMs\": 1000")
            appendLine("  },")
            appendLine("  \"battery\": {")
            appendLine("    \"startPct\": $startBatteryPct,")
            appendLine("    \"endPct\": $endBatteryPct,")
            // The value is -1 when either percentage is unknown.
            appendLine("    \"observedDropPct\": ${if (startBatteryPct >= 0 && endBatteryPct >= 0) startBatteryPct - endBatteryPct else -1},")
            appendLine("    \"currentNowUa\": $currentNowUa,")
            appendLine("    \"averageCurrentUa\": $averageCurrentUa,")
            appendLine("    \"estimatedMahPerHour\": ${numOrNull(avgMa)},")
            appendLine("    \"estimatedPctPerHour\": ${numOrNull(pctPerHour)},")
            appendLine("    \"voltageMv\": $voltageMv,")
            appendLine("    \"estimatedMw\": ${numOrNull(mw)},")
            appendLine("    \"chargeDeltaUah\": ${chargeDelta ?: -1},")
            appendLine("    \"energyDeltaNwh\": ${energyDelta ?: -1},")
            appendLine("    \"batterySamples\": $batterySamples")
            appendLine("  }")
            appendLine("}")
        }
    }

    private fun json(s: Stats): String =
        "{\"n\": ${s.n}, \"p50\": ${s.p50}, \"p95\": ${s.p95}, \"max\": ${s.max}, \"mean\": ${s.mean}}"

    private fun isEmulator(): Boolean {
        val fingerprint = Build.FINGERPRINT.lowercase(Locale.US)
        val model = Build.MODEL.lowercase(Locale.US)
        val hardware = Build.HARDWARE.lowercase(Locale.US)
        // Matching any one of these substrings in fingerprint, model or hardware flags the device
        // as an emulator.
        return fingerprint.contains("generic") || fingerprint.contains("emulator") ||
            model.contains("sdk_gphone") || model.contains("emulator") ||
            hardware.contains("goldfish") || hardware.contains("ranchu")
    }

    private fun iso(epochMs: Long): String {
        // Each call makes a fresh formatter, since SimpleDateFormat is not thread-safe, and UTC
        // makes the literal Z accurate.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(Date(epochMs))
    }

    private fun num(value: Float): String = String.format(Locale.US, "%.2f", value)

    private fun numOrNull(value: Double?): String =
        if (value == null || value.isNaN() || value.isInfinite()) "null" else String.format(Locale.US, "%.2f", value)

    private fun fmt(value: Float): String = String.format(Locale.US, "%.1f", value)

    private fun esc(value: String): String =
        value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ").replace("\r", " ")

    @Synchronized
    fun close() {
        // Repeated calls do nothing after the first.
        if (closed) return
        closed = true
        sampleMemory(force = true)
        // End readings are overwritten without condition, so the final report uses values from
        // close time rather than from the first periodic report.
        endBatteryPct = battery?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) ?: -1
        endChargeUah = battery?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER)
            ?: Int.MIN_VALUE
        endEnergyNwh = battery?.getIntProperty(BatteryManager.BATTERY_PROPERTY_ENERGY_COUNTER)
            ?: Int.MIN_VALUE
        // Written on the caller's thread rather than queued, once the writer has shut down and
        // finished the reports queued before it, so none of them lands over this one.
        try {
            writer.shutdown()
            writer.awaitTermination(2, TimeUnit.SECONDS)
        } catch (_: Throwable) {
        }
        // This final write replaces any earlier report.
        writeFile(buildJson())

        val s = stats(analysisMs)
        Log.i(
            TAG,
            "PERF FINAL run=$runId frames=$analyzedFrames fps=${fmt(fps())} " +
                "analysisP50=${s.p50}ms p95=${s.p95}ms peakPss=${peakPssKb}kB"
        )
    }

    companion object {
        /**
         * Every log line from this monitor is tagged with this value.
         */
        private const val TAG = "ObreTecPerf"
    }
}
