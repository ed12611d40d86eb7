#!/bin/sh
# Stand-in for the unit's Scripts/UpdateFirmware.sh, which installs the firmware that
# DISKSENSE2_UPDATE_FIRMWARE_FINISH unzipped into the temp folder (/dev/shm/Atola/Temp).
# stubs/start copies it to the run folder's Scripts/. It installs nothing: it records that it
# ran, with the files it found in the temp folder (stubs/bin/record).
exec record UpdateFirmware.sh $(cd /dev/shm/Atola/Temp && find . -type f | sort)
