package ralmeLor.progress.dialog

import ralmeLor.common.NameId

/**
 * Equality relies on selectedPorts' own equals, which depends on the collection passed.
 */
data class PortsSelectionAnswer(val clickedButton: DialogButton, val selectedPorts: Iterable<NameId.PortId>)
