/*
 * Serves the diagnostics unit's HTTP API over Vert.x: each route parses its input, calls one
 * action on the GPIO mediator, the port controllers, the optional octopus board or the current
 * diagnostic run, and returns the result as JSON. GET routes read their input from the query
 * parameter "param", and POST routes read it from the request body. The same Gson instance both
 * parses requests and writes responses. Endpoints about a run return null or a default value until
 * StartRalmeLor has created a client. After that, the shared fields hold the latest settings, the
 * live client, the last finished result and the octopus board.
 */
package ralmeLor

import Common.AtolaLogger
import Common.Block
import Common.Buffers.CopyBufferManager
import Common.Enums.DiskResult
import Common.Helper
import com.google.gson.GsonBuilder
import coroutines.IOContext
import drives.nvme.FormatNvmeMode
import drives.nvme.NvmeDisk
import io.vertx.core.Vertx
import io.vertx.core.http.HttpMethod
import io.vertx.ext.web.Route
import io.vertx.ext.web.Router
import io.vertx.ext.web.RoutingContext
import io.vertx.ext.web.handler.StaticHandler
import java.lang.reflect.Field
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import ralmeLor.checks.MPrimeHelper
import ralmeLor.clientDataModels.CtlPageData
import ralmeLor.clientDataModels.DisplayCommand
import ralmeLor.clientDataModels.GetSubLogDataParams
import ralmeLor.clientDataModels.Led
import ralmeLor.clientDataModels.LogData
import ralmeLor.clientDataModels.LogRowWithSubItemsJsonSerializer
import ralmeLor.clientDataModels.PortMeasure
import ralmeLor.clientDataModels.PortPower
import ralmeLor.clientDataModels.ProcessorStressParams
import ralmeLor.clientDataModels.ProgressData
import ralmeLor.clientDataModels.ReadSectorModel
import ralmeLor.clientDataModels.SCAndElectricWaitStatus
import ralmeLor.clientDataModels.RalmeLorResult
import ralmeLor.clientDataModels.RalmeLorResultJsonSerializer
import ralmeLor.clientDataModels.UpdateCTLSeconds
import ralmeLor.common.IGpio
import ralmeLor.common.IUnitImplementation
import ralmeLor.common.NameId
import ralmeLor.common.NameIdJsonAdapter
import ralmeLor.common.PortType
import ralmeLor.octopus.OctoBoard
import ralmeLor.progress.IRalmeLorClient
import ralmeLor.progress.RalmeLorContext
import ralmeLor.progress.dialog.DialogAnswer
import ralmeLor.progress.log.LogRowWithSubItems
import ralmeLor.progress.log.SubLogData
import ralmeLor.settings.RalmeLorSettings

/**
 * Holds all mutable endpoint state for one unit. UnitImplementation supplies GPIO, controllers,
 * network and the product version.
 */
class RalmeLor(
    private val UnitImplementation: IUnitImplementation
) {
    /**
     * Starts as default settings and is replaced by each /start call. SetOctopusMode reads
     * octopusGeneralTimeout from it.
     */
    private var settings:RalmeLorSettings = RalmeLorSettings()
    /**
     * Stays null until the first /start, and each later start overwrites it with a new context.
     * The previous client is not stopped here.
     */
    internal var currentDiagnosticClient:IRalmeLorClient? = null
    /**
     * Set from a coroutine only when the run's future completes. Until then, /diagnose-result
     * keeps returning the previous run's result, or null.
     */
    internal var lastRalmeLorResult:RalmeLorResult? = null
    /**
     * Non-null only while octopus mode is on. The safe calls make the octopus routes return {}
     * when it is off.
     */
    internal var octopus:OctoBoard? = null
    /**
     * Counts identifications in flight on ports other than USB and EXT. The same object is also
     * the lock that guards the octopus switching.
     */
    private val identifyCounter = AtomicInteger(0)
    /**
     * Re-read from UnitImplementation on every access, not cached.
     */
    private val gpioMediator: IGpio
        get() {
            return UnitImplementation.GPIO
        }

    private val controllersContainer
        get() = UnitImplementation.controllers
    private val unitNetwork
        get() = UnitImplementation.network
    /**
     * Lowercases the first character of every field name, so IsTurnedOn becomes isTurnedOn in both
     * directions. Clients must send and expect keys in that form, and an empty name is left
     * unchanged. Custom adapters handle NameId subtypes, log rows and results.
     */
    internal val __Gson = GsonBuilder()
        .setFieldNamingStrategy { f: Field ->
            val name =
                f.name
            if (name.isEmpty()) name else name.substring(
                0,
                1
            ).lowercase(Locale.getDefault()) + name.substring(1)
        }
        .registerTypeHierarchyAdapter(NameId::class.java, NameIdJsonAdapter())
        .registerTypeAdapter(LogRowWithSubItems::class.java, LogRowWithSubItemsJsonSerializer())
        .registerTypeAdapter(RalmeLorResult::class.java, RalmeLorResultJsonSerializer())
        .setPrettyPrinting().create()

    @DelicateCoroutinesApi
    fun CreateRalmeLorRouter(vertx: Vertx): Router {
        val router = Router.router(vertx)
        // Runs asynchronously because identification powers a port and sleeps. Every other route
        // runs its action directly inside the Vert.x handler.
        RegisterAsyncGetRequestWithParam<NameId.PortId>(router, "/identify-device") { IdentifyDevice(it) }
        RegisterGetRequest(router, "/get-settings") { GetSettings() }
        RegisterGetRequest(router, "/get-product-version") { ProductVersion() }
        // The param is a JSON boolean, for example ?param=true.
        RegisterGetRequestWithParam<Boolean>(router, "/set-octopus-mode") { SetOctopusMode(it) }
        RegisterGetRequest(router, "/get-octopus-mode") { GetOctopusMode() }
        RegisterGetRequest(router, "/octopus-hdd-all") { octopus?.HddAllPorts() }
        RegisterGetRequest(router, "/octopus-clear") { octopus?.TryClear() }
        RegisterGetRequestWithParam<GetSubLogDataParams>(router, "/get-result-sublog-data") {
            GetResultSubLogData(it)
        }
        RegisterGetRequestWithParam<GetSubLogDataParams>(router, "/get-sublog-data") {
            GetSubLogData(it)
        }
        // The param is a JSON integer start index that is passed to the client's log query.
        RegisterGetRequestWithParam<Int>(router, "/get-progress-log") { GetLogItems(it) }
        RegisterGetRequest(router, "/diagnose-progress") { FlushProgressData() }
        RegisterGetRequest(router, "/diagnose-result") { GetLastResult() }
        RegisterGetRequest(router, "/stop") { StopRalmeLor() }
        RegisterGetRequest(router, "/stop-current-check") { StopCurrentCheck() }
        // The body is the full settings JSON for a new run.
        RegisterPostRequest<RalmeLorSettings>(router, "/start") { StartRalmeLor(it) }
        RegisterGetRequest(router, "/ctl/model") { GetCtlDataModel() }
        RegisterPostRequest<PortPower>(router, "/set-power") { SetPortPower(it) }
        RegisterPostRequest<PortMeasure>(router, "/set-measure") { SetPortMeasureState(it) }
        RegisterGetRequest(router, "/get-measured-on-port") { ReadMeasureOnPort() }
        RegisterGetRequest(router, "/get-ctl-measured-on-port") { ReadCTLMeasureOnPort() }
        RegisterPostRequest<UpdateCTLSeconds>(router, "/update-ctl-seconds") { UpdateCTLSeconds(it) }
        RegisterGetRequest(router, "/ctl/get-measures-dump") { CTLGetMeasuresDump() }
        RegisterPostRequest<DialogAnswer>(router, "/set-dialog-answer") { SetDialogAnswer(it) }
        RegisterPostRequest<Led>(router, "/set-led-state") { ChangeLedState(it) }
        RegisterGetRequest(router, "/switch-led-task") { SwitchLedTask() }
        RegisterPostRequest<DisplayCommand>(router, "/display-set-text") { DisplaySetText(it) }
        RegisterGetRequest(router, "/display-clear") { DisplayClear() }
        RegisterGetRequest(router, "/show-ip") { ShowIp() }
        RegisterGetRequest(router, "/skip-port") { SkipPort() }
        RegisterGetRequest(router, "/skip-check") { SkipCheck() }
        RegisterGetRequest(router, "/skip-short-circle") { SkipShortCircuit() }
        RegisterGetRequest(router, "/get-short-circuit-wait-status") { GetShortCircuitWaitStatus() }
        RegisterGetRequest(router, "/continue-short-circuit") { ContinueShortCircuit() }
        RegisterGetRequest(router, "/port-name") { GetSCAndElectricTestPortName() }
        RegisterGetRequest(router, "/get-processor-stress-params") { GetProcessorStressParams() }
        RegisterGetRequest(router, "/get-check-timeover") { IsCheckTimeOver() }
        // Always targets the EXT port; see FormatNvm.
        RegisterGetRequest(router, "/format-nvm") { FormatNvm() }
        RegisterGetRequest(router, "/version-short") { ShortProductVersion() }
        RegisterPostRequest<ReadSectorModel>(router, "/read-sector") { ReadSector(it) }

        // Serves the web front end from assets/self-diagnose for the named pages and, through the
        // catch-all route, for any other path. These routes are registered after the API routes,
        // so the API routes get each request first.
        val emberHandler = StaticHandler.create("assets/self-diagnose")
        router.route("/result").handler(emberHandler)
        router.route("/progress").handler(emberHandler)
        router.route("/wifi").handler(emberHandler)
        router.route("/ctl").handler(emberHandler)
        router.route("/regression").handler(emberHandler)
        router.route().handler(emberHandler)
        return router
    }

    internal fun SendResponse(context: RoutingContext, response: Any?) {
        // Gson writes Object() as {}, which is why the register helpers substitute it for an empty
        // result.
        context.response().putHeader("content-type", "application/json; charset=utf-8").end(__Gson.toJson(response));
    }

    /**
     * Waits for the whole body before parsing it into T. Reified T is needed for T::class.java. A
     * null or Unit result is answered with {}.
     */
    private inline fun <reified T> RegisterPostRequest(
        router: Router,
        route: String,
        crossinline action: (data: T) -> Any?
    ) : Route {
        return router.route(HttpMethod.POST, route).handler {
            it
                .request()
                .bodyHandler { body ->
                    val data = __Gson.fromJson(body.toString(), T::class.java)
                    val result = action(data)
                    if(result == null || result is Unit)
                        SendResponse(it, Object())
                    else
                        SendResponse(it, result)
                }
        }
    }

    private fun RegisterGetRequest(router: Router, route: String, action: () -> Any?) : Route {
        // A null result becomes {}. A Unit result is handed to Gson unchanged here, unlike in the
        // parameterized helpers.
        return router.route(HttpMethod.GET, route)
            .handler { SendResponse(it, action() ?: Object()) }
    }

    private inline fun <reified T> RegisterGetRequestWithParam(
        router: Router,
        route: String,
        crossinline action: (data: T) -> Any?
    ) : Route {
        return router.route(HttpMethod.GET, route).handler {
            // Treats the query value as JSON text, so ?param=5 parses to 5 for Int, and a
            // GetSubLogDataParams object must be URL-encoded JSON.
            val data = __Gson.fromJson(it.request().getParam(PARAM), T::class.java)
            val result = action(data)
            if(result == null || result is Unit)
                SendResponse(it, Object())
            else
                SendResponse(it, result)
        }
    }

    /**
     * Does the same parse, call and respond sequence as RegisterGetRequestWithParam, but for a
     * context that is already inside a coroutine.
     */
    private inline fun <reified T> MakeResult(
        context: RoutingContext,
        crossinline action: (data: T) -> Any?
    ) {
        val data = __Gson.fromJson(context.request().getParam(PARAM), T::class.java)
        val result = action(data)
        if(result == null || result is Unit)
            SendResponse(context, Any())
        else
            SendResponse(context, result)
    }

    @DelicateCoroutinesApi
    private inline fun <reified T> RegisterAsyncGetRequestWithParam(
        router: Router,
        route: String,
        crossinline action: (data: T) -> Any?
    ) : Route {
        // The handler returns at once. The coroutine on IOContext later parses, runs the action
        // and ends the response. GlobalScope ties it to no router lifecycle.
        return router.get(route).handler {
            GlobalScope.launch(IOContext) {
                MakeResult(it, action)
            }
        }
    }

    @DelicateCoroutinesApi
    internal fun StartRalmeLor(settings: RalmeLorSettings) {
        // Stores a copy in the field. The context below receives the original parameter object,
        // not this copy.
        this.settings = settings.copy(readWriteDuration = settings.readWriteDuration)
        // The context gets the octopus reference as it is at start time.
        val diagnosticContext = RalmeLorContext(settings, gpioMediator, controllersContainer, octopus, unitNetwork)
        currentDiagnosticClient = diagnosticContext

        // Start hands back the run's future. The coroutine below stores its value when it
        // completes, and the endpoint itself returns {} right away.
        val futureResult = diagnosticContext.Start()
        GlobalScope.launch {
            lastRalmeLorResult = futureResult.await()
        }
    }

    private fun StopRalmeLor(): Unit? {
        // Returns null when no run exists, which the GET helper turns into {}. The same pattern is
        // used by StopCurrentCheck and SetDialogAnswer.
        val client = currentDiagnosticClient ?: return null
        client.StopRalmeLor()
        return Unit
    }

    private fun StopCurrentCheck(): Unit? {
        val client = currentDiagnosticClient ?: return null
        client.StopCurrentCheck()
        return Unit
    }

    private fun FlushProgressData(): ProgressData? {
        // Only reads the client's progress data. It returns null before any run.
        return currentDiagnosticClient?.GetProgressData()
    }

    internal fun SetDialogAnswer(answer: DialogAnswer): Unit? {
        val client = currentDiagnosticClient ?: return null
        client.SetDialogAnswer(answer)
        return Unit
    }

    private fun GetLastResult(): RalmeLorResult? {
        return lastRalmeLorResult
    }

    internal fun ChangeLedState(newState: Led) {
        gpioMediator.SetLedState(newState.location, newState.IsTurnedOn)
    }

    private fun SwitchLedTask() {
        // Toggles the state: it reads the current enabled flag and requests the opposite.
        gpioMediator.SwitchLedTask(!gpioMediator.IsLedTaskEnabled)
    }

    internal fun DisplaySetText(command: DisplayCommand) {
        val (row, text) = command
        // Turns off display monitoring before writing, so the text stays. ShowIp turns monitoring
        // back on.
        gpioMediator.display.SwitchDisplayMonitoring(false)
        gpioMediator.display.ClearLine(row)
        // The line address is 64 times the row, so row 0 maps to 0 and row 1 maps to 64.
        gpioMediator.display.SetPosition((64 * row).toByte())
        gpioMediator.display.WriteText(text)
    }

    private fun DisplayClear() {
        gpioMediator.display.SwitchDisplayMonitoring(false)
        gpioMediator.display.Clear()
    }

    private fun ShowIp() {
        gpioMediator.display.SwitchDisplayMonitoring(true)
    }

    internal fun IdentifyDevice(portId:NameId.PortId): String {
        // The octopus board stays on all HDD ports while at least one identification is running
        if (portId.Type != PortType.USB && portId.Type != PortType.EXT) {
            // The 300 ms sleep happens inside the lock, so concurrent identifications pass this
            // section one at a time.
            synchronized(identifyCounter) {
                identifyCounter.incrementAndGet()
                octopus?.HddAllPorts()
                Helper.ThreadSleep(300)
            }
        }
        val result = try {
            // Matches the port by GPIOIndex only. If no port matches, the request falls through to
            // the failure text.
            val port = controllersContainer.ports.firstOrNull { it.id.GPIOIndex == portId.GPIOIndex }
            port?.let {
                val identification =
                    ralmeLor.checks.IdentifyDevice(
                        port,
                        { false }
                    )
                // Uses a safe power-down when the drive became ready, and otherwise cuts power
                // directly.
                if (identification.waitReadyResult) {
                    it.SafePowerDown(false)
                } else {
                    it.SwitchPower(false)
                }
                identification.device?.name?:GetString("IdentifyDeviceFailed")
            } ?:
                GetString("IdentifyDeviceFailed")
        } catch (_: Throwable) {
            // Any failure, including the power calls, returns the same localized failure text as a
            // missing device.
            GetString("IdentifyDeviceFailed")
        } finally {
            if (portId.Type != PortType.USB && portId.Type != PortType.EXT) {
                synchronized(identifyCounter) {
                    // Only the last finishing identification clears the board. For example, two
                    // identifications in flight take the counter to 2. The first to finish brings
                    // it to 1 and leaves the board as is, and the second brings it to 0 and clears
                    // it.
                    if (identifyCounter.decrementAndGet() <= 0) {
                        octopus?.TryClear()
                    }
                }
            }
        }
        return result
    }

    private fun GetLogItems(startIndex: Int): LogData {
        // With no run, the client yields an empty list wrapped in LogData.
        val data = currentDiagnosticClient?.GetLogItems(startIndex) ?: listOf()
        return LogData(data)
    }

    private fun GetSubLogData(params: GetSubLogDataParams): SubLogData {
        // Reads the sub-log of the run in progress. GetResultSubLogData reads the same data from
        // the last finished result.
        return currentDiagnosticClient?.GetSubLog(params.parentRow, params.startIndex) ?: SubLogData.default
    }

    private fun GetResultSubLogData(params: GetSubLogDataParams): SubLogData {
        return lastRalmeLorResult?.logs?.GetSubLog(params.parentRow, params.startIndex) ?: SubLogData.default
    }

    private fun GetCtlDataModel(): CtlPageData {
        return CtlPageData(gpioMediator)
    }

    internal fun SetPortPower(portPower: PortPower) {
        gpioMediator.SetPower(portPower.location, portPower.power)
    }

    internal fun SetPortMeasureState(portMeasure: PortMeasure) {
        gpioMediator.SwitchCurrentMeasure(portMeasure.location, portMeasure.measure)
    }

    /**
     * Holds the 5 V and 12 V currents. They serialize as i5 and i12.
     */
    data class MeasureOnPort(
        val I5: Double,
        val I12: Double
    )

    private fun ReadMeasureOnPort(): MeasureOnPort {
        return MeasureOnPort(gpioMediator.currentMeter.currentI5, gpioMediator.currentMeter.currentI12)
    }

    private fun ReadAverageMeasureOnPort(): MeasureOnPort {
        return MeasureOnPort(gpioMediator.currentMeter.averageI5, gpioMediator.currentMeter.averageI12)
    }

    private fun ReadPeakMeasureOnPort(): MeasureOnPort {
        return MeasureOnPort(gpioMediator.currentMeter.peakI5, gpioMediator.currentMeter.peakI12)
    }

    data class CTLMeasureOnPort(
        val CurrentPort: String,
        val Current: MeasureOnPort,
        val Average: MeasureOnPort,
        val Peak: MeasureOnPort,
        val AverageSeconds: Int,
        val PeakSeconds: Int
    )

    private fun ReadCTLMeasureOnPort(): CTLMeasureOnPort {
        val portName : String? =
            NameId.PortId.portsWithoutEXTPata.firstOrNull {
                gpioMediator.currentMeter.IsMeasureEnabled(it.GPIOIndex)
            }?.ToStringUI()

        /**
         * When no port is measuring, it reports "Inactive" with zero readings but still returns
         * the real second settings.
         */
        if(portName == null)
            return CTLMeasureOnPort(GetString("Inactive"), MeasureOnPort(0.0, 0.0), MeasureOnPort(0.0, 0.0), MeasureOnPort(0.0, 0.0),
                gpioMediator.currentMeter.averageMeasureSeconds,
                gpioMediator.currentMeter.peakMeasureSeconds
            )
        else
            return CTLMeasureOnPort(portName, ReadMeasureOnPort(),
                ReadAverageMeasureOnPort(), ReadPeakMeasureOnPort(),
                gpioMediator.currentMeter.averageMeasureSeconds,
                gpioMediator.currentMeter.peakMeasureSeconds
            )
    }

    internal fun UpdateCTLSeconds(model: UpdateCTLSeconds) {
        // Any field name other than "averageSeconds" updates the peak window.
        if(model.field == "averageSeconds")
            gpioMediator.currentMeter.averageMeasureSeconds = model.value
        else
            gpioMediator.currentMeter.peakMeasureSeconds = model.value
    }

    private fun CTLGetMeasuresDump(): ByteArray {
        // Gson serializes the ByteArray as a JSON array of numbers.
        return gpioMediator.currentMeter.GetMeasuresDump()
    }

    internal fun ReadSector(readSectorModel: ReadSectorModel): ByteArray {
        val portLocation = readSectorModel.portId
        // If the port is not found, the !! below throws, and the catch turns that into an empty
        // array.
        val port = controllersContainer.GetPort(portLocation)
        return try {
            val identifyResult = port!!.PowerOnAndIdentify()
            // Rejects sectors past endLba. With endLba 1000, sector 1000 is read and sector 1001
            // returns an empty array.
            if (port.device.endLba < readSectorModel.sectorNumber) {
                return byteArrayOf()
            }
            if (identifyResult != DiskResult.Ok) {
                return byteArrayOf()
            }
            // Reads exactly one sector, then copies sectorSize bytes out of the pooled buffer and
            // returns the buffer to CopyBufferManager.
            val sectorBuffer =
                port.ReadSectors(
                    Block(
                        readSectorModel.sectorNumber,
                        1
                    )
                )
            val result =
                Helper.GetBytesFromByteBuffer(sectorBuffer.Buffer(), port.device.sectorSize.toInt())
            CopyBufferManager.Instance().Free(sectorBuffer)
            result
        } catch (_: Throwable) {
            byteArrayOf()
        }
    }

    private fun SkipPort(): Unit? {
        // AtomicBoolean.set returns Unit, so the route answers null, which becomes {}, when no run
        // exists. SkipCheck and SkipShortCircuit follow the same pattern with their own flags.
        return currentDiagnosticClient?.GetSCAndElecticData()?.IsSkippedPort?.set(true)
    }

    private fun SkipCheck(): Unit? {
        return currentDiagnosticClient?.GetSCAndElecticData()?.IsSkippedCheck?.set(true)
    }

    private fun SkipShortCircuit(): Unit? {
        return currentDiagnosticClient?.GetSCAndElecticData()?.IsSkippedSC?.set(true)
    }

    private fun GetShortCircuitWaitStatus(): SCAndElectricWaitStatus {
        // Returns a default status when no run exists, so clients that poll always get an object.
        return currentDiagnosticClient?.GetSCAndElecticData()?.DialogStatus ?: SCAndElectricWaitStatus.default
    }

    private fun ContinueShortCircuit(){
        // Resumes the wait that the short-circuit and electric check is paused in.
        currentDiagnosticClient?.GetSCAndElecticData()?.Resume()
    }

    private fun GetSCAndElectricTestPortName(): String {
        // Returns an empty string when no run exists.
        return currentDiagnosticClient?.GetSCAndElecticData()?.portName ?: ""
    }

    private fun GetProcessorStressParams(): ProcessorStressParams {
        return MPrimeHelper.GetProcessorStressParams()
    }

    private fun IsCheckTimeOver(): Boolean? {
        // Returns null when no run exists, which the route sends as {}.
        return currentDiagnosticClient?.IsCheckTimeOver
    }

    private fun FormatNvm(): String {
        // A missing EXT port returns a message before the try, so no power-down runs in that case.
        val port = controllersContainer.GetPort(NameId.PortId.EXT)
            ?: return GetString("FormatNvm.Message.PortNotFound", NameId.PortId.EXT.ToStringUI())
        return try {
            val powerOnAndIdentifyResult =
                port.PowerOnAndIdentify()
            if (powerOnAndIdentifyResult != DiskResult.Ok) {
                return GetString("FormatNvm.Message.PowerOnAndIdentifyFailed", NameId.PortId.EXT.ToStringUI())
            }
            // Only an NvmeDisk can be formatted. Any other disk type gets the invalid-disk
            // message.
            val nvmeDisk = port.disk as? NvmeDisk
                ?: return GetString("FormatNvm.Message.InvalidDisk")
            if (!nvmeDisk.controllerData.HasFormatNvm) {
                return GetString("FormatNvm.Message.FormatNvmNotSupported", port.device.name, NameId.PortId.EXT.ToStringUI())
            }
            val formatResult =
                nvmeDisk.FormatNVM(FormatNvmeMode.UserDataErase)
            if (formatResult.OK()) {
                GetString("FormatNvm.Message.FormatNvmSuccessful", NameId.PortId.EXT.ToStringUI())
            } else {
                GetString("FormatNvm.Message.FormatNvmFailed", NameId.PortId.EXT.ToStringUI())
            }
        } catch (_: Throwable) {
            return GetString("FormatNvm.Message.FormatNvmFailed", NameId.PortId.EXT.ToStringUI())
        } finally {
            // Runs on every path once the port exists, including the early returns and the
            // exception inside the try.
            port.SafePowerDown(false)
        }
    }

    private fun GetSettings(): RalmeLorSettings {
        return settings
    }

    private fun SetOctopusMode(mode: Boolean): Boolean {
        // Enabling creates a board only if none exists and reports true. If creation throws, the
        // error is logged and the code falls through to the disabling path, which returns false.
        if (mode) {
            try {
                if (!GetOctopusMode()) {
                    octopus = OctoBoard.Create(settings.octopusGeneralTimeout)
                }
                return true
            } catch (e: Throwable){
                AtolaLogger.Write(e)
            }
        }
        // Disabling closes any existing board and clears the field.
        octopus?.close()
        octopus = null
        return false
    }

    private fun GetOctopusMode() : Boolean {
        return octopus != null
    }

    private fun ProductVersion(): String {
        // /get-product-version and /version-short both return this same string.
        return UnitImplementation.productVersion
    }

    private fun ShortProductVersion(): String {
        return UnitImplementation.productVersion
    }

    companion object {
        /**
         * The name of the query parameter that carries the JSON input for GET routes.
         */
        private const val PARAM = "param"
    }
}
