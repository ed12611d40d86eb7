/*
 * Watches a GPIO unit from its own thread, reading a fresh unit state through the subclass about
 * every 200 ms. When a powered channel shows a new power fault, a coroutine power-cycles that
 * channel up to ten times. PowerFaultState records which channels are faulted, and GetUnitState
 * packs it into a bitmask. PowerFaultRetry marks channels whose retry is still running so the loop
 * does not start another. The loop ends when Stop sets the flag or when the mediator reports
 * stopped.
 */
package gpio

import DalmeTix.GPIO.GPIOMediator
import DalmeTix.GPIO.IChannelState
import DalmeTix.GPIO.IUnitState
import Common.AtolaLogger
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

abstract class GpioListener protected constructor(val ThreadName: String) {
  
  /**
   * Both arrays are indexed by the channel's position in GetChannelStates().
   */
  private val PowerFaultRetry = BooleanArray(6)
  internal val PowerFaultState = BooleanArray(6)
  private lateinit var LastUnitState: IUnitState
  private var __UnitStateThread: Thread? = null
  private var __Stopped = false
  
  /**
   * Start monitoring
   */
  fun Start() {
    // Check thread already started or not
    if (__UnitStateThread != null) {
      return
    }
    __Stopped = false
    // The thread runs UpdateUnitState, and a second Start is ignored while this reference is set.
    __UnitStateThread = Thread(this::UpdateUnitState, ThreadName)
    __UnitStateThread?.start()
  }
  
  /**
   * Finish monitoring
   */
  fun Stop() {
    __Stopped = true
    // join blocks until the loop sees the flag, which can take up to one sleep of 200 or 1500 ms.
    __UnitStateThread?.join()
    __UnitStateThread = null
  }

  val Stopped: Boolean
    get() = GPIOMediator.Instance().IsStopped() || __Stopped

  fun GetUnitState(): IUnitState {
    // If the monitor has not stored a state yet, one is read directly so a state is available on
    // every call.
    if (!::LastUnitState.isInitialized) {
      LastUnitState = GetUnitStateInternal()
    }
    val res = LastUnitState
    var powerFaultByte = 0
  
    // For example, faults on channels 0 and 2 give 0b101, which is 5.
    PowerFaultState.forEachIndexed{ index, b -> if (b) powerFaultByte = powerFaultByte or (1 shl index)}
  
    // This writes into the cached object that the monitor thread also stores, so the returned
    // object is shared rather than a copy.
    res.SetPowerFault(powerFaultByte.toByte())
    return res
  }

  abstract fun IsInitialized(): Boolean
  protected abstract fun Initialize()
  protected abstract fun GetUnitStateInternal(): IUnitState

  /** Update unit state thread  */
  private fun UpdateUnitState() {
    try {
      var delay: Int
      while (!Stopped) {
        delay = 200
        try {
          if (IsInitialized()) {
            val unitState = GetUnitStateInternal()
            LastUnitState = unitState
            unitState
              .GetChannelStates()
              .forEachIndexed{ index, channelState ->
              // Skip channels that are powered off
              if (Stopped || !channelState.GetPower()) return@forEachIndexed
  
              // Start a power cycle retry for a channel with a new power fault
              if (channelState.GetPowerFault() && !PowerFaultRetry[index]) {
                StartRetry(index, channelState)
                return@forEachIndexed
              }
              if (!channelState.GetPowerFault()) {
                PowerFaultState[index] = false
              }
            }
          } else {
            Initialize()
            // While the hardware is not initialized, the loop retries every 1500 ms instead of
            // every 200 ms.
            delay = 1500
          }
        } catch (e: Throwable) {
          // Errors are ignored so the monitor keeps running
        }
        Thread.sleep(delay.toLong())
      }
    } catch (e: InterruptedException) {
      AtolaLogger.WriteWarning(e)
    }
  }

  @DelicateCoroutinesApi
  private fun StartRetry(index: Int, channelState: IChannelState) {
    PowerFaultRetry[index] = true
    PowerFaultState[index] = true
    // GlobalScope keeps the retry independent of the monitor loop, so polling continues during the
    // power-cycle delays.
    GlobalScope
      .launch {
        // Turn off power
        channelState.SetPower(false)
        delay(1000)
        repeat(10) {
          if (Stopped) {
            return@repeat
          }
  
          // Turn on power
          channelState.SetPower(true)
          delay(200)
        
          // Update UnitState and check PowerFault flag
          val powerFaultAfterPowerSwitch = GetUnitStateInternal()
            .GetChannelStates()[index]
            .GetPowerFault()
          
          // A clear fault flag after power-on marks the channel healthy again.
          if (!powerFaultAfterPowerSwitch) {
            PowerFaultState[index] = false
            return@repeat
          }
        
          // Turn off power before the next attempt
          channelState.SetPower(false)
          delay(1000)
        }
    }
    .invokeOnCompletion {
      // Runs however the coroutine ends, so a later fault on this channel can start a new retry.
      PowerFaultRetry[index] = false
    }
  }
}
