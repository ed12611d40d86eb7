package ralmeLor

import Common.Block
import Common.Buffers.CopyBuffer
import Common.Buffers.CopyBufferManager
import Common.Enums.DiskResult
import DalmeTix.ATADevice
import DalmeTix.GPIO.IdeUnitState
import DalmeTix.GPIO.UnitState
import com.google.common.collect.ImmutableList
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import gpio.display.IDisplay
import gpio.measure.ICurrentMeter
import gpio.measure.PortMeasureCurrent
import io.vertx.core.Vertx
import io.vertx.core.http.HttpServer
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.DelicateCoroutinesApi
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import ralmeLor.common.IControllersContainer
import ralmeLor.common.IDevice
import ralmeLor.common.IGpio
import ralmeLor.common.IPort
import ralmeLor.common.IUnitImplementation
import ralmeLor.common.IUnitNetwork
import ralmeLor.common.NameId
import ralmeLor.common.NameId.PortId

/**
 * The self-diagnose routes, through the router that RalmeLor.CreateRalmeLorRouter builds, served on
 * an ephemeral localhost port. The unit behind them is a recording fake of the ralmeLor.common
 * interfaces, so no GPIO board, serial port or disk is touched.
 */
@DelicateCoroutinesApi
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RalmeLorRouterTest {
    private val calls = mutableListOf<String>()
    private var writeProtection = false
    private val ports = mutableListOf<IPort>()

    private val display = object : IDisplay {
        override fun Clear() { calls += "Clear" }
        override fun Home() { calls += "Home" }
        override fun SetPosition(position: Byte) { calls += "SetPosition $position" }
        override fun WriteChar(value: Char) { calls += "WriteChar $value" }
        override fun WriteText(text: String) { calls += "WriteText $text" }
        override fun ClearLine(rowNumber: Int) { calls += "ClearLine $rowNumber" }
        override fun WriteBytes(bytes: ByteArray) { calls += "WriteBytes" }
        override fun ConfigureForTest() { calls += "ConfigureForTest" }
        override fun SwitchDisplayMonitoring(value: Boolean) { calls += "Monitoring $value" }
    }

    private val meter = object : ICurrentMeter {
        override val currentI5 = 410.5
        override val currentI12 = 520.0
        override val averageI5 = 0.0
        override val averageI12 = 0.0
        override val peakI5 = 0.0
        override val peakI12 = 0.0
        override var averageMeasureSeconds = 5
        override var peakMeasureSeconds = 5
        override var currentGpioIndexForMeasure: Int? = null
        override fun StopMeasure() {}
        override fun MeasurePortAsync(gpioIndex: Int, count: Int, timeout: Int): Deferred<List<PortMeasureCurrent>>? = null
        override fun IsMeasureEnabled(gpioIndex: Int) = gpioIndex == currentGpioIndexForMeasure
        override fun GetCalibrationData(is5V: Boolean, gpioIndex: Int) = 0.0
        override fun GetMeasuresDump() = ByteArray(0)
    }

    private val gpio = object : IGpio {
        override val IsWriteProtectionEnabled get() = writeProtection
        override val display = this@RalmeLorRouterTest.display
        override var IsLedTaskEnabled = true
        override fun SwitchLedTask(enable: Boolean) { IsLedTaskEnabled = enable }
        override fun SetLedState(id: PortId, isTurnedOn: Boolean) { calls += "Led $id $isTurnedOn" }
        override fun GetLedState(id: PortId) = false
        override fun SwitchPowerFaultMonitoring(enable: Boolean) {}
        override fun GetPowerFault(id: PortId) = false
        override fun GetPower(id: PortId) = false
        override fun SetPower(id: PortId, power: Boolean) { calls += "Power $id $power" }
        override val currentMeter = meter
        override fun SwitchCurrentMeasure(id: PortId, newValue: Boolean) { calls += "Measure $id $newValue" }
        override fun GetMainGpioState() = UnitState(ByteArray(7))
        override fun GetIdeGpioState() = IdeUnitState(ByteArray(4))
    }

    private val unit = object : IUnitImplementation {
        override val productVersion = "1.2.3"
        override val GPIO: IGpio = gpio
        override val controllers = object : IControllersContainer {
            override fun GetPort(portLocation: PortId) = ports.firstOrNull { it.id == portLocation }
            override val ports: List<IPort> get() = this@RalmeLorRouterTest.ports
        }
        override val network = object : IUnitNetwork {
            override fun PauseMulticastServer(isPause: Boolean) {}
        }
    }

    /** A disk of 100 sectors whose sector n holds the byte n in every position. */
    private inner class FakePort(override val id: PortId) : IPort {
        override val disk: ATADevice? = null
        override val device = object : IDevice {
            override val nameId = NameId.DeviceId("Model", "SN1", "FW")
            override val name = "Model SN1"
            override val location = id.ToStringUI()
            override val sectorCount = 100L
            override val sectorSize = 512L
        }
        override fun WaitReady(timeout: Int) = DiskResult.Ok
        override fun Reset() {}
        override fun SwitchPower(value: Boolean) { calls += "Port power $value" }
        override fun IdentifyDevice(timeout: Int) = DiskResult.Ok
        override fun SafePowerDown(waitFlushAfterWrite: Boolean, timeout: Int) { calls += "Port power down" }
        override fun PowerOnAndIdentify(timeout: Int, readExtendedInfo: Boolean) = DiskResult.Ok
        override fun ReadSectors(range: Block): CopyBuffer {
            val buffer = CopyBufferManager.Instance().AllocateCommonBuffer(1, this)
            repeat(512) { buffer.Buffer().put(it, range.LBA().toByte()) }
            return buffer
        }
        override fun WriteSectors(range: Block, buffer: CopyBuffer) = DiskResult.Error
        override fun AllocateBuffer(): CopyBuffer = CopyBufferManager.Instance().AllocateCommonBuffer(1, this)
        override fun FreeBuffer(buffer: CopyBuffer) = CopyBufferManager.Instance().Free(buffer)
    }

    private lateinit var vertx: Vertx
    private lateinit var server: HttpServer
    private val client = HttpClient.newHttpClient()

    @BeforeAll
    fun startServer() {
        vertx = Vertx.vertx()
        server = vertx.createHttpServer().requestHandler(RalmeLor(unit).CreateRalmeLorRouter(vertx))
            .listen(0, "127.0.0.1").toCompletionStage().toCompletableFuture().get()
    }

    @AfterAll
    fun stopServer() {
        vertx.close().toCompletionStage().toCompletableFuture().get()
    }

    private fun send(request: HttpRequest.Builder): JsonElement =
        JsonParser.parseString(client.send(request.build(), HttpResponse.BodyHandlers.ofString()).body())

    private fun uri(route: String) = URI("http://127.0.0.1:${server.actualPort()}$route")

    private fun get(route: String, param: String? = null): JsonElement =
        send(HttpRequest.newBuilder(uri(route + (param?.let { "?param=" + URLEncoder.encode(it, "UTF-8") } ?: ""))))

    private fun post(route: String, body: String): JsonElement =
        send(HttpRequest.newBuilder(uri(route)).POST(HttpRequest.BodyPublishers.ofString(body)))

    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(100)
        }
    }

    private fun progress() = get("/diagnose-progress").asJsonObject

    /** The result is stored a moment after the run stops, so it is waited for. */
    private fun resultOfRun(finalResult: String): JsonObject {
        waitUntil { get("/diagnose-result").asJsonObject.get("finalResult")?.asString == finalResult }
        return get("/diagnose-result").asJsonObject
    }

    @Test
    fun runShowsProgressLogSubLogAndResult() {
        // The client starts a run with the settings it was given, its choice of checks put in.
        val settings = get("/get-settings").asJsonObject
        assertEquals(150, settings.getAsJsonObject("portsSettings").getAsJsonObject("sata1").get("read").asInt)
        settings.add("selectedChecks", JsonParser.parseString("""["ExtPcie"]"""))
        post("/start", settings.toString())
        waitUntil { progress().get("isRunning")?.asBoolean == false }

        assertEquals("Extension PCI Express: check 1 of 1", progress().get("title").asString)
        val rows = get("/get-progress-log", "0").asJsonObject.getAsJsonArray("logItems")
        assertEquals(listOf("Extension PCI Express", "All checks completed"), rows.map { it.asJsonObject.get("message").asString })
        val checkRow = rows[0].asJsonObject
        assertEquals("WithSubLog", checkRow.get("type").asString)

        val subLog = get("/get-sublog-data", """{"startIndex":0,"parentRow":$checkRow}""").asJsonObject
        assertEquals("Error", subLog.get("titleType").asString)
        assertEquals(
            listOf("The extension port is not found. Restart the unit with the extension connected.", "Check failed"),
            subLog.getAsJsonArray("logItems").map { it.asJsonObject.get("message").asString })

        val result = resultOfRun("Error")
        assertEquals(2, result.getAsJsonArray("log").size())
        assertEquals(subLog, get("/get-result-sublog-data", """{"startIndex":0,"parentRow":$checkRow}"""))
    }

    @Test
    fun dialogsAppearInProgressAndTakeTheClientsAnswer() {
        writeProtection = true
        post("/start", """{"selectedChecks":["WriteProtection"]}""")
        waitUntil { progress().get("dialog") != null }
        val dialog = progress().getAsJsonObject("dialog")
        assertEquals("Question", dialog.get("type").asString)
        assertEquals("Is the write protection LED on?", dialog.get("message").asString)

        post("/set-dialog-answer", """{"clickedButton":"Yes","specificResult":{}}""")
        waitUntil { progress().getAsJsonObject("dialog")?.get("message")?.asString == "Turn write protection off" }
        writeProtection = false
        resultOfRun("Success")
        assertFalse(progress().get("isRunning").asBoolean)
    }

    @Test
    fun deviceOnAPortIsIdentifiedAndItsSectorRead() {
        ports.clear()
        assertEquals("Device identification failed", get("/identify-device", "\"sata1\"").asString)

        ports += FakePort(PortId.SATA1)
        calls.clear()
        assertEquals("Model SN1", get("/identify-device", "\"sata1\"").asString)
        assertEquals(listOf("Port power true", "Port power down"), calls)

        CopyBufferManager.Instance().Configure(2, 4096, ImmutableList.of())
        val sector = post("/read-sector", """{"sectorNumber":7,"portId":"sata1"}""").asJsonArray
        assertEquals(512, sector.size())
        assertTrue(sector.all { it.asInt == 7 })
        assertEquals(0, post("/read-sector", """{"sectorNumber":100,"portId":"sata1"}""").asJsonArray.size())
    }

    @Test
    fun portPowerAndCurrentMeasureAreSetAndRead() {
        calls.clear()
        post("/set-power", """{"location":"sata2","power":true}""")
        post("/set-measure", """{"location":"usb1","measure":true}""")
        assertEquals(listOf("Power sata2 true", "Measure usb1 true"), calls)

        val measured = get("/get-measured-on-port").asJsonObject
        assertEquals(410.5, measured.get("i5").asDouble)
        assertEquals(520.0, measured.get("i12").asDouble)
        assertEquals("inactive", get("/get-ctl-measured-on-port").asJsonObject.get("currentPort").asString)
        meter.currentGpioIndexForMeasure = PortId.SATA4.GPIOIndex
        assertEquals("TARGET 1", get("/get-ctl-measured-on-port").asJsonObject.get("currentPort").asString)

        post("/update-ctl-seconds", """{"field":"averageSeconds","value":7}""")
        post("/update-ctl-seconds", """{"field":"peakSeconds","value":9}""")
        assertEquals(7 to 9, meter.averageMeasureSeconds to meter.peakMeasureSeconds)
    }

    @Test
    fun ledsAndDisplayFollowTheClient() {
        calls.clear()
        post("/set-led-state", """{"location":"usb1","isTurnedOn":true}""")
        get("/switch-led-task")
        assertFalse(gpio.IsLedTaskEnabled)
        post("/display-set-text", """{"row":1,"value":"Hello"}""")
        get("/display-clear")
        get("/show-ip")
        assertEquals(
            listOf("Led usb1 true", "Monitoring false", "ClearLine 1", "SetPosition 64", "WriteText Hello",
                "Monitoring false", "Clear", "Monitoring true"),
            calls)
    }

    @Test
    fun withoutOctopusBoardTheOctopusRoutesDoNothing() {
        assertFalse(get("/get-octopus-mode").asBoolean)
        assertFalse(get("/set-octopus-mode", "false").asBoolean)
        assertTrue(get("/octopus-hdd-all").asJsonObject.isEmpty)
        assertTrue(get("/octopus-clear").asJsonObject.isEmpty)
    }

    @Test
    fun thePageIsServedOnTheUiRoutes() {
        for (route in listOf("/", "/progress/", "/result/")) {
            val page = client.send(HttpRequest.newBuilder(uri(route)).build(), HttpResponse.BodyHandlers.ofString())
            assertEquals(200, page.statusCode())
            assertTrue(page.body().contains("<title>Self-diagnose</title>"))
        }
    }

    @Test
    fun versionIsTheUnitsProductVersion() {
        assertEquals("1.2.3", get("/get-product-version").asString)
        assertEquals("1.2.3", get("/version-short").asString)
    }
}
