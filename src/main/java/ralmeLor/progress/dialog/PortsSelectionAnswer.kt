package ralmeLor.progress.dialog

import ralmeLor.common.NameId

/**
 * Equality relies on SelectedPorts' own equals, which depends on the collection passed.
 */
data class PortsSelectionAnswer(val ClickedButton: DialogButton, val SelectedPorts: Iterable<NameId.PortId>)
