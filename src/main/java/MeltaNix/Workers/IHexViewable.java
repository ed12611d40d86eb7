/*
 * Supplies the sector a hex viewer shows and its refresh interval.
 */
package MeltaNix.Workers;

import Common.BlockWithData;

public interface IHexViewable 
{
	int HEX_VIEWER_REFRESH_RATE_MS = 245;
	
	BlockWithData GetHexViewerSector();
}
