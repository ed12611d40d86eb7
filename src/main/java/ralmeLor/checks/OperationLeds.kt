package ralmeLor.checks

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay
import ralmeLor.GetString
import ralmeLor.common.IGpio
import ralmeLor.common.NameId
import ralmeLor.progress.CheckResult
import ralmeLor.progress.ICheckInteractor
import ralmeLor.progress.dialog.ClientDialog
import ralmeLor.progress.dialog.DialogAnswer
import ralmeLor.progress.dialog.DialogButton
import ralmeLor.progress.dialog.DialogType

/**
 * Условия прохождения теста: визуальный контроль оператором
 * зеленых индикаторов в соответствии с последовательностью зажигания.
 *
 * Алгоритм:
 * 1)	Все индикаторы выключаются, оператору показывается диалоговое окно с вопросом;
 * 2)	Пока оператор не ответил, выполняется циклическое включение каждого индикатора (при включении индикатора все
 * остальные выключаются) на 1 секунду, в следующем порядке (все индикаторы, кроме расположенных на разъеме для
 * передачи данных): 1, 2, 3, 7, 9, 10, 4, 5, 6, 8;
 * 3)	После ответа оператора все индикаторы переходят в выключенное состояние:
 * 3.1) При подтверждении нажатием кнопки «Да» в диалоговом окне теста, работоспособность индикаторов считается
 * успешной;
 * 3.2) В остальных случаях работоспособность индикаторов считается неудовлетворительной, тест считается не пройденным.
 */
private const val TIMEOUT = 1000L

suspend fun LedTask(interactor: ICheckInteractor, answer: Deferred<DialogAnswer>)
{
    // Cycling stops once the check is stopped or the operator has answered
    val stopPredicate = { interactor.IsStopped || answer.isCompleted }
    // GPIO indices are zero-based, so 0, 1, 2, 6, 8, 9 light LEDs 1, 2, 3, 7, 9, 10 of the
    // documented sequence.
    val order = listOf(0,1,2,6,8,9,3,4,5,7)

    while (!stopPredicate())
    {
        // first() throws if no port in portsWithoutEXTPata has that GPIO index.
        for (port in order.map{ i-> NameId.PortId.portsWithoutEXTPata.first { it.GPIOIndex == i } })
        {
            // Checked before every step so an answer stops the cycle within one second instead of
            // after the whole round.
            if (stopPredicate())
                break
            // Only one LED is lit at a time.
            SetAllLEDs(false, interactor.GPIOMediator)
            interactor.GPIOMediator.SetLedState(port, true)
            delay(TIMEOUT)
        }
    }
    // All LEDs end up off however the loop ended.
    SetAllLEDs(false, interactor.GPIOMediator)
}

private fun SetAllLEDs(isTurnedOn: Boolean, gpio: IGpio)
{
    NameId.PortId.portsWithoutEXTPata.forEach {
        gpio.SetLedState(it, isTurnedOn)
    }
}

private fun ICheckInteractor.ShowOperationLEDsDialog(): ClientDialog = ShowDialog(DialogType.OperationLEDs)

suspend fun OperationLEDsCheck(interactor: ICheckInteractor) : CheckResult
{
    try
    {
        // Disabled for the whole check; the finally block turns it back on for every exit,
        // including Stopped returns and exceptions.
        interactor.GPIOMediator.SwitchLedTask(false)
        SetAllLEDs(false, interactor.GPIOMediator)

        interactor.LogInfo("CheckingOperationLEDs")

        val answer = interactor.ShowDialog(DialogType.Question,GetString("OperationLEDs.Message")).answer
        if (interactor.IsStopped)
            return CheckResult.Stopped


        LedTask(interactor, answer)

        if (interactor.IsStopped)
            return CheckResult.Stopped

        // LedTask only returns unstopped once the answer is complete, so this does not wait.
        val result = answer.await()
        SetAllLEDs(false, interactor.GPIOMediator)

        // Any button other than Yes, or a closed dialog, counts as failure.
        return when (result.clickedButton)
        {
            DialogButton.Yes -> CheckResult.Success
            else -> CheckResult.Error
        }
    }
    finally
    {
        interactor.GPIOMediator.SwitchLedTask(true)
    }
}
